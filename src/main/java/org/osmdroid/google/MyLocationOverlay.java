/*
 * Lets the Google Maps location overlay be used wherever osmdroid expects its IMyLocationOverlay
 * type.
 */
package org.osmdroid.google;

import android.content.Context;

import org.osmdroid.api.IMyLocationOverlay;

public class MyLocationOverlay extends com.google.android.maps.MyLocationOverlay implements IMyLocationOverlay {

	public MyLocationOverlay(Context pContext, com.google.android.maps.MapView pMapView) {
		super(pContext, pMapView);
	}
}
