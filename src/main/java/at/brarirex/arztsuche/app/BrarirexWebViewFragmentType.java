/*
 * Selects whether a web view fragment shows search or favorites.
 */
package at.brarirex.arztsuche.app;

enum BrarirexWebViewFragmentType
{
	SEARCH, FAVORITE
}
