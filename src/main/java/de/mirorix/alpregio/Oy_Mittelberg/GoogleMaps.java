package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.mirorix.maputils.CompassView;
import de.mirorix.maputils.LocationOverlay;
import de.mirorix.maputils.MyItemizedOverlay;
import de.mirorix.maputils.MyMapView;
import de.mirorix.maputils.PathOverlay;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMaps extends MapActivity implements LocationListener, View.OnClickListener, SensorEventListener {
	
	private static final String TAG = "GoogleMaps";
	private OAApi api;
	private MyMapView googleMapView;
	private MapController mapController;
	private List<Overlay> googleMapOverlays;
	// googleIconsOverlay is used for displaying POI's and Tour icons 
	private MyItemizedOverlay googleIconsOverlay;
	// googleLinkedPoisOverlay is used for displaying POI's linked to a Tour in the tour detail view
	private MyItemizedOverlay googleLinkedPoisOverlay;
	private Button btnMapPosition;
	private Button btnMapOptions;
	private Button btnFullscreen;
	private Button btnCompass;
	private CompassView compassView;
	private ProgressBar progressBar;
	private PathOverlay googlePathOverlay;
	private LocationManager locationManager;
	private LocationOverlay googleLocationOverlay;
	private Location lastKnownLocation;
	private ImageView mapLogo;
	private Resources resources;
	private ImageView mapScaleImage;
	private TextView mapScale;
	private TextView locationDegrees;
	private RelativeLayout locationLayer;
	private RelativeLayout compassLayer;
	private TextView compassDegrees;
	private TextView compassDirection;
	private boolean tracking = false;
	private boolean fullscreen = false;
	private boolean compassEnabled = false;
	private int startingZoomLevel;
	private GeoPoint startingPoint;
	private SensorManager sensorManager;
	// constants for mapModes
	public static final int MAPMODE_NORMAL = 0;
	public static final int MAPMODE_SATELLITE = 1;
	// string to get notified about changes of the overlays
	private String jsonString;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate(): creating activity.");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.googlemaps);
		api = OAApi.instance(this);
		
		resources = getResources();
		
		startingZoomLevel = resources.getInteger(R.integer.zoom_level);
		// Resource coordinates are decimal degrees and GeoPoint takes integer micro-degrees, so
		// 47.5 becomes 47500000; the cast truncates toward zero.
		startingPoint = new GeoPoint(
				(int) (Double.parseDouble(resources.getString(R.string.startpoint_lat)) * 1E6), 
				(int) (Double.parseDouble(resources.getString(R.string.startpoint_lon)) * 1E6));
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarMaps);
		
		btnMapPosition = (Button) findViewById(R.id.buttonMapPosition);
		btnMapOptions = (Button) findViewById(R.id.buttonMapOptions);
		btnMapPosition.setOnClickListener(this);
		btnMapOptions.setOnClickListener(this);
		btnFullscreen = (Button) findViewById(R.id.buttonFullscreen);
		btnFullscreen.setOnClickListener(this);
		btnCompass = (Button) findViewById(R.id.buttonCompass);
		btnCompass.setOnClickListener(this);
		
		mapLogo = (ImageView) findViewById(R.id.mapLogo);
		
		compassView = (CompassView) findViewById(R.id.compassView);
		compassView.setOnClickListener(this);
		compassLayer = (RelativeLayout) findViewById(R.id.compassLayer);
		compassDegrees = (TextView) findViewById(R.id.compassDegrees);
		compassDirection = (TextView) findViewById(R.id.compassDirection);
		
		locationLayer = (RelativeLayout) findViewById(R.id.locationLayer);
		locationDegrees = (TextView) findViewById(R.id.locationDegrees);
		
		
		mapScale = (TextView)findViewById(R.id.mapScale);
		mapScaleImage = (ImageView) findViewById(R.id.mapScaleImage);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		refreshLastKnownLocation();
		setLocationDegreesInTextView();
		
		googleMapView = (MyMapView) findViewById(R.id.mapview);
		googleMapOverlays = googleMapView.getOverlays();
		mapLogo.setImageResource(R.drawable.logo_google);
		
		mapController = googleMapView.getController();
		
		Intent intent = getIntent();
		// Extras from the caller override the configured start point and zoom; the resource values
		// apply only when an extra is absent.
		int latitude = intent.getIntExtra("latitude", startingPoint.getLatitudeE6());
		int longitude = intent.getIntExtra("longitude", startingPoint.getLongitudeE6());
		int zoomLevel = intent.getIntExtra("zoomLevel", startingZoomLevel);
		mapController.setCenter(new GeoPoint(latitude, longitude));
		mapController.setZoom(zoomLevel);
		
		Log.d(TAG, "onCreate(): activity created.");
	}
	
	/**
	 * The method is used to draw and add the poi items (signature) to the overlays in the map.
	 * It calls an AsyncTask.
	 */
	public void populateOverlays(boolean mapsToggled, boolean multipleIconsPossible) {
		// get the extra of the intent which has been put to store all signatures currently overlayed
		String overlays = getIntent().getStringExtra("Overlays");
		// if the extra is null or nothing has changed since last overlay there is nothing to be done
		if (overlays != null && (jsonString == null || !jsonString.equals(overlays))) {
			// if something has changed save it in jsonString and remove all overlays from the map
			jsonString = overlays;
			// Open balloons are hidden before the overlays are cleared, so none stays on screen
			// for an item that is no longer shown.
			if (googleIconsOverlay != null) googleIconsOverlay.hideBalloon();
			if (googleLinkedPoisOverlay != null) googleLinkedPoisOverlay.hideBalloon();
			
			// Clearing here also removes the location and path overlays; the task below re-adds
			// only the icon, path and linked-POI overlays.
			googleMapOverlays.clear();
			// call the AsynctTask
			new PopulateOverlayTask().execute(jsonString, mapsToggled, multipleIconsPossible);
			Log.d(TAG, "populateOverlays(): cleared mapOverlays and started PopulateOverlayTask.");
		} else {
			// if nothing has changed there's nothing to do
			Log.d(TAG, "populateOverlays(): nothing (new) to populate.");
		}
	}
	
	/**
	 * This inner task is responsible for converting the JSONArray string and adding the item to the
	 * overlays. It performs the putting on the map in the background to prevent heavy work on the UI thread.
	 *
	 */
	private class PopulateOverlayTask extends AsyncTask<Object, Object, Object> {

		private Vector<Integer> missingIndexes;
		private JSONArray positions;
		private JSONObject currentObjectData;
		private boolean tourDetailView = false;
		private boolean mapsToggled = false;
		private boolean multipleIconsPossible = false;
		/**
		 * The starting bounds lie outside the valid E6 ranges (±90° latitude, ±180° longitude), so
		 * any real coordinate replaces them on the first comparison.
		 */
		private int minLatitude = 81000000;
		private int maxLatitude = -81000000;
		private int minLongitude = 181000000;
		private int maxLongitude = -181000000;
	
		/**
		 * Just show the ProgressBar and check if the calling activity is tour detail view
		 */
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			if (getIntent().getBooleanExtra("tour", false)) {
				tourDetailView = true;
			}
		}
		

		/**
		 * This runs off the UI thread; the overlay list and views are changed only in
		 * onPostExecute or through runOnUiThread.
		 */
		protected Object doInBackground(Object ... params) {
			// The icon used for displaying an item in the map.
			Drawable defaultMarker = resources.getDrawable(R.drawable.defaultmarker);
			// holds all indexes of POI's with missing coordinate information
			missingIndexes = new Vector<Integer>();
			try {
				// params[0] holds the jsonArray
				positions = new JSONArray((String) params[0]);
				mapsToggled = (Boolean) params[1];
				multipleIconsPossible = (Boolean) params[2];
				// The type and category of the first entry pick the default marker for the whole
				// overlay; an entry of type "tour" asks for a tour icon.
				String type = positions.getJSONObject(0).getString("type");
				boolean touren = type.equals("tour");
				
				defaultMarker = api.recieveMapIcon(
						positions.getJSONObject(0).getString("categoryid"), touren);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// With tourDetailView the balloon flag is false, which goes with the fixed start-point
			// title used below.
			googleIconsOverlay = new MyItemizedOverlay(defaultMarker, googleMapView, positions, GoogleMaps.this, !tourDetailView);
			// The balloon sits above the marker by the marker's height; in the tour detail view it
			// is reset to the start icon's height below.
			googleIconsOverlay.setBalloonBottomOffset(defaultMarker.getMinimumHeight());
			
			try {
				// iterate over positions
				for (int i = 0; i < positions.length(); i++) {
					JSONObject tmp = positions.getJSONObject(i);
					double latitude = tmp.optDouble("latitude", 0);
					double longitude = tmp.optDouble("longitude", 0);
					// if one of the coordinates is 0 or missing this POI is not calculable and has
					// to be skipped
					if (latitude != 0.0 && longitude != 0.0) {
						if(!tourDetailView) {
							// this is for determining the total span of multiple POI's
							// the bounds start inverted so that the first valid item sets them
							minLatitude = minLatitude > (int) (1E6 * latitude) ? (int) (1E6 * latitude) : minLatitude;
							maxLatitude = maxLatitude < (int) (1E6 * latitude) ? (int) (1E6 * latitude) : maxLatitude;
							minLongitude = minLongitude > (int) (1E6 * longitude) ? (int) (1E6 * longitude) : minLongitude;
							maxLongitude = maxLongitude < (int) (1E6 * longitude) ? (int) (1E6 * longitude) : maxLongitude;
						}
						Location locTmp = new Location("POI");
						locTmp.setLatitude(latitude);
						locTmp.setLongitude(longitude);
						String title;
						// show "Start" if the current POI is the start of the tour
						if (tourDetailView) title = "Startpunkt der Tour";
						// else use the title of the current POI
						else title = tmp.optString("title");
						// Items are placed at the truncated E6 position, the same conversion used
						// for the bounds above.
						GeoPoint gp = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
						OverlayItem item = new OverlayItem(gp, title, 
								"Entfernung: " + getRoundedDistanceString(lastKnownLocation, locTmp));
						
						// If multiple icons possible then get the icon for the waypoint
						if (multipleIconsPossible) {
							String type = positions.getJSONObject(i).optString("type");
							boolean touren = type.equals("tour");
							Drawable marker = api.recieveMapIcon(
									positions.getJSONObject(i).optString("categoryid"),
									touren);
							googleIconsOverlay.changeItemMarker(item, marker);
						}
						if (tourDetailView) {
							// if overlayview is tourdetail use start-icon
							Drawable startPoint = resources.getDrawable(R.drawable.tour_start);
							googleIconsOverlay.changeItemMarker(item, startPoint);
							googleIconsOverlay.setBalloonBottomOffset(startPoint.getMinimumHeight());
						}
						// add the new overlayitem the the overlay which holds all
						googleIconsOverlay.addOverlay(item);
					} else {
						// the index of an POI with missing coordinate will be saved in missingIndexes
						missingIndexes.add(i);
					}
				}
				
				if (tourDetailView) {
					// The tour data is read from the grandparent activity, so in the tour detail
					// view this activity must sit two levels below a DetailsTabActivity, or the
					// cast throws.
					currentObjectData = ((DetailsTabActivity) getParent().getParent()).getCurrentObjectData();
					if (currentObjectData != null) {
						try {
							String geometry = currentObjectData.getString("geometry");
							googlePathOverlay = new PathOverlay(getGeoPointsFromGeometryString(geometry, true), resources.getDisplayMetrics().densityDpi);
						} catch (JSONException e) {
							Log.d(TAG, "PopulateOverlayTask: tourDetailView -> Geometry not found");
							// Without a geometry the tour flag is cleared, so onPostExecute takes
							// the plain POI branch and no path is fitted or drawn.
							tourDetailView = false;
							e.printStackTrace();
						}
					} else {
						// Without the object data there is no path either.
						tourDetailView = false;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			// adding the overlay with all the finished POI's to the map
			googleIconsOverlay.setMissingIndexes(missingIndexes);
			// The overlay is populated and added here on the UI thread, because the map view reads
			// the overlay list while drawing.
			googleIconsOverlay.populateItems();
			googleMapOverlays.add(googleIconsOverlay);
			if (tourDetailView) {
				// if the maps were toggled the current zoomlevel and map center are kept
				if (!mapsToggled) {
					// first set the zoomlevel so that the whole Path fits
					mapController.zoomToSpan(googlePathOverlay.getMaxLatitude() - googlePathOverlay.getMinLatitude(),
							googlePathOverlay.getMaxLongitude() - googlePathOverlay.getMinLongitude());
					// then put the map center to the middle of the PathOverlay
					mapController.setCenter(new GeoPoint((googlePathOverlay.getMaxLatitude() + googlePathOverlay.getMinLatitude()) / 2,
														 (googlePathOverlay.getMaxLongitude() + googlePathOverlay.getMinLongitude()) / 2));
				}
				// add overlay to map
				googleMapOverlays.add(googlePathOverlay);
				// Linked POIs need a web request, so they are loaded on a separate thread after
				// the tour path is shown.
				new Thread(getRunnableForPoiRecieverThread()).start();
			} else {
				if (!mapsToggled) {
					// With one item there is no span to fit, so the map only pans to it and keeps
					// its zoom.
					if (googleIconsOverlay.size() == 1) mapController.animateTo(googleIconsOverlay.getCenter());
					if (googleIconsOverlay.size() > 1) {
						// zoom to the span of all POI's plus a 5 percent margin
						int latDiff = maxLatitude - minLatitude;
						// For example, a latitude span of 200000 (0.2°) gets a margin of 10000,
						// giving 210000, so edge markers are not cut off.
						int latPercent = (int) (latDiff * 0.05);
						
						int lonDiff = maxLongitude - minLongitude;
						int lonPercent = (int) (lonDiff * 0.05);
						mapController.zoomToSpan(latDiff + latPercent, lonDiff + lonPercent);
						// The center is the midpoint of the bounds, e.g. 47000000 and 47200000
						// give 47100000.
						mapController.setCenter(new GeoPoint((maxLatitude + minLatitude) / 2,
															 (maxLongitude + minLongitude) / 2));
					}
				}
			}
			googleMapView.invalidate();
			progressBar.setVisibility(View.GONE);
		}
		
		/**
		 * Convert the geometry to GeoPoints and dismiss them by a factor
		 * so that there are not much more than 1000 GeoPoints used.
		 * @param geometryString A geometry String in the form "13.4351223,47.8066134,1710.0 13.4363616,47.8078113,1697.0 ..."
		 * @param googleGeoPoints true will return com.google.android.maps.GeoPoint elsewise
		 * org.osmdroid.util.GeoPoint will be returned
		 * @return A Vector with GeoPoints either com.google.android.maps.GeoPoint or org.osmdroid.GeoPoint
		 */
		private Vector getGeoPointsFromGeometryString(String geometryString, boolean googleGeoPoints) {
			String[] coordinates = geometryString.split(" ");
			Vector geopoints;
			if (googleGeoPoints) geopoints = new Vector<com.google.android.maps.GeoPoint>();
			else geopoints = new Vector<org.osmdroid.util.GeoPoint>();
			Log.d(TAG, "getGeoPointsFromGeometryString(): coordinates.length: " + coordinates.length);
			int dismissFactor = 1;
			// if there are more than 1000 GeoPoints give back only every nth GeoPoint (dismissFactor)
			if (coordinates.length > 1000) {
				// Integer division: 2500 points give a factor of 2 and 1250 kept points; 1999
				// points give a factor of 1 and keep all, so the result can reach nearly 2000.
				dismissFactor = coordinates.length / 1000;
				Log.d(TAG, "getGeoPointsFromGeometryString(): dismissFactor: " + dismissFactor);
			}
			// The first point is always kept; the last one is kept only if its index is a multiple
			// of the factor.
			for (int i = 0; i * dismissFactor < coordinates.length; i++) {
				// values[0] contains longitude, values[1] contains latitude
				String[] values = coordinates[i * dismissFactor].split(",");
				if (googleGeoPoints) {
					com.google.android.maps.GeoPoint tmp = new com.google.android.maps.GeoPoint(
							(int) (Double.valueOf(values[1]) * 1E6), (int) (Double.valueOf(values[0]) * 1E6));
					geopoints.add(tmp);
				} else {
					org.osmdroid.util.GeoPoint tmp = new org.osmdroid.util.GeoPoint(
							(int) (Double.valueOf(values[1]) * 1E6), (int) (Double.valueOf(values[0]) * 1E6));
					geopoints.add(tmp);
				}
			}
			Log.d(TAG, "getGeoPointsFromGeometryString(): geopoints size after dismissing: " + geopoints.size());
			return geopoints;
		}
		
		/**
		 * This method is called when the map has to get all linked POI's of the current Tour detail
		 * this information is delivered by fetching all POI's of the tour first and then taking those
		 * which are suggested as linked and have a category.
		 * @return mapReceiverRunnable
		 */
		private Runnable getRunnableForPoiRecieverThread() {
			Runnable r = new Runnable() {
				
				public void run() {
					try {
						// get the POI's of the current tour
						JSONObject poi = currentObjectData.getJSONObject("pois");
						JSONArray pois = poi.getJSONArray("poi");
						// a comma-separated id String for all POI's will be built to be delivered to the
						// api so they can be fetched right from the web
						StringBuffer sBuffer = new StringBuffer();
						for (int i = 0; i < pois.length(); i++) {
							String id = ((JSONObject) pois.get(i)).getString("id");
							sBuffer.append(id);
							// A comma is written only between ids, so "1,2,3" has no trailing
							// separator.
							if (i < pois.length() - 1) sBuffer.append(",");
						}
						// tempPois will hold all POI's fetched
						JSONObject fromWeb = api.getObjectsDataMinimalFromWeb(sBuffer.toString());
						if (fromWeb != null) {
							JSONArray tempPois = fromWeb.getJSONArray("poi");
							// of the POI's results only the linked ones are needed,
							// so tempPois is iterated and all corresponding results are collected in linkedPois
							JSONArray linkedPois = new JSONArray();
							for (int i = 0; i < tempPois.length(); i++) {
								// optJSONObject and optBoolean give null or false instead of
								// throwing, so malformed entries are skipped rather than ending
								// the loop.
								JSONObject tmp = tempPois.optJSONObject(i);
								if (tmp != null && tmp.optBoolean("linkSuggested") &&
										tmp.optJSONObject("category") != null) {
									// Only entries suggested as links and having a category are
									// kept; they are converted with their index in tempPois.
									JSONObject toSave = api.prepareJSONToSave(tempPois, false, i);
									linkedPois.put(toSave);
								}
							}
							Drawable drawable = resources.getDrawable(R.drawable.defaultmarker);
							googleLinkedPoisOverlay = new MyItemizedOverlay(drawable, googleMapView, linkedPois, GoogleMaps.this, true);
							// saves the indexes of linked POI's with missing coordinates
							Vector<Integer> linkedMissingIndexes= new Vector<Integer>();
							// The vector is handed over before it is filled; the overlay holds the
							// same vector, so indexes added in the loop below are seen by it.
							googleLinkedPoisOverlay.setMissingIndexes(linkedMissingIndexes);
							for (int i = 0; i < linkedPois.length(); i++) {
								JSONObject tmp = linkedPois.getJSONObject(i);
								double latitude = tmp.getDouble("latitude");
								double longitude = tmp.getDouble("longitude");
								// if one of the coordinates is 0 this POI is not calculable and has to be skipped
								if (latitude != 0.0 && longitude != 0.0) {
									Location locTmp = new Location("POI");
									locTmp.setLatitude(latitude);
									locTmp.setLongitude(longitude);
									String title = tmp.getString("title");
									GeoPoint gp = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
									OverlayItem item = new OverlayItem(gp, title, 
											"Entfernung: " + getRoundedDistanceString(lastKnownLocation, locTmp));
									String categoryId = tmp.getString("categoryid");
									Drawable icon;
									// A missing category arrives as the text "null"; such items
									// keep the default marker.
									if (categoryId.equals("null")) icon = null;
									else icon = api.recieveMapIcon(categoryId, false);
									if (icon != null) {
										googleLinkedPoisOverlay.changeItemMarker(item, icon);
										googleLinkedPoisOverlay.setBalloonBottomOffset(icon.getMinimumHeight());
									}	
									
									googleLinkedPoisOverlay.addOverlay(item);
								} else {
									linkedMissingIndexes.add(i);
								}
							}
							// Adding to the overlay list and invalidating must happen on the UI
							// thread, so the finished overlay is posted there.
							runOnUiThread(new Runnable() {
								
								public void run() {
									googleLinkedPoisOverlay.populateItems();
									googleMapOverlays.add(googleLinkedPoisOverlay);
									googleMapView.invalidate();									
								}
							});
						}
					} catch (Exception e) {
						Log.d(TAG, "PopulateOverlayTask: linked pois not found");
						e.printStackTrace();
					}
				}
			};
			return r;
		}
		
	}
		
	/**
	 * This method updates the position of the current sign on the screen
	 * @param newLocation
	 */
	private void updatePositionOnScreen(Location newLocation) {
		// A null location is ignored, so the map stays where it is.
		if (newLocation != null) {
			GeoPoint newLocationPoint = new GeoPoint((int)(newLocation.getLatitude() * 1E6),
					(int)(newLocation.getLongitude() * 1E6));
			mapController.animateTo(newLocationPoint);
			Log.d(TAG, "updatePositionOnScreen(): animated to new location.");
		}
	}
	
	/**
	 * No routes are displayed on this map.
	 * @return boolean 
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onLocationChanged(Location l) {
		/* add or update current position and center map on position */
		double latitude = l.getLatitude();
		double longitude = l.getLongitude();
		GeoPoint gp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		OverlayItem item = new OverlayItem(gp, "Ihr Standort", "");
		// Each update adds an item to the location overlay.
		googleLocationOverlay.addOverlay(item);
		// shouldScreenPositionBeUpdated returns true, so the map follows every fix.
		if (lastKnownLocation == null || shouldScreenPositionBeUpdated(lastKnownLocation)) 
			updatePositionOnScreen(l);
		
		lastKnownLocation = l;
		// The fix is also stored in MainActivity.currentLocation for use outside this activity.
		MainActivity.currentLocation = l;
		setLocationDegreesInTextView();
	}
	
	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing resets compass, fullscreen and tracking, so the GPS and sensor listeners stop
		// while the map is not shown and the map comes back in its initial state.
		resetMapView();
		Log.d(TAG, "onPause()");
	}
	
	public void startTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_act);
		tracking = true;
		// create GPSLocationOverlay and add it to the mapOverlays
		googleLocationOverlay = new LocationOverlay(this);
		googleMapOverlays.add(googleLocationOverlay);
		refreshLastKnownLocation();
		if (lastKnownLocation != null) {
			GeoPoint gp = new GeoPoint((int)(lastKnownLocation.getLatitude() * 1E6),
					(int)(lastKnownLocation.getLongitude() * 1E6));
			googleLocationOverlay.addOverlay(new OverlayItem(gp, "Ihr Standort", ""));
			updatePositionOnScreen(lastKnownLocation);
		}

		if (locationManager.isProviderEnabled("gps")) {
			// A minimum time of 0 ms and a distance of 0 m ask for every GPS fix.
			locationManager.requestLocationUpdates("gps", 0L, 0F, this);
			// The "tracking" extra marks the intent while GPS updates are active; stopTracking
			// removes it.
			getIntent().putExtra("tracking", true);
		}
		else {
			// Without GPS the last known position is still shown, but no updates are requested.
			Toast.makeText(GoogleMaps.this, "GPS nicht verfügbar", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_inact);
		tracking = false;
		googleMapOverlays.remove(googleLocationOverlay);
		googleMapView.invalidate();
		/* remove listener to save battery lifetime */
		locationManager.removeUpdates(this);
		getIntent().removeExtra("tracking");
	}
	
	private boolean shouldScreenPositionBeUpdated(Location currentLocation) {
		// the screen position is always updated
		return true;
	}
	
	public void setMapMode(int mode) {
		if (mode == MAPMODE_NORMAL) googleMapView.setSatellite(false);
		if (mode == MAPMODE_SATELLITE) googleMapView.setSatellite(true);
	}

	public int getCurrentLatitudeE6() {
		return googleMapView.getMapCenter().getLatitudeE6();
	}

	public int getCurrentLongitudeE6() {
		return googleMapView.getMapCenter().getLongitudeE6();
	}

	public int getCurrentZoomLevel() {
		// The value returned is one less than the map view's own zoom level.
		return googleMapView.getZoomLevel()-1;
	}
	
	public void onClick(View v) {
		if (v == btnMapOptions) {

			// The dialog uses the parent activity as its context, so this activity must be hosted
			// in a parent.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(getParent());
			alt_bld.setTitle("Kartentyp wählen:");
			int currentSelection = googleMapView.isSatellite() ? MAPMODE_SATELLITE : MAPMODE_NORMAL;
			// Dialog choices 0 and 1 switch the Google map mode in place; higher choices are
			// handed to MapsGroup to switch activities.
			alt_bld.setSingleChoiceItems(MapsGroup.mapModes, currentSelection,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == MAPMODE_NORMAL) {
						googleMapView.setSatellite(false);
						dialog.dismiss();
					}
					if (item == MAPMODE_SATELLITE) {
						googleMapView.setSatellite(true);
						dialog.dismiss();
					}
					if (item == OpenStreetMap.MAPMODE_SUMMER) {						
						((MapsGroup) getParent()).toggleMapActivities(OpenStreetMap.MAPMODE_SUMMER);
						dialog.dismiss();
					}
					if (item == OpenStreetMap.MAPMODE_WINTER) {
						((MapsGroup) getParent()).toggleMapActivities(OpenStreetMap.MAPMODE_WINTER);
						dialog.dismiss();
					}
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
		
		if (v == btnMapPosition) {
			if (!tracking) {
				startTracking();
			} else {
				stopTracking();
			}
		}
		if (v == btnFullscreen) {
			toggleFullscreen();
		}
		if (v == btnCompass) {
			toggleCompassView();
		}
		if (v == compassView) {
			// the activated compassView can be closed by clicking on it
			toggleCompassView();
		}
	}

	public void toggleFullscreen() {
		// getting the parent if the mapActivity is visible in a tab in a tab
		Activity parent = getParent();
		Window window;
		// In a tab inside a tab the window and header views belong to the grandparent, so that one
		// is used.
		if (parent.getParent() != null) {
			parent =  (Activity) parent.getParent();
			window = parent.getWindow();
		} else {
			window = parent.getWindow();
		}
		if (!fullscreen) {
			// the map activity is visible in a tab of the detail list
			if (parent instanceof DetailListTabActivity) {
				DetailListTabActivity detailListTabActivity = (DetailListTabActivity) parent;
				detailListTabActivity.getTabhostDetailList().getTabWidget().setVisibility(View.GONE);
				RelativeLayout tabHeader = (RelativeLayout) detailListTabActivity.getTabsHeader().getParent();
				tabHeader.setVisibility(View.GONE);
				detailListTabActivity.getTabSeparatorDetailList().setVisibility(View.GONE);
			}
			// the map activity is visible in a tab of the details
			if (parent instanceof DetailsTabActivity) {
				DetailsTabActivity detailsTabActivity = (DetailsTabActivity) parent;
				detailsTabActivity.getTabhostDetails().getTabWidget().setVisibility(View.GONE);
				detailsTabActivity.getDetailsTabHeader().setVisibility(View.GONE);
				detailsTabActivity.getTabSeparatorDetails().setVisibility(View.GONE);
			}
			fullscreen = true;
			// set the button to the "shrink" icon (which is for undo the action)
			btnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
			// set the placement of the statusbar to fullscreen
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (parent instanceof DetailListTabActivity) {
				DetailListTabActivity detailListTabActivity = (DetailListTabActivity) parent;
				detailListTabActivity.getTabhostDetailList().getTabWidget().setVisibility(View.VISIBLE);
				RelativeLayout tabHeader = (RelativeLayout) detailListTabActivity.getTabsHeader().getParent();
				tabHeader.setVisibility(View.VISIBLE);
				
				detailListTabActivity.getTabSeparatorDetailList().setVisibility(View.VISIBLE);
			}
			if (parent instanceof DetailsTabActivity) {
				DetailsTabActivity detailsTabActivity = (DetailsTabActivity) parent;
				detailsTabActivity.getTabhostDetails().getTabWidget().setVisibility(View.VISIBLE);
				detailsTabActivity.getDetailsTabHeader().setVisibility(View.VISIBLE);
				detailsTabActivity.getTabSeparatorDetails().setVisibility(View.VISIBLE);
			}
			fullscreen = false;
			// set the button to the "enlarge" icon (which is for undo the action)
			btnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	public void toggleCompassView() {
		// only allow the compass to activate (deactivation is always allowed)
		// if the app is in portrait-mode
		if (!compassEnabled && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			compassEnabled = true;
			// activate the listener for the new sensor changed value
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
			// While the compass is shown, all map controls and the location line are hidden; the
			// else branch restores each one.
			btnCompass.setVisibility(View.GONE);
			btnFullscreen.setVisibility(View.GONE);
			btnMapOptions.setVisibility(View.GONE);
			btnMapPosition.setVisibility(View.GONE);
			locationLayer.setVisibility(View.GONE);
			mapLogo.setVisibility(View.GONE);
			compassLayer.setVisibility(View.VISIBLE);
		} else {
			compassEnabled = false;
			// deactivate the listener to save battery
			sensorManager.unregisterListener(this);
			btnCompass.setVisibility(View.VISIBLE);
			btnFullscreen.setVisibility(View.VISIBLE);
			btnMapOptions.setVisibility(View.VISIBLE);
			btnMapPosition.setVisibility(View.VISIBLE);
			locationLayer.setVisibility(View.VISIBLE);
			mapLogo.setVisibility(View.VISIBLE);
			compassLayer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Call this method to reset the map if it has been visible in a fullscreen, 
	 * been tracking the position and showing the compassview in the middle.
	 * This is necessary for example if the user has closed the tab when the mapview was active
	 * and then starts it again so the mapview needs to be in an init-state.
	 */
	public void resetMapView() {
		// Each state is undone through its own toggle or stop method, so buttons, flags and
		// listeners are restored together.
		if (compassEnabled) toggleCompassView();
		if (fullscreen) toggleFullscreen();
		if (tracking) stopTracking();
		// if tour is not removed all overlays would be added from previously called maps
		getIntent().removeExtra("tour");
	}
		
	/**
	 * Rereceive the location to get the last known location.
	 */
	public void refreshLastKnownLocation() {
		lastKnownLocation = locationManager.getLastKnownLocation("gps");
		// The network position is the fallback; lastKnownLocation stays null when neither provider
		// has a fix, and callers check for that.
		if (lastKnownLocation == null) lastKnownLocation = locationManager.getLastKnownLocation("network");
	}
	
	/**
	 * This static method gives the distance between to coordinates.
	 * @return The distance as a rounded String (e.g.: "23.4 km")
	 */
	public static String getRoundedDistanceString(Location l1, Location l2) {
		String distanceTmp;
		// Without either location the text "Keine Angabe" is returned instead of a distance.
		if (l1 != null && l2 != null) {
			float distance = l1.distanceTo(l2);
			// 1234 m becomes "1.2 km"; 999.6 m is below the limit and becomes "1000 m".
			if (distance >= 1000 ) {
				distance = distance / 1000;
				double rund = Math.round(distance * 10) / 10.0;
				distanceTmp = new String(rund + " km");
			} else {
				int rund = Math.round(distance);
				distanceTmp = new String(rund + " m");
			}
		} else {
			distanceTmp = "Keine Angabe";
		}
		return distanceTmp;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Not needed in our case.		
	}

	public void onSensorChanged(SensorEvent event) {
		// The azimuth is truncated to whole degrees, from 0 to below 360.
		int degree = (int) event.values[0];
		// Sets the direction according to the azimuth
		String direction;
		// Each direction covers about 45° centered on its heading; "O" is east, so 350° is "N" and
		// 90° is "O".
		if (degree < 23) direction = "N";
		else if (degree < 68) direction = "NO";
		else if (degree < 112) direction = "O";
		else if (degree < 157) direction = "SO";
		else if (degree < 202) direction = "S";
		else if (degree < 247) direction = "SW";
		else if (degree < 292) direction = "W";
		else if (degree < 337) direction = "NW";
		else direction = "N";
		
		compassDegrees.setText(Integer.toString(degree).concat("°"));
		compassDirection.setText(direction);
		compassView.setSensorValues(event.values);
		compassView.invalidate();
	}
	
	/**
	 * takes a coordinate and returns the coordinates in the form 13° 22' 30"
	 * @param coordinate (could be either longitude or latitude)
	 * @return String in the form "13° 22' 30\""
	 */
	private String getCoordinateDegreesString(double coordinate) {
		// the sign is set to -1 if the coordinate is negative (so that it can be put in front of
		// the calculated degrees.
		int signor = (coordinate < 0) ? -1 : 1;
		// x holds the whole degrees with the sign kept, e.g. -11 for -11.25.
		double x = signor * Math.floor(Math.abs(coordinate));
		// String for degrees (will be expanded later)
		String degreesString = Integer.toString((int) x).concat("° ");
		// but of the degrees (°) there's only the fraction needed
		x = Math.abs(coordinate - x);
		// remove last decimals (they are already taken in the coordinate)
		x = x - Math.floor(x);
		// calculate and append minutes (') to the degreesString
		double minutes = Math.floor(60 * x);
		degreesString = degreesString.concat(Integer.toString((int) minutes).concat("' "));
		// but of the minutes (') there's only the fraction needed
		x = 60 * x - minutes;
		// append seconds (") to the degreesString
		degreesString = degreesString.concat(Integer.toString((int) (60 * x)).concat("\""));
		return degreesString;
	}
	
	private void setLocationDegreesInTextView() {
		if (lastKnownLocation != null) {
			// The labels are always " N" and " O"; the sign, if any, is part of the number itself.
			String degrees = getCoordinateDegreesString(lastKnownLocation.getLatitude())
				+ " N, " + getCoordinateDegreesString(lastKnownLocation.getLongitude()) + " O";
			
			if (lastKnownLocation.hasAltitude()) {
				// The altitude is rounded to whole meters and shown in parentheses.
				long altitude = Math.round(lastKnownLocation.getAltitude());
				degrees = degrees.concat(" (" + Long.toString(altitude) + ")");
			}
			locationDegrees.setText(degrees);
			Log.d(TAG, "setLocationDegreesInTextView(): locationDegreesTextView updated.");
		}
	}
	
	/**
	 * This method is called when the map is moved (e.g. finger of the display or zoom)
	 * to see how many meters the width of the mapScaleImage has at the moment.
	 * It calculates by getting the distance between two geopoints at the both horizontal
	 * edges of the mapview. Then it projects calculates the relation to the scaleimage.
	 */
	public void calculateAndsetMapScale() {
		// the upper right pixel on the display
		Point p1 = new Point(googleMapView.getWidth(), 0);
		// the upper left pixel on the display
		Point p2 = new Point(0, 0);
		
		GeoPoint geoP1 = googleMapView.getProjection().fromPixels(p1.x, p1.y);
		GeoPoint geoP2 = googleMapView.getProjection().fromPixels(p2.x, p2.y);
		
        double lat1 = (double) geoP1.getLatitudeE6() / 1E6;
        double lon1 = (double) geoP1.getLongitudeE6() / 1E6;
        double lat2 = (double) geoP2.getLatitudeE6() / 1E6;
        double lon2 = (double) geoP2.getLongitudeE6() / 1E6;

        Location l1 = new Location("Distance");
        l1.setLatitude(lat1);
        l1.setLongitude(lon1);
        
        Location l2 = new Location("Distance");
        l2.setLatitude(lat2);
        l2.setLongitude(lon2);
        
        float distanceGeoPoints = l1.distanceTo(l2);
		// The pixel span is the view width, so a view that is not laid out yet has width 0.
		int distancePixels = p1.x - p2.x;
		
		// The ratio scales the screen-width distance to the scale image, e.g. 480 px covering 2400
		// m and a 100 px image give 500 m.
		double percent = (double) mapScaleImage.getWidth() / distancePixels;
		long distance = Math.round(distanceGeoPoints * percent);
		String scale;
		// Above 10000 m the value is shown in whole kilometers, truncated, e.g. 12800 m gives "12
		// km".
		if (distance > 10000) scale = Long.toString(distance / 1000).concat(" km");
		else scale = Long.toString(distance).concat(" m");
		mapScale.setText(scale);
		Log.d(TAG, "calculateAndsetMapScale(): new mapScale set.");
	}
}
