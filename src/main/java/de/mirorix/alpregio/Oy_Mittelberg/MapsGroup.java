/*
 * Hosts one of two embedded map activities, GoogleMaps or OpenStreetMap, inside an ActivityGroup,
 * and switches between them while keeping zoom and map center. The static CURRENT_MAP decides
 * which one onStart embeds through the LocalActivityManager. onStop removes every embedded
 * activity again, so each start rebuilds the map from its stored intent. toggleMapActivities
 * copies zoom, center, overlay and tracking settings from the outgoing activity and its intent
 * onto the other intent. It then starts that activity, destroys the old one and flips CURRENT_MAP.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

/**
 * Wird benötigt, um zwischen GoogleMaps und OpenStreetMaps umschalten zu können.
 */
public class MapsGroup extends ActivityGroup {

	public static final int MAP_GOOGLE = 0;
	public static final int MAP_OUTDOORACTIVE = 1;

	/**
	 * Labels for the map mode choice. onCreate replaces this array with four labels when the
	 * include_oa_wintermap resource is true, and because the field is static that replacement
	 * stays for every later reader.
	 */
	public static CharSequence[] mapModes = { "Google Maps", "Satellit", "outdooractive.com" };

	/**
	 * This is static, so it is shared by every MapsGroup instance and outlives a single activity.
	 * The first start shows the outdooractive map. It is also written to the bundle in
	 * onSaveInstanceState.
	 */
	public static int CURRENT_MAP = MAP_OUTDOORACTIVE;
	private Intent googleMapsIntent;
	private Intent openStreetMapIntent;

	private static final String GOOGLEMAPS_ACTIVITY = "googleMaps";
	private static final String OSM_ACTIVITY = "openStreetMap";

	private static final int MENU_HOME = Menu.FIRST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both intents live as long as this activity and gather extras over time, so position and
		// overlay settings written during a toggle are reused by addMapActivity on the next start.
		// With CLEAR_TOP set, LocalActivityManager recreates an activity already running under the
		// same id instead of reusing it.
		this.googleMapsIntent = new Intent(this, GoogleMaps.class);
		this.googleMapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.openStreetMapIntent = new Intent(this, OpenStreetMap.class);
		this.openStreetMapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		boolean includeOAWinterMap = getResources().getBoolean(R.bool.include_oa_wintermap);
		if (includeOAWinterMap) {
			mapModes = new CharSequence[] { "Google Maps", "Satellit", "outdooractive Sommer", "outdooractive Winter" };
		}

		// After a restore, a missing key falls back to MAP_GOOGLE, not to the initial static value
		// MAP_OUTDOORACTIVE.
		if (savedInstanceState != null) {
			CURRENT_MAP = savedInstanceState.getInt("CURRENT_MAP", MAP_GOOGLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The home entry is only offered when this group runs on its own; when it is embedded, the
		// parent owns the menu.
		if (getParent() == null) {
			menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Startseite").setIcon(R.drawable.ic_menu_home);
		}

		return true;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("CURRENT_MAP", CURRENT_MAP);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_HOME) {
			// CLEAR_TOP brings an existing MainActivity to the front and drops the activities
			// above it, and finish removes this group as well.
			Intent intent = new Intent(getApplicationContext(), de.mirorix.alpregio.Oy_Mittelberg.MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			this.finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean onSearchRequested() {
		if (getParent() != null) {
			return getParent().onSearchRequested();
		}
		return super.onSearchRequested();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with addMapActivity in onStart, so each start builds the map afresh from its
		// intent.
		removeMapActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		addMapActivity();
	}

	public GoogleMaps getGoogleMapsActivity() {
		return (GoogleMaps)getLocalActivityManager().getActivity(GOOGLEMAPS_ACTIVITY);
	}

	public OpenStreetMap getOpenStreetMapActivity() {
		return (OpenStreetMap)getLocalActivityManager().getActivity(OSM_ACTIVITY);
	}

	private void addMapActivity() {
		// Any value other than MAP_GOOGLE embeds the OpenStreetMap activity. Only that branch
		// reapplies the mode held in OpenStreetMap.CURRENT_MAPMODE after starting it.
		if (CURRENT_MAP == MAP_GOOGLE) {
			final Window window = getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, this.googleMapsIntent);
			setContentView(window.getDecorView());
		} else {
			final Window window = getLocalActivityManager().startActivity(OSM_ACTIVITY, this.openStreetMapIntent);
			setContentView(window.getDecorView());
			getOpenStreetMapActivity().setMapMode(OpenStreetMap.CURRENT_MAPMODE);
		}


	}

	private void removeMapActivity() {
		getLocalActivityManager().removeAllActivities();
	}

	public void toggleMapActivities(int mapMode) {
		// The activity for the current CURRENT_MAP must be running, because its zoom and E6 center
		// are read before anything else.
		if (CURRENT_MAP == MAP_GOOGLE) {
			final GoogleMaps tmp = getGoogleMapsActivity();

			this.openStreetMapIntent.putExtra("zoomLevel", tmp.getCurrentZoomLevel());
			this.openStreetMapIntent.putExtra("latitude", tmp.getCurrentLatitudeE6());
			this.openStreetMapIntent.putExtra("longitude", tmp.getCurrentLongitudeE6());

			// These flags are read from the outgoing map's intent before the switch; multipleIcons
			// defaults to true and the others to false.
			boolean tour = this.googleMapsIntent.getBooleanExtra("tour", false);
			boolean multipleIcons = this.googleMapsIntent.getBooleanExtra("multipleIcons", true);
			boolean isTracking = this.googleMapsIntent.getBooleanExtra("tracking", false);

			final Window window = getLocalActivityManager().startActivity(OSM_ACTIVITY, this.openStreetMapIntent);

			setContentView(window.getDecorView());
			// The new map is started and shown before the old one is destroyed, and the true
			// argument also finishes the old one.
			getLocalActivityManager().destroyActivity(GOOGLEMAPS_ACTIVITY, true);
			CURRENT_MAP = MAP_OUTDOORACTIVE;

			// Overlay extras are copied to the target intent only when the outgoing intent had
			// Overlay set. populateOverlays then loads them into the running activity, and the
			// copied extras stay on the intent for the next addMapActivity.
			if (this.googleMapsIntent.getBooleanExtra("Overlay", false)) {
				this.openStreetMapIntent.putExtra("Overlay", true);
				this.openStreetMapIntent.putExtra("tour", tour);
				this.openStreetMapIntent.putExtra("Overlays", this.googleMapsIntent.getStringExtra("Overlays"));
				this.openStreetMapIntent.putExtra("multipleIcons", multipleIcons);
				getOpenStreetMapActivity().populateOverlays(true, multipleIcons);
			}
			// The requested mode is applied after any overlays, and tracking restarts only if the
			// old intent carried tracking set to true.
			getOpenStreetMapActivity().setMapMode(mapMode);
			if (isTracking) {
				getOpenStreetMapActivity().startTracking();
			}
		} else {
			// Mirrors the branch above with the roles swapped, and runs for every CURRENT_MAP
			// value other than MAP_GOOGLE.
			final OpenStreetMap tmp = getOpenStreetMapActivity();

			this.googleMapsIntent.putExtra("zoomLevel", tmp.getCurrentZoomLevel());
			this.googleMapsIntent.putExtra("latitude", tmp.getCurrentLatitudeE6());
			this.googleMapsIntent.putExtra("longitude", tmp.getCurrentLongitudeE6());

			boolean tour = this.openStreetMapIntent.getBooleanExtra("tour", false);
			boolean multipleIcons = this.openStreetMapIntent.getBooleanExtra("multipleIcons", true);
			boolean isTracking = this.openStreetMapIntent.getBooleanExtra("tracking", false);

			final Window window = getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, this.googleMapsIntent);

			setContentView(window.getDecorView());
			getLocalActivityManager().destroyActivity(OSM_ACTIVITY, true);
			CURRENT_MAP = MAP_GOOGLE;

			if (this.openStreetMapIntent.getBooleanExtra("Overlay", false)) {
				this.googleMapsIntent.putExtra("Overlay", true);
				this.googleMapsIntent.putExtra("tour", tour);
				this.googleMapsIntent.putExtra("Overlays", this.openStreetMapIntent.getStringExtra("Overlays"));
				this.googleMapsIntent.putExtra("multipleIcons", multipleIcons);
				getGoogleMapsActivity().populateOverlays(true, multipleIcons);
			}
			getGoogleMapsActivity().setMapMode(mapMode);
			if (isTracking) {
				getGoogleMapsActivity().startTracking();
			}
		}
	}
}
