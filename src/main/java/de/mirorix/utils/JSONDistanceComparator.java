/*
 * Sorts JSON entries by how far their "latitude"/"longitude" position lies from the device
 * location. The location is read from MainActivity once, when the comparator is built, so one sort
 * always measures against one fixed point.
 */
package de.mirorix.utils;

import android.location.Location;

import de.mirorix.alpregio.Oy_Mittelberg.MainActivity;

import java.util.Comparator;

import org.json.JSONObject;

public class JSONDistanceComparator implements Comparator<JSONObject> {

	/**
	 * If this is null when the comparator is built, compare returns 0 for every pair, so a stable
	 * sort keeps the input order.
	 */
	private Location currentLocation = null;
	private double latitude1;
	private double longitude1;
	private double latitude2;
	private double longitude2;
	/**
	 * These two Location objects are filled again on each comparison, so a comparison creates no
	 * new objects.
	 */
	private Location tmp1;
	private Location tmp2;
	
	public JSONDistanceComparator() {
		this.currentLocation = MainActivity.currentLocation;
		this.tmp1 = new Location("Temporary1");
		this.tmp2 = new Location("Temporary2");
	}
	
	public int compare(JSONObject o1, JSONObject o2) {
		
		if (currentLocation == null) {
			return 0;
		} else {
			latitude1 = o1.optDouble("latitude", 0);
			longitude1 = o1.optDouble("longitude", 0);
			latitude2 = o2.optDouble("latitude", 0);
			longitude2 = o2.optDouble("longitude", 0);
			
			// A missing coordinate (read as 0) or an exact 0 counts as "no position". Such entries
			// sort after all entries that have a position.
			if ((latitude1 == 0 || longitude1 == 0) && (latitude2 == 0 || longitude2 == 0)) return 0;
			if ((latitude1 == 0 || longitude1 == 0)) return 1;
			if ((latitude2 == 0 || longitude2 == 0)) return -1;
			
			tmp1.setLatitude(latitude1);
			tmp1.setLongitude(longitude1);
			tmp2.setLatitude(latitude2);
			tmp2.setLongitude(longitude2);
			
			// distanceTo gives metres; the nearer entry sorts first.
			return  (currentLocation.distanceTo(tmp1) < currentLocation.distanceTo(tmp2)) ? -1 : ((currentLocation.distanceTo(tmp1) == currentLocation.distanceTo(tmp2)) ? 0 : 1);
		}
	}
}
