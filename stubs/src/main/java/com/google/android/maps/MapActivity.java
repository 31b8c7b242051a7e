/*
 * Stand-in for Google's Maps v1 add-on (com.google.android.maps), which no registry serves: just
 * the members this app calls, with plain Web-Mercator geometry and no map tiles.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Google's MapView must be built inside a MapActivity; this stub's MapView needs none.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
