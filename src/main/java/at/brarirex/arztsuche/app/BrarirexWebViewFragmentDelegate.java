/*
 * Callbacks the web view fragment makes to its host about favorites, page loads and links.
 */
package at.brarirex.arztsuche.app;

public interface BrarirexWebViewFragmentDelegate
{
	void onFavoritesChanged(BrarirexWebViewFragment fragment);
	void onRequestToOpenSearchFragment(String url);
	void onPageStartsLoading();
	void dontShowSplashForNextResume();
}
