/*
 * Checks the map screens. The first test uses the OSM map tab of a category list, with its
 * markers, a tap that opens a balloon, the balloon's link to the details and fullscreen. The
 * second uses the map-type dialog, which swaps the OSM and Google activities inside MapsGroup
 * while keeping centre and zoom. The third uses position tracking, the compass and the scale text
 * on the Google map. Views are laid out with lay before any projection or drawing so they have a
 * size, and MapsGroup.CURRENT_MAP is static, so the map kind chosen in one place is what the next
 * MapsGroup opens.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.maputils.MyMapView;
import de.mirorix.maputils.MyOSMMapView;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class MapsTest extends AppTest {

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// DOWN and UP share the same down time and come 50 ms apart at the same point, so a view
		// sees a short tap rather than a drag or a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void listMapTabShowsTheObjectsAndABalloonTapOpensTheDetails() throws Exception {
		// A first row whose latitude is missing stays off the map, and the others still come.
		java.nio.file.Files.write(new java.io.File(data, "poi/1009.json").toPath(), new org.json.JSONObject().put("id", "1009")
				.put("title", "Alpsee Badestelle").put("category", new org.json.JSONObject().put("id", "101"))
				.put("geometry", "10.40,").toString().getBytes("UTF-8"));
		// The Baden list has 3 rows, including the broken 1009, but only 2 markers are expected
		// below, so a row without a position is left off the map without stopping the others.
		DetailListTabActivity activity = open(category(false, 0, 0, "Baden"), 3);
		TabHost tabs = activity.getTabhostDetailList();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		// Tab 1 is the map, held under karteListe, and its group's parent must be the list
		// activity itself.
		MapsGroup group = (MapsGroup) activity.getLocalActivityManager().getActivity("karteListe");
		assertTrue(group.getParent() == activity);
		final OpenStreetMap map = group.getOpenStreetMapActivity();
		final MyOSMMapView mapView = (MyOSMMapView) map.findViewById(R.id.mapviewOSM);
		// Overlays can appear before loading ends, so the wait also requires the map's progress
		// bar to be gone.
		waitFor("the objects on the map", () -> !mapView.getOverlays().isEmpty()
				&& map.findViewById(R.id.progressBarMapsOSM).getVisibility() == View.GONE);
		@SuppressWarnings("unchecked")
		ItemizedIconOverlay<OverlayItem> icons = (ItemizedIconOverlay<OverlayItem>) mapView.getOverlays().get(0);
		assertEquals(2, icons.size());

		// The map draws its markers; a tap just above a point (the marker stands on it) opens the
		// balloon.
		lay(activity.getWindow().getDecorView());
		icons.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), mapView, false);
		OverlayItem item = icons.getItem(1);
		// toMapPixels gives the item's pixel in map space, and the value for map pixel 0,0 is
		// subtracted to make the offset relative to the view; 5 px up hits the marker, which is
		// drawn above its point.
		Point at = mapView.getProjection().toMapPixels(item.getPoint(), null);
		Point origin = mapView.getProjection().fromMapPixels(0, 0, null);
		tap(mapView, at.x - origin.x, at.y - origin.y - 5);
		BalloonOverlayView balloon = null;
		// The balloon is added to the map view as a child, so it is found by scanning the
		// children, and the last match is kept.
		for (int i = 0; i < mapView.getChildCount(); i++) {
			if (mapView.getChildAt(i) instanceof BalloonOverlayView) {
				balloon = (BalloonOverlayView) mapView.getChildAt(i);
			}
		}
		assertNotNull("balloon", balloon);
		assertEquals(item.getTitle(), ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());

		tap(balloon.findViewById(R.id.balloon_inner_layout), 1, 1);
		Intent details = nextStarted();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		String expected = null;
		// The details must open the id of the row whose title matches the tapped item; the 3
		// adapter rows are searched for it.
		for (int i = 0; i < 3; i++) {
			org.json.JSONObject object = (org.json.JSONObject) list(activity).getAdapter().getItem(i);
			if (object.getString("title").equals(item.getTitle())) {
				expected = object.getString("id");
			}
		}
		assertEquals(expected, details.getStringExtra("objectId"));

		// Fullscreen hides the list's header and tabs; a second press brings them back.
		map.findViewById(R.id.buttonFullscreenOSM).performClick();
		assertEquals(View.GONE, tabs.getTabWidget().getVisibility());
		assertEquals(View.GONE, ((View) activity.getTabsHeader().getParent()).getVisibility());
		map.findViewById(R.id.buttonFullscreenOSM).performClick();
		assertEquals(View.VISIBLE, tabs.getTabWidget().getVisibility());
	}

	@Test
	public void mapTypeDialogSwitchesMapsKeepingCentreAndZoom() throws Exception {
		MapsGroup group = launch(MapsGroup.class);
		OpenStreetMap osm = group.getOpenStreetMapActivity();
		MyOSMMapView osmView = (MyOSMMapView) osm.findViewById(R.id.mapviewOSM);
		lay(group.getWindow().getDecorView());
		// Zoom and centre are taken after layout, so they are the values the switch must carry
		// over.
		int zoom = osmView.getZoomLevel();
		IGeoPoint centre = osmView.getMapCenter();

		osm.findViewById(R.id.buttonMapOptionsOSM).performClick();
		// Item 0 switches to Google: the OSM activity is removed (null) and the Google zoom is one
		// level higher, so an OSM zoom of 13 gives 14, while the centre stays exact in E6.
		shadowOf(dialog()).clickOnItem(0);
		assertNull(group.getOpenStreetMapActivity());
		GoogleMaps google = group.getGoogleMapsActivity();
		MyMapView googleView = (MyMapView) google.findViewById(R.id.mapview);
		assertEquals(zoom + 1, googleView.getZoomLevel());
		assertEquals(centre.getLatitudeE6(), googleView.getMapCenter().getLatitudeE6());
		assertEquals(centre.getLongitudeE6(), googleView.getMapCenter().getLongitudeE6());
		assertEquals(MapsGroup.MAP_GOOGLE, MapsGroup.CURRENT_MAP);

		google.findViewById(R.id.buttonMapOptions).performClick();
		// Item 1 sets satellite on the same Google view; item 3 goes back to OSM with the winter
		// map.
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(googleView.isSatellite());
		google.findViewById(R.id.buttonMapOptions).performClick();
		shadowOf(dialog()).clickOnItem(3);
		assertNull(group.getGoogleMapsActivity());
		osm = group.getOpenStreetMapActivity();
		osmView = (MyOSMMapView) osm.findViewById(R.id.mapviewOSM);
		lay(group.getWindow().getDecorView());
		assertEquals(zoom, osmView.getZoomLevel());
		// Back on OSM the zoom is the recorded one, while the latitude may drift by up to 500 E6,
		// that is 0.0005°.
		assertEquals(centre.getLatitudeE6(), osmView.getMapCenter().getLatitudeE6(), 500);
		assertTrue(osmView.isWinterMap());

		// The menu's first item starts MainActivity and finishes the map group.
		selectMenuItem(group, android.view.Menu.FIRST);
		Intent home = nextStarted();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(group.isFinishing());
	}

	@Test
	public void mapTracksThePositionShowsTheCompassAndTheScale() throws Exception {
		// CURRENT_MAP is set before launch so that the group opens the Google map.
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_GOOGLE;
		MapsGroup group = launch(MapsGroup.class);
		GoogleMaps map = group.getGoogleMapsActivity();
		MyMapView mapView = (MyMapView) map.findViewById(R.id.mapview);

		map.findViewById(R.id.buttonMapPosition).performClick();
		// Tracking is recorded as an extra on the map activity's Intent, and the second click
		// below removes it.
		assertTrue(map.getIntent().getBooleanExtra("tracking", false));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.6);
		here.setLongitude(10.5);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(here);
		shadowOf(map.getMainLooper()).idle();
		// 47.6° in E6 is 47600000, so the map recentres on each fix while tracking.
		assertEquals(47600000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(47.6, MainActivity.currentLocation.getLatitude(), 1e-9);
		// 0.6° is 36', so the text starts with 47° 36'.
		assertTrue(((TextView) map.findViewById(R.id.locationDegrees)).getText().toString().startsWith("47° 36' "));
		here.setLatitude(47.5512);
		here.setLongitude(10.152);
		shadowOf(locations).simulateLocation(here);
		shadowOf(map.getMainLooper()).idle();
		// Minutes and seconds are truncated: 0.5512° × 60 = 33.072', giving 33', and 0.072' × 60 =
		// 4.32", giving 4"; for the longitude, 0.152 × 60 = 9.12', giving 9', and 0.12' × 60 =
		// 7.2", giving 7"; east is marked O.
		assertEquals("47° 33' 4\" N, 10° 9' 7\" O", ((TextView) map.findViewById(R.id.locationDegrees)).getText().toString());
		map.findViewById(R.id.buttonMapPosition).performClick();
		assertTrue(!map.getIntent().hasExtra("tracking"));

		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor must exist before the compass button is pressed.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		map.findViewById(R.id.buttonCompass).performClick();
		assertEquals(View.VISIBLE, map.findViewById(R.id.compassLayer).getVisibility());
		// An azimuth of 95° is shown as 95° with the direction O, the sector that contains east at
		// 90°.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 95f, 0f, 0f }).build());
		assertEquals("95°", ((TextView) map.findViewById(R.id.compassDegrees)).getText().toString());
		assertEquals("O", ((TextView) map.findViewById(R.id.compassDirection)).getText().toString());

		// Drawing the map sets the scale text, in metres up to 10 km, then in whole kilometres;
		// a new zoom gives a new text.
		lay(group.getWindow().getDecorView());
		TextView scale = (TextView) map.findViewById(R.id.mapScale);
		mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		String near = scale.getText().toString();
		assertTrue(near, near.matches("\\d+ m") && Integer.parseInt(near.split(" ")[0]) <= 10000);
		// Each zoom level out doubles the ground distance per pixel, so 8 levels multiply it by
		// 2^8 = 256, which pushes the scale past 10 km into whole kilometres.
		mapView.getController().setZoom(mapView.getZoomLevel() - 8);
		mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertTrue(scale.getText().toString(), scale.getText().toString().matches("\\d+ km"));
	}
}
