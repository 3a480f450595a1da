/*
 * Stand-in for the Google Maps add-on's MapActivity, which no registry serves: a plain activity, so
 * that pepper's MapActivity runs its lifecycle.
 */
package com.google.android.maps;

public abstract class MapActivity extends android.app.Activity {
}
