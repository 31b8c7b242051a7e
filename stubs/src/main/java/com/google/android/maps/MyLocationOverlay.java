/*
 * Stand-in for Google's Maps v1 add-on (com.google.android.maps), which no registry serves: just
 * the members this app calls, with plain Web-Mercator geometry and no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the GPS provider while enabled and keeps the last fix. There is no compass sensor
 * behind it, so the orientation is unknown (NaN).
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager locationManager;
	private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
	private Location lastFix;
	private boolean myLocationEnabled;
	private boolean compassEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		// Only the GPS provider; Google's overlay also registers for the network provider.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
			myLocationEnabled = true;
		}
		return myLocationEnabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
		myLocationEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public boolean enableCompass() {
		// Always true, where Google's overlay returns false when there is no compass sensor.
		compassEnabled = true;
		return true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public float getOrientation() {
		return Float.NaN;
	}

	/** Runs now if a fix is known, else with the first fix. */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			runnable.run();
			return true;
		}
		onFirstFix.add(runnable);
		return false;
	}

	public Location getLastFix() {
		return lastFix;
	}

	public void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable r : onFirstFix) {
			r.run();
		}
		onFirstFix.clear();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
