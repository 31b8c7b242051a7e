/*
 * Stand-in for Google's Maps v1 add-on (com.google.android.maps), which no registry serves: just
 * the members this app calls, with plain Web-Mercator geometry and no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at p; true when this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
