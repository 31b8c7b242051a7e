/*
 * Adapts a Google Maps projection to osmdroid's IProjection interface. Each call converts the
 * point type between the two libraries through latitude and longitude in microdegrees. Screen
 * coordinates and metre scaling come from the wrapped Google projection.
 */
package org.osmdroid.google;

import android.graphics.Point;

import org.osmdroid.api.IProjection;

public class Projection implements IProjection {

	private final com.google.android.maps.Projection mProjection;

	public Projection(com.google.android.maps.Projection pProjection) {
		this.mProjection = pProjection;
	}

	@Override
	public Point toPixels(org.osmdroid.api.IGeoPoint in, Point out) {
		// A new Google GeoPoint is built for each call from the same microdegree values, so no
		// precision is lost.
		final com.google.android.maps.GeoPoint googleGeoPoint = new com.google.android.maps.GeoPoint(in.getLatitudeE6(), in.getLongitudeE6());
		return mProjection.toPixels(googleGeoPoint, out);
	}

	@Override
	public org.osmdroid.util.GeoPoint fromPixels(final int x, final int y) {
		final com.google.android.maps.GeoPoint googleGeoPoint = mProjection.fromPixels(x, y);

		return new org.osmdroid.util.GeoPoint(googleGeoPoint.getLatitudeE6(), googleGeoPoint.getLongitudeE6());
	}

	@Override
	public float metersToEquatorPixels(float meters) {
		return mProjection.metersToEquatorPixels(meters);
	}

}
