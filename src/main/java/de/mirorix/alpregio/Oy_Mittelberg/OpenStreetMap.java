/*
 * Shows an osmdroid map inside a host activity, fills it with markers from JSON passed in the
 * intent extra "Overlays", and adds GPS tracking, a compass panel, a fullscreen toggle and a
 * map-mode dialog. onCreate binds the widgets and centres the map from intent extras, or from
 * resource defaults when they are absent. populateOverlays starts PopulateOverlayTask, which
 * parses the JSON off the UI thread, builds the marker overlay (and, for a tour, a path overlay),
 * then adds them in onPostExecute and fits the map to their bounds. For a tour a further thread
 * loads linked points of interest and posts their overlay back to the UI thread. The flags
 * tracking, fullscreen and compassEnabled record which modes are on, and resetMapView, run from
 * onPause, turns each of them off again.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.Activity;
import android.app.AlertDialog;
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

import de.mirorix.maputils.CompassView;
import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.maputils.OSMBalloonItemizedOverlay;
import de.mirorix.maputils.OSMLocationOverlay;
import de.mirorix.maputils.OSMPathOverlay;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OpenStreetMap extends Activity implements View.OnClickListener, LocationListener, SensorEventListener {
	// Interface
	private Button btnMapPosition;
	private Button btnMapOptions;
	private Button btnFullscreen;
	private Button btnCompass;
	private CompassView compassView;
	private RelativeLayout compassLayer;
	private TextView compassDegrees;
	private TextView compassDirection;
	private RelativeLayout locationLayer;
	private TextView locationDegrees;
	private TextView mapScale;
	private ImageView mapScaleImage;
	
	private ProgressBar progressBar;
	private ImageView mapLogo;

	// Logic
	private MapController mapController;
	private OAApi api;
	/**
	 * Last overlay JSON that was loaded; populateOverlays compares the intent extra with it so the
	 * same data is not parsed and drawn twice.
	 */
	private String jsonString;
	private Resources resources;
	/**
	 * Mode flags read by onClick and resetMapView to decide whether each toggle should switch the
	 * mode on or off; every toggle method keeps its flag in step with the widgets it changes.
	 */
	private boolean tracking = false;
	private boolean fullscreen = false;
	private boolean compassEnabled = false;
	
	/**
	 * Default centre and zoom read from resources in onCreate, used only when the intent has no
	 * "latitude", "longitude" or "zoomLevel" extra.
	 */
	private GeoPoint startingPoint;
	private int startingZoomLevel;

	// OSM Stuff
	private MyOSMMapView osmMapView;
	/**
	 * Live overlay list of the map view: adding to or clearing it changes what is drawn once the
	 * view is invalidated.
	 */
	private List<Overlay> osmMapOverlays;
	private OSMBalloonItemizedOverlay osmIconsOverlay;
	private OSMBalloonItemizedOverlay osmLinkedPoisOverlay;
	private OSMLocationOverlay osmLocationOverlay;
	private OSMPathOverlay osmPathOverlay;
	
	// Location
	private LocationManager locationManager;
	/**
	 * Most recent fix, from the location manager or from updates; may stay null, in which case
	 * distance texts fall back to the fixed text and the coordinate label is left unchanged.
	 */
	private Location lastKnownLocation;
	
	// Sensor
	private SensorManager sensorManager;
	
	// Fields needed for onSaveInstanceState
	public static final int MAPMODE_SUMMER = 2;
	public static final int MAPMODE_WINTER = 3;
	/**
	 * Static, so the value is shared by every instance of this class; it is the preselected entry
	 * of the map-type dialog and is saved in the instance state bundle.
	 */
	public static int CURRENT_MAPMODE = MAPMODE_SUMMER;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openstreetmap);
		
		api = OAApi.instance(this);
		resources = getResources();
		
       // Retrieving starting point and zoom level from resources 
        startingZoomLevel = resources.getInteger(R.integer.zoom_level);    
        // Coordinates are stored as integer microdegrees (degrees times 1E6, truncated by the int
        // cast), e.g. a latitude of 47.51 becomes 47510000.
        startingPoint = new GeoPoint((int)(Double.parseDouble(resources.getString(R.string.startpoint_lat)) * 1E6), 
        		(int)(Double.parseDouble(resources.getString(R.string.startpoint_lon)) * 1E6));

		// Retrieve the widgets that appear in the interface layout
		progressBar = (ProgressBar) findViewById(R.id.progressBarMapsOSM);
		btnMapPosition = (Button) findViewById(R.id.buttonMapPositionOSM);
		btnMapOptions = (Button) findViewById(R.id.buttonMapOptionsOSM);
		btnMapPosition.setOnClickListener(this);
		btnMapOptions.setOnClickListener(this);
		btnFullscreen = (Button) findViewById(R.id.buttonFullscreenOSM);
		btnFullscreen.setOnClickListener(this);
		btnCompass = (Button) findViewById(R.id.buttonCompassOSM);
		btnCompass.setOnClickListener(this);
		mapLogo = (ImageView) findViewById(R.id.mapLogoOSM);
		compassView = (CompassView) findViewById(R.id.compassViewOSM);
		compassView.setOnClickListener(this);
		compassLayer = (RelativeLayout) findViewById(R.id.compassLayerOSM);
		compassDegrees = (TextView) findViewById(R.id.compassDegreesOSM);
		compassDirection = (TextView) findViewById(R.id.compassDirectionOSM);
		locationLayer = (RelativeLayout) findViewById(R.id.locationLayerOSM);
		locationDegrees = (TextView) findViewById(R.id.locationDegreesOSM);
		mapScale = (TextView) findViewById(R.id.mapScaleOSM);
		mapScaleImage = (ImageView) findViewById(R.id.mapScaleImageOSM);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
        // Reads the last known fix before the map exists so the coordinate label can already be
        // filled.
        refreshLastKnownLocation();
        setLocationDegreesInTextView();

        // Create the OSM MapView and set the location overlay
        osmMapView = (MyOSMMapView) findViewById(R.id.mapviewOSM);
        osmMapView.setMultiTouchControls(true);
        osmMapOverlays = osmMapView.getOverlays();

        mapLogo.setImageResource(R.drawable.logo_outdooractive);
        
        // Set initial zoom level and center coordinates
        mapController = osmMapView.getController();
        
		Intent intent = getIntent();

		// Intent extras override the resource defaults, so a caller can open the map on a given
		// point and zoom.
		int latitude = intent.getIntExtra("latitude", startingPoint.getLatitudeE6());
		int longitude = intent.getIntExtra("longitude", startingPoint.getLongitudeE6());
		int zoomLevel = intent.getIntExtra("zoomLevel", startingZoomLevel);
	
		mapController.setCenter(new GeoPoint(latitude, longitude));
		mapController.setZoom(zoomLevel);
		
        // Check if Bundle is not null
        if(savedInstanceState != null)
        	// Retrieve the current Mapmode
        	CURRENT_MAPMODE = savedInstanceState.getInt("CURRENT_MAPMODE", MAPMODE_SUMMER);
	}
	
	// Save current Mapmode (Summer / Winter)
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored before calling super so the mode value is part of the bundle the platform keeps.
		outState.putInt("CURRENT_MAPMODE", CURRENT_MAPMODE);
		super.onSaveInstanceState(outState);
	}

	/**
	 * mapsToggled is passed on to the task so that, when true, the task keeps the current map
	 * position instead of zooming to the data; multipleIcons makes each item pick its own icon.
	 */
	public void populateOverlays(boolean mapsToggled, boolean multipleIcons) {
		String _jsonString = getIntent().getStringExtra("Overlays");

		// Loads only when nothing has been loaded yet or the extra holds a different, non-null
		// string; e.g. a second call with the same string returns at once, and a null extra never
		// replaces an existing one.
		if (jsonString == null || (_jsonString != null && !jsonString.equals(_jsonString))){
			jsonString = _jsonString;
		} else
			return;

		if (jsonString != null) {
			if (osmIconsOverlay != null)
				osmIconsOverlay.hideBalloon();
			if (osmLinkedPoisOverlay != null)
				osmLinkedPoisOverlay.hideBalloon();
			// Open balloons are hidden and every overlay is dropped before the task adds the new
			// ones, so markers, path and location layer from a previous load do not remain.
			osmMapOverlays.clear();
			// Creation of Icons Overlay and populate it
			new PopulateOverlayTask().execute(jsonString, mapsToggled, multipleIcons);
		}
	}

	private void updatePositionOnScreen(Location newLocation) {

		if (newLocation != null) {
			// animateTo pans smoothly; a null location leaves the map where it is.
			GeoPoint gp = new GeoPoint((int) (newLocation.getLatitude() * 1E6), (int) (newLocation.getLongitude() * 1E6));
			mapController.animateTo(gp);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Returns a distance text in km with one decimal from 1000 m upward, in whole metres below, or
	 * a fixed fallback text when either location is null.
	 */
	public static String getRoundedDistanceString(Location currentLocation, Location destinationLocation) {
		String distance;

		if (currentLocation != null && destinationLocation != null) {
			float distanceFloat = currentLocation.distanceTo(destinationLocation);
		
			// distance in km
			if (distanceFloat >= 1000.0f) {
				distanceFloat = distanceFloat / 1000.0f;
				// Rounds to one decimal: 1234.5 m becomes 1.2345 km, round(12.345) = 12, divided
				// by 10 gives 1.2 km.
				double distanceDouble = (double) Math.round(10.0f * distanceFloat) / 10.0f;
				distance = new String(distanceDouble + " km");
			} else { // in meter
				// E.g. 845.6 m rounds to 846 m.
				int distanceInt = Math.round(distanceFloat);
				distance = new String(distanceInt + " m");
			}
		} else
			distance = "Keine Angabe";

		return distance;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		// Each fix is added as a marker to the location overlay created in startTracking, since
		// updates are only requested there.
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		
		GeoPoint geoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		OverlayItem currentPosition = new OverlayItem("Ihr Standort", "", geoPoint);
		
		osmLocationOverlay.addItem(currentPosition);

		// The map is recentred on the new fix when there was no earlier fix or when
		// shouldScreenPositionBeUpdated says so, which it currently does for every fix.
		if (lastKnownLocation == null || shouldScreenPositionBeUpdated(lastKnownLocation)) {
			updatePositionOnScreen(location);
		}

		lastKnownLocation = location;
		// Published in a static field of MainActivity so other screens can read the latest fix.
		MainActivity.currentLocation = location;
		
		// Refresh location information on screen
		setLocationDegreesInTextView();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("MAPS_ONRESUME", "ONRESUME");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("OSMAPS_ONDESTROY", "ONDESTROY");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen turns off compass, fullscreen and tracking, so sensor and GPS
		// listeners are not left registered while the activity is paused.
		resetMapView();
		Log.v("MAPS_ONPause", "ONPause");
	}
	
	/**
	 * Switches the button image, adds a fresh location overlay seeded with the last known fix,
	 * centres on it, and then asks for GPS updates.
	 */
	public void startTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_act);
		tracking = true;

		osmLocationOverlay = new OSMLocationOverlay(this);
		osmMapOverlays.add(osmLocationOverlay.getLocationOverlay());
		
        // Refreshed here so the first marker uses the newest cached fix rather than the one read
        // in onCreate.
        refreshLastKnownLocation();

		if (lastKnownLocation != null) {
			GeoPoint geoPoint = new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6), (int) (lastKnownLocation.getLongitude() * 1E6));
			osmLocationOverlay.addItem(new OverlayItem("Ihr Standort", "", geoPoint));
			updatePositionOnScreen(lastKnownLocation);
		}

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Minimum time 0 and minimum distance 0 request every update the GPS provider
			// delivers; this activity receives them through onLocationChanged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f,this);
			// The "tracking" extra records in the intent that tracking is on; stopTracking removes
			// it.
			getIntent().putExtra("tracking", true);	
		} else {
			// Without GPS only a short toast is shown; the tracking flag and location overlay set
			// above still stay in place.
			Toast.makeText(this, "GPS nicht verfügbar", Toast.LENGTH_SHORT).show();
		}
	}

	private void stopTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_inact);
		tracking = false;

		// Removes the overlay added by startTracking and redraws; removeUpdates stops the GPS
		// callbacks to this listener.
		osmMapOverlays.remove(osmLocationOverlay.getLocationOverlay());
		osmMapView.invalidate();
		locationManager.removeUpdates(this);
		getIntent().removeExtra("tracking");
	}

	private boolean shouldScreenPositionBeUpdated(Location locationToBeUpdated) {
		return true;
	}
	
	/**
	 * Method that sets the MapMode (Summer Mode / Winter Mode)
	 * 
	 * @param mapMode
	 *            (Either MAPMODE_SUMMER or MAPMODE_WINTER)
	 */
	public void setMapMode(int mapMode) {
		// Any value other than the two mode constants is ignored.
		if (mapMode == MAPMODE_SUMMER)
			osmMapView.setWinterMap(false);
		if (mapMode == MAPMODE_WINTER)
			osmMapView.setWinterMap(true);
	}

	public int getCurrentZoomLevel() {
		// Returns one more than the map view's zoom level.
		return osmMapView.getZoomLevel() + 1;
	}
	
	public int getCurrentLatitudeE6() {
		return osmMapView.getMapCenter().getLatitudeE6();
	}
	
	public int getCurrentLongitudeE6() {
		return osmMapView.getMapCenter().getLongitudeE6();
	}
	
	@Override
	public void onClick(View v) {
		// The dialog builder uses the parent activity, as this activity is shown inside a host
		// group.
		if (v == btnMapOptions) {		
			// Show dialog for Mode (Summer / Winter)
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this.getParent());
			
			alt_bld.setTitle("Kartentyp wählen:");
			// The chosen index is compared with the map-mode constants: the first two values
			// switch the host group to its other map activity, the summer and winter values switch
			// this map's tile style in place.
			alt_bld.setSingleChoiceItems(MapsGroup.mapModes, CURRENT_MAPMODE, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {	
					// DEFAULT MAP
					if (item == GoogleMaps.MAPMODE_NORMAL) {				
						((MapsGroup) OpenStreetMap.this.getParent()).toggleMapActivities(GoogleMaps.MAPMODE_NORMAL);
						dialog.dismiss();
					}
					// INFO MODE
					if (item == GoogleMaps.MAPMODE_SATELLITE) {
						((MapsGroup) OpenStreetMap.this.getParent()).toggleMapActivities(GoogleMaps.MAPMODE_SATELLITE);
						dialog.dismiss();
					}
					// OSM DEFAULT MODE (SUMMER MODE)
					if (item == MAPMODE_SUMMER) {
						osmMapView.setWinterMap(false);
						dialog.dismiss();
					}
					// OSM SPECIAL MODE (WINTER MODE)
					if (item == MAPMODE_WINTER) {
						osmMapView.setWinterMap(true);
						dialog.dismiss();
					}					
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
		// Position button flips tracking: it starts when off and stops when on.
		if (v == btnMapPosition)
			if (!tracking)
				startTracking();
			else
				stopTracking();
		if (v == btnFullscreen) 
			toggleFullscreen();
		// The compass button and a tap on the compass view both call the same toggle.
		if (v == btnCompass)
			toggleCompassView();
		if (v == compassView) {
			toggleCompassView();
		}
	}
	
	public void toggleFullscreen() {
		// Fullscreen is applied to the host window: normally the parent's, or the grandparent's
		// when the parent is itself nested inside another activity.
		Activity activity = getParent();
		Window window;

		// if Tourdetailview
		if (activity.getParent() != null) {
			activity = activity.getParent();
			window = activity.getWindow();
		} else
			window = activity.getWindow();

		// Entering fullscreen hides the tab widget, header and separator of the known host types,
		// swaps the button image and sets FLAG_FULLSCREEN; the else branch restores each of these.
		if (!fullscreen) {
			if (activity instanceof DetailListTabActivity) {
				DetailListTabActivity test = (DetailListTabActivity) activity;
				test.getTabhostDetailList().getTabWidget().setVisibility(View.GONE);
				((RelativeLayout) test.getTabsHeader().getParent()).setVisibility(View.GONE);
				test.getTabSeparatorDetailList().setVisibility(View.GONE);
			}
			if (activity instanceof DetailsTabActivity) {
				DetailsTabActivity test = (DetailsTabActivity) activity;
				test.getTabhostDetails().getTabWidget().setVisibility(View.GONE);
				test.getDetailsTabHeader().setVisibility(View.GONE);
				test.getTabSeparatorDetails().setVisibility(View.GONE);
			}
			fullscreen = true;
			btnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (activity instanceof DetailListTabActivity) {
				DetailListTabActivity test = (DetailListTabActivity) activity;
				test.getTabhostDetailList().getTabWidget().setVisibility(View.VISIBLE);
				((RelativeLayout) test.getTabsHeader().getParent()).setVisibility(View.VISIBLE);
				test.getTabSeparatorDetailList().setVisibility(View.VISIBLE);
			}
			if (activity instanceof DetailsTabActivity) {
				DetailsTabActivity test = (DetailsTabActivity) activity;
				test.getTabhostDetails().getTabWidget().setVisibility(View.VISIBLE);
				test.getDetailsTabHeader().setVisibility(View.VISIBLE);
				test.getTabSeparatorDetails().setVisibility(View.VISIBLE);
			}
			fullscreen = false;
			btnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	public void toggleCompassView() {
		// The compass can only be switched on in portrait; any other call, including one in
		// landscape while it is off, takes the else branch, which unregisters the sensor and shows
		// the normal controls.
		if (!compassEnabled && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			compassEnabled = true;
			// Registers for orientation events at game rate; onSensorChanged then updates the
			// compass texts and view.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
			btnCompass.setVisibility(View.GONE);
			btnFullscreen.setVisibility(View.GONE);
			btnMapOptions.setVisibility(View.GONE);
			btnMapPosition.setVisibility(View.GONE);
			locationLayer.setVisibility(View.GONE);
			mapLogo.setVisibility(View.GONE);
			compassLayer.setVisibility(View.VISIBLE);
		} else {
			compassEnabled = false;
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
	
	public void resetMapView() {
		// Each mode is turned off only if its flag is set, because each toggle flips state and
		// would otherwise switch it on.
		if (compassEnabled)
			toggleCompassView();
		if (fullscreen)
			toggleFullscreen();
		if (tracking)
			stopTracking();
		
    	// Clears the "tour" extra so a later PopulateOverlayTask does not treat the map as a tour
    	// view.
    	getIntent().removeExtra("tour");
	}
	
	public void refreshLastKnownLocation() {
        // Prefers the cached GPS fix and falls back to the network provider; both may be null.
        lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation == null)
          lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	
    /**
     * Background loader for the marker overlay: onPreExecute runs on the UI thread, doInBackground
     * parses and builds items, onPostExecute adds overlays and moves the map.
     */
    private class PopulateOverlayTask extends AsyncTask<Object, Object, Object> {
    	
    	private boolean tourDetailView = false;
    	private boolean mapsToggled = false;
    	private boolean multipleIconsPossible = false;
    	/**
    	 * Start values for the bounding box; any point inside them replaces the matching minimum
    	 * or maximum, so after the loop the four fields enclose all non-tour points with
    	 * coordinates.
    	 */
    	private int minLatitude = 81000000;
    	private int maxLatitude = -81000000;
    	private int minLongitude = 181000000;
    	private int maxLongitude = -181000000;
    	private JSONArray positions;
    	private JSONObject currentObjectData;
    	/**
    	 * Positions in the JSON array that had no usable coordinates, passed to the overlay
    	 * together with the items.
    	 */
    	private Vector<Integer> missingIndexes;
    	
    	@Override
    	protected void onPreExecute() {
    		progressBar.setVisibility(View.VISIBLE);
    		
    		// Tour mode is fixed from the intent before the background work starts.
    		if (getIntent().getBooleanExtra("tour", false))
    			tourDetailView = true;
    	}
    	
        @Override
        protected Object doInBackground(Object... params) {
        	// Default marker, kept only if reading the first element's type or category fails.
        	Drawable defaultMarker = resources.getDrawable(R.drawable.defaultmarker);
        	missingIndexes = new Vector<Integer>();
        	
        	try {
    			positions = new JSONArray((String) params[0]);
    			mapsToggled = (Boolean) params[1];	
    			multipleIconsPossible = (Boolean) params[2];	
    			
				String type;
				boolean tour;
				
				// The first element's type and category choose the marker shared by all items;
				// e.g. type "tour" asks the api for the tour variant of that category's icon.
				type = positions.getJSONObject(0).getString("type");

				if (type.equals("tour"))
					tour = true;
				else
					tour = false;

				defaultMarker = api.recieveMapIcon(positions.getJSONObject(0).getString("categoryid"), tour);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The last flag is the inverse of tour mode, so tour and non-tour views set up the
			// overlay differently.
			osmIconsOverlay = new OSMBalloonItemizedOverlay(defaultMarker, OpenStreetMap.this, osmMapView, positions, !tourDetailView);
			// The balloon is lifted by the marker height so it sits above the icon.
			osmIconsOverlay.setBalloonBottomOffset(defaultMarker.getMinimumHeight());
			
	    	try {
				for(int i = 0; i < positions.length(); i++) {
					JSONObject tmp = positions.getJSONObject(i);
					// A missing or unreadable coordinate counts as 0, so the item is skipped as
					// missing and the loop goes on.
					double latitude = tmp.optDouble("latitude", 0);
					// Coordinates come in degrees and are converted to microdegrees below.
					double longitude = tmp.optDouble("longitude", 0);
					
					// Only create Overlay Item if latitude and longitude of item are given
					if (latitude != 0 && longitude != 0) { 
						// Calculation of Latitude/Longitude boundaries to determine the display of the map later 
						if (!tourDetailView) {
							// Bounds are tracked only outside tour mode, since a tour fits the map
							// to its path instead.
							minLatitude = (minLatitude > (int) (latitude*1E6)) ? (int) (latitude*1E6) : minLatitude;						
							maxLatitude = (maxLatitude < (int) (latitude*1E6)) ? (int) (latitude*1E6) : maxLatitude;
							minLongitude = (minLongitude > (int) (longitude*1E6)) ? (int) (longitude*1E6) : minLongitude;
							maxLongitude = (maxLongitude < (int) (longitude*1E6)) ? (int) (longitude*1E6) : maxLongitude;
						}
						
	                	Location locTmp = new Location("POI");
			        	locTmp.setLatitude(latitude);
			        	locTmp.setLongitude(longitude);
			        	// In tour mode every item gets a fixed title and the tour start marker.
			        	String title = (tourDetailView) ? "Startpunkt der Tour" : tmp.optString("title");
			        	GeoPoint osmGp = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
			        	// The snippet holds the distance from the last known fix, e.g. a point
			        	// 1234.5 m away yields a text ending in 1.2 km.
			        	OverlayItem osmItem = new OverlayItem(title, "Entfernung: " + getRoundedDistanceString(lastKnownLocation, locTmp), osmGp);

			        	// With multiple icons each item asks the api for its own category icon,
			        	// overriding the shared default marker.
			        	if (multipleIconsPossible) {
			        		String type = positions.getJSONObject(i).optString("type");
			        		boolean tour;
			        		
			        		if (type.equals("tour"))
			        			tour = true;
			        		else
			        			tour = false;
			        		
		        			Drawable marker = api.recieveMapIcon(positions.getJSONObject(i).optString("categoryid"), tour);
		        			
		        			osmItem.setMarker(marker);
		        		}
			        	
			        	if (tourDetailView) {
			        		Drawable startPoint = resources.getDrawable(R.drawable.tour_start);
			        		osmItem.setMarker(startPoint);
			        		// The balloon offset follows the start marker, which replaces any icon
			        		// set above.
			        		osmIconsOverlay.setBalloonBottomOffset(startPoint.getMinimumHeight());
			        	}
		        		
			        	osmIconsOverlay.addItem(osmItem);
	                 } else {
	                	 // Index i is recorded instead of adding an item, so item order and JSON
	                	 // order can differ.
	                	 missingIndexes.add(i);
	                 }
	             }

	             if (tourDetailView) {
	            	 // The tour data comes from the DetailsTabActivity two levels up the activity
	            	 // chain.
	            	 currentObjectData = ((DetailsTabActivity) getParent().getParent()).getCurrentObjectData();
	            	 
		            if (currentObjectData != null) {
		            	String geometry;
		            	
						try {
							geometry = currentObjectData.getString("geometry");
							// Builds the path from the space-separated geometry string at the
							// screen density.
							osmPathOverlay = new OSMPathOverlay(getGeoPointsFromGeometryString(geometry, false), resources.getDisplayMetrics().densityDpi, OpenStreetMap.this);
						} catch (JSONException e) {
							Log.v("PopulateOverlayTask", "Geometry not found");
							// Falling back to non-tour mode makes onPostExecute skip the path,
							// which was not built.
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
        
        @Override
        protected void onPostExecute(Object result) {
    		// Runs on the UI thread, so changing the overlay list and moving the map are done here
    		// rather than in doInBackground.
    		osmIconsOverlay.setMissingIndexes(missingIndexes);
        	osmMapOverlays.add(osmIconsOverlay.getIconsOverlay());
        	
        	if (tourDetailView) {
        		// When mapsToggled is set, the map keeps its current view instead of fitting the
        		// data.
        		if (!mapsToggled) {
        			mapController.zoomToSpan(osmPathOverlay.getMaxLatitude() - osmPathOverlay.getMinLatitude(), osmPathOverlay.getMaxLongitude() - osmPathOverlay.getMinLongitude());
        			// Centre is the midpoint of the path bounds, e.g. latitudes 47000000 and
        			// 47200000 give 47100000.
        			mapController.setCenter(new GeoPoint((osmPathOverlay.getMaxLatitude() + osmPathOverlay.getMinLatitude()) / 2, (osmPathOverlay.getMaxLongitude() + osmPathOverlay.getMinLongitude()) / 2));
        		}
        		
        		osmMapOverlays.add(osmPathOverlay);
        		
				// Start Thread that recieves Points of Interest and adds them to the map
        		new Thread(getRunnableForPoiRecieverThread()).start();
        	} else {
        		if (!mapsToggled) {
        			// A single marker is panned to; with two or more, the map is fitted to the
        			// bounding box; with none it stays put.
        			if (osmIconsOverlay.getIconsOverlay().size() == 1) {
        				mapController.animateTo(osmIconsOverlay.getIconsOverlay().getItem(0).getPoint());
        			}
        			
        			if (osmIconsOverlay.getIconsOverlay().size() > 1) {
        				// Add 5% of each latitude/longitude span to compensate that icons might cut off on screen
        				int latDiff = maxLatitude - minLatitude;
        				// Padding example: a latitude span of 200000 microdegrees adds 10000, so
        				// zoomToSpan receives 210000.
        				int latPercent = (int) (latDiff * 0.05);
        				int lonDiff = maxLongitude - minLongitude;
        				int lonPercent = (int) (lonDiff * 0.05);
        				
        				// Centre is the midpoint of the bounds, as for tours.
        				mapController.zoomToSpan(latDiff + latPercent, lonDiff + lonPercent);
        				mapController.setCenter(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
        			}	
        		}
        	}

        	osmMapView.invalidate();
 			// The progress bar shown in onPreExecute is hidden when loading ends.
 			progressBar.setVisibility(View.GONE);
        }
        
        private Vector getGeoPointsFromGeometryString(String geoString, boolean googleGeoPoints) {
			// Each space-separated entry is read as "longitude,latitude", so values[1] is the
			// latitude and values[0] the longitude.
			String[] coordinates = geoString.split(" ");
			Vector geopoints = (googleGeoPoints) ? new Vector<GeoPoint>() : new Vector<GeoPoint>();
			
			Log.v("coordinates","coordinates " + coordinates.length);
			
			// Step between kept coordinates; 1 keeps every point.
			int DISMISS_FACTOR = 1;
			
			if (coordinates.length > 1000) {
				// thin out the points when there are more than 1.000 coordinates
				DISMISS_FACTOR = coordinates.length / 1000;
				
				// Integer division sets the step: 2500 coordinates give a step of 2 and keep
				// indices 0, 2, ..., 2498, i.e. 1250 points, while 1999 give a step of 1 and keep
				// all.
				Log.v("TESTEDISMISSFACTOR", "DISMISS= " + DISMISS_FACTOR);
			}
			
			// i times the step walks the kept indices and stops at the first one past the array
			// end.
			for (int i = 0; i * DISMISS_FACTOR < coordinates.length; i++) {
				String[] values = coordinates[i * DISMISS_FACTOR].split(",");
				
				GeoPoint tmp;
				
				if (googleGeoPoints) {
		        	tmp = new GeoPoint((int)(Double.valueOf(values[1]) * 1E6), (int)(Double.valueOf(values[0]) * 1E6));
		        	geopoints.add(tmp);
				} else {
		        	tmp = new GeoPoint((int)(Double.valueOf(values[1]) * 1E6), (int)(Double.valueOf(values[0]) * 1E6));
		        	geopoints.add(tmp);
				}
			}
			
			Log.v("GEOPOINTS SIZE AFTER DISMISSING", "SIZE= " + geopoints.size());
			
			return geopoints;
		}
        
        private Runnable getRunnableForPoiRecieverThread() {
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					try {
						// Reads the tour's linked point IDs from the data read in doInBackground,
						// which must be non-null in tour mode.
						JSONObject poi = currentObjectData.getJSONObject("pois");
						
						JSONArray pois = poi.getJSONArray("poi");
						StringBuffer sBuffer = new StringBuffer();
						
						// Joins the IDs into one comma-separated list, e.g. "12,34,56", with no
						// comma after the last.
						for (int i = 0; i < pois.length(); i++) {
							String id = ((JSONObject) pois.get(i)).getString("id");
							
							sBuffer.append(id);
							
							if (i < pois.length() - 1)
								sBuffer.append(",");
						}

						// Network request on this worker thread; a null result leaves the map
						// without linked points.
						JSONObject fromWeb = api.getObjectsDataMinimalFromWeb(sBuffer.toString());
						
						if (fromWeb != null) {
							JSONArray tempPois = fromWeb.getJSONArray("poi");
							JSONArray linkedPois = new JSONArray();
							
							for (int i = 0; i < tempPois.length(); i++) {
								JSONObject tmp = tempPois.optJSONObject(i);
								// Only entries marked linkSuggested and having a category object
								// are kept and converted for display.
								if (tmp != null && tmp.optBoolean("linkSuggested") && tmp.optJSONObject("category") != null) {
									JSONObject toSave = api.prepareJSONToSave(tempPois, false, i);                		
									linkedPois.put(toSave);
								}
							}

							Drawable defaultMarker = resources.getDrawable(R.drawable.defaultmarker);
							String categoryId;
							Drawable icon;
							Vector<Integer> linkedMissingIndexes = new Vector<Integer>();
							
							// The missing-index vector is handed over before the loop and filled
							// by it afterwards.
							osmLinkedPoisOverlay = new OSMBalloonItemizedOverlay(defaultMarker, OpenStreetMap.this, osmMapView, linkedPois, true);
							osmLinkedPoisOverlay.setMissingIndexes(linkedMissingIndexes);
							
							for(int i = 0; i < linkedPois.length(); i++) {
								JSONObject tmp = linkedPois.getJSONObject(i);
								// getDouble throws on a missing coordinate; the catch below then
								// ends the whole load.
								double latitude = tmp.getDouble("latitude");
                                double longitude = tmp.getDouble("longitude");
                                
	            				if (latitude != 0 && longitude != 0) { 
		                        	Location locTmp = new Location("POI");
		                        	locTmp.setLatitude(latitude);
		                        	locTmp.setLongitude(longitude);
		                        	String title = tmp.getString("title");
		                        	GeoPoint gp = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		                        	OverlayItem osmItem = new OverlayItem(title, "Entfernung: " + getRoundedDistanceString(lastKnownLocation, locTmp), gp);
	
		                        	// The literal text "null" as category means no icon, so the
		                        	// item keeps the default marker.
		                        	categoryId = tmp.getString("categoryid");

		                        	if (categoryId.equals("null"))
		                        		icon = null;
		                        	else
		                        		icon = api.recieveMapIcon(categoryId, false);

		                        	if (icon != null) {
		                        		osmItem.setMarker(icon);
		                        		osmLinkedPoisOverlay.setBalloonBottomOffset(icon.getMinimumHeight());
		                        	}

				        			osmLinkedPoisOverlay.addItem(osmItem);
		                         } else {
		                        	 linkedMissingIndexes.add(i);
		                         }
							 }
							
							// The overlay list belongs to the map view, so the finished overlay is
							// added on the UI thread.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									osmMapOverlays.add(osmLinkedPoisOverlay.getIconsOverlay());
									osmMapView.invalidate();								
								}
							});
						}
					} catch (Exception e) {
						Log.v("PopulateOverlayTask", "POIS not found");
						e.printStackTrace();
					}
				}
			};
			
			return r;
		}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// values[0] of an orientation event is the azimuth in degrees; the int cast truncates it.
		int degree = (int) event.values[0];
		String direction;

		if (degree < 23)
			direction = "N";
		else if (degree < 68)
			direction = "NO";
		else if (degree < 112)
			direction = "O";
		else if (degree < 157)
			direction = "SO";
		else if (degree < 202)
			direction = "S";
		else if (degree < 247)
			direction = "SW";
		else if (degree < 292)
			direction = "W";
		else if (degree < 337)
			direction = "NW";
		else
			direction = "N";

		// Direction uses 45-degree sectors with bounds 23, 68, 112, ..., 337, e.g. 100 degrees
		// gives "O", and both ends near 0 and 360 give "N".
		compassDegrees.setText(Integer.toString(degree).concat("°"));
		compassDirection.setText(direction);
		
		// The compass view gets the raw event values and redraws.
		compassView.setSensorValues(event.values);
		compassView.invalidate();
	}

	/**
	 * Builds a degrees/minutes/seconds text, each part as its whole number.
	 * Example: 47.51 gives 47°, minutes floor(0.51*60)=30, and seconds (30.6-30)*60=36, shown as
	 * 47° 30' 36".
	 */
	private String getCoordinateDegreesString(double coordinate) {
		// Works on the absolute value and puts the sign back on the degree part, so -47.51 gives
		// -47° with the same minutes and seconds as 47.51.
		double vorzeichen = (coordinate < 0) ? -1d : 1d;
		
		double degrees = vorzeichen * Math.floor(Math.abs(coordinate));
		String degreesString = Integer.toString((int) degrees).concat("° ");
		double minutesTmp = Math.abs(coordinate - degrees);
		// Keeps only the fractional part, so the minutes stay below 60.
		minutesTmp = minutesTmp - Math.floor(minutesTmp);
		double minutes = Math.floor(minutesTmp * 60);
		degreesString = degreesString.concat(Integer.toString((int) minutes).concat("' "));
		// Seconds come from the fraction of a minute left after the whole minutes.
		double secondsTmp = 60 * minutesTmp - minutes;
		double seconds = secondsTmp * 60;
		degreesString = degreesString.concat(Integer.toString((int) seconds).concat("\""));

		return degreesString;
	}

	private void setLocationDegreesInTextView() {
		// With no fix the label keeps its previous text.
		if (lastKnownLocation != null) {
			// Setting DegreesInTextView
			double latitude = lastKnownLocation.getLatitude();
			double longitude = lastKnownLocation.getLongitude();

			// Latitude and longitude use fixed hemisphere letters whatever the coordinate's sign.
			String locationString = getCoordinateDegreesString(latitude) + " N, " + getCoordinateDegreesString(longitude) + " O";
			if (lastKnownLocation.hasAltitude()) {
				// Altitude, when present, is appended rounded to whole units in brackets.
				long altitude = Math.round(lastKnownLocation.getAltitude());
				locationString = locationString.concat(" (" + Long.toString(altitude) + ")");
			}

			locationDegrees.setText(locationString);
		}	
	}

	public void calculateAndsetMapScale() {
		// Measures the ground distance across the top edge of the map, from its left to its right
		// corner.
		Point p1 = new Point(osmMapView.getWidth(), 0);
		Point p2 = new Point(0, 0);
		
		GeoPoint geoP1 = (GeoPoint) osmMapView.getProjection().fromPixels(p1.x, p1.y);
		GeoPoint geoP2 = (GeoPoint) osmMapView.getProjection().fromPixels(p2.x, p2.y);
    			
		double lat1 = (double) geoP1.getLatitudeE6() / (double) 1E6; 
		double lon1 = (double) geoP1.getLongitudeE6() / (double) 1E6; 
		double lat2 = (double) geoP2.getLatitudeE6() / (double) 1E6; 
		double lon2 = (double) geoP2.getLongitudeE6() / (double) 1E6; 
		
    	Location l1 = new Location("Distance");
    	l1.setLatitude(lat1);
    	l1.setLongitude(lon1);
    	Location l2 = new Location("Distance");
    	l2.setLatitude(lat2);
    	l2.setLongitude(lon2);
    	
    	// Metres between the two top corners.
    	float distanceGeoPoints = l1.distanceTo(l2);
    	int distancePixels = p1.x - p2.x;    	
    	// Ratio of the scale image width to the map width, e.g. 100 px over 480 px is about 0.208.
    	double percent = (double) mapScaleImage.getWidth() / (double) distancePixels;
    	// Metres covered by the scale image, e.g. 2400 m across 480 px with a 100 px image gives
    	// 500 m.
    	long distance = Math.round(distanceGeoPoints * percent);
    	
    	// Above 10000 m the text is whole kilometres by integer division, e.g. 12500 m shows as 12
    	// km; otherwise metres.
    	String scale;
    			
    	if (distance > 10000)
    		scale = Long.toString(distance / 1000).concat(" km");
    	else 
    		scale = Long.toString(distance).concat(" m");
		
		mapScale.setText(scale);
	}
}
