/*
 * Checks MainActivity from the splash to the main list. The tests cover the entries added by the
 * top-tips update, the GPS prompt and the switch to the network provider, the Mehr menu with its
 * Impressum, the web pages held in ViewFlipper01 and the screens that list entries start. start()
 * waits until the list view exists, because the splash is shown first and the list is null until
 * it ends. Positions are fed through the shadow LocationManager and read back from the static
 * MainActivity.currentLocation.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

	private MainActivity start() throws Exception {
		final MainActivity activity = launch(MainActivity.class);
		// findViewById gives null for hauptliste while the splash is up, so its presence marks the
		// end of the splash.
		waitFor("the splash to end", () -> activity.findViewById(R.id.hauptliste) != null);
		return activity;
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.hauptliste);
	}

	@Test
	public void startShowsTheMainListAfterTheSplashWithStoredTopTipps() throws Exception {
		// Without the server's top tips the update adds nothing; the stored list puts the entry in.
		new File(data, "toptipps.json").delete();
		// openFileOutput creates oids-toptipps in the app's files directory, and closing it at
		// once leaves it empty.
		RuntimeEnvironment.getApplication().openFileOutput("oids-toptipps", Context.MODE_PRIVATE).close();
		final MainActivity activity = launch(MainActivity.class);
		// Running the tasks posted to the main looper still leaves the list missing, which shows
		// that the splash is not over after the first round of work.
		shadowOf(activity.getMainLooper()).idle();
		assertNull("the splash comes first", list(activity));
		waitFor("the splash to end", () -> list(activity) != null);
		// Five fixed entries come first, with Top Tipps at index 2, then the two shortcut objects,
		// then the two web-page entries.
		assertEquals(Arrays.asList("Kategorien", "Touren", "Top Tipps", "Merkzettel", "Karte", "Strandbad Rottachsee",
				"Rund um den Grüntensee", "Gemeinde im Netz", "Anreise"), titles(list(activity)));
		// two web pages behind the list
		assertEquals(3, ((ViewFlipper) activity.findViewById(R.id.ViewFlipper01)).getChildCount());
	}

	@Test
	public void splashTakesTheMenuAndBackWithoutStartingTheApp() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS on, no GPS dialog is expected, so the only dialog the menu could open would be
		// the Mehr dialog.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity activity = launch(MainActivity.class);
		// Menu.FIRST is the item that opens the Mehr dialog once the list is up, as the Impressum
		// test uses it.
		selectMenuItem(activity, android.view.Menu.FIRST);
		assertNull("no Mehr dialog on the splash", dialog());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Real time passes and the looper is idled, so any delayed start would have run; the list
		// must still be absent and no location listener may remain.
		Thread.sleep(2000);
		shadowOf(activity.getMainLooper()).idle();
		assertNull(list(activity));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void updateStoresTreesAndTopTippsAndAddsTheEntry() throws Exception {
		final MainActivity activity = start();
		// The update adds Top Tipps after the list first appears, so the test waits for it and
		// then checks its index.
		waitFor("Top Tipps", () -> titles(list(activity)).contains("Top Tipps"));
		assertEquals("Top Tipps", titles(list(activity)).get(2));
		File files = activity.getFilesDir();
		assertTrue(new File(files, "tourtree").exists());
		assertTrue(new File(files, "poitree").exists());
		org.json.JSONArray topTipps = api().recieveTopTippsJSONArray("oids-toptipps");
		// The server's top tips are stored as two entries, the first being Aussichtspunkt
		// Schönkahler.
		assertEquals(2, topTipps.length());
		assertEquals("Aussichtspunkt Schönkahler", topTipps.getJSONObject(0).getString("title"));
		// the stored tree carries the server's icon addresses
		assertTrue(api().getIconUrl("101", false).endsWith("/icons/101.png"));
	}

	@Test
	public void gpsOffAsksAndDecliningFallsBackToTheNetwork() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start();
		// With GPS off the activity asks first, and it registers no location listener until the
		// dialog is answered.
		assertNotNull("GPS dialog", dialog());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		// Declining is the negative button, and idling afterwards lets the network listener be
		// registered before a fix is sent.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();

		assertPositionArrives(locations, LocationManager.NETWORK_PROVIDER, 47.65, 10.42);
	}

	@Test
	public void gpsSwitchedOnInTheSettingsDeliversPositions() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button starts the system location settings, which Robolectric records as
		// the next started Intent.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		// GPS is switched on without the activity being resumed, and a GPS fix must still reach
		// currentLocation.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertPositionArrives(locations, LocationManager.GPS_PROVIDER, 47.66, 10.41);
	}

	// A position from the given provider reaches the app's listener.
	private static void assertPositionArrives(LocationManager locations, String provider, double latitude, double longitude) {
		Location here = new Location(provider);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// simulateLocation hands the fix to the registered listeners, and idling the looper runs
		// whatever they post, so currentLocation is updated before the check.
		shadowOf(locations).simulateLocation(here);
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
		// Only the latitude is compared, with a tolerance of 1e-9 degrees.
		assertEquals(latitude, MainActivity.currentLocation.getLatitude(), 1e-9);
	}

	@Test
	public void impressumThroughTheMehrMenuOverAWebPageAndBack() throws Exception {
		MainActivity activity = start();
		ListView list = list(activity);
		list.performItemClick(null, titles(list).indexOf("Gemeinde im Netz"), 0);
		// Gemeinde im Netz is shown as child 1 of the flipper, and this is the WebView that is
		// checked to be hidden behind the Impressum.
		WebView page = (WebView) ((ViewFlipper) activity.findViewById(R.id.ViewFlipper01)).getChildAt(1).findViewById(R.id.webView);
		WebView impressum = (WebView) activity.findViewById(R.id.impressum);
		selectMenuItem(activity, android.view.Menu.FIRST);
		// Item 0 of the Mehr dialog is the Impressum, which loads a local asset page.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("file:///android_asset/impressum.html", shadowOf(impressum).getLastLoadedUrl());
		assertTrue("Impressum over the page", impressum.isShown() && !page.isShown());

		// Back removes one layer at a time: Impressum, then the page, then the list's own back,
		// which is the only one that finishes the activity.
		activity.onBackPressed();
		assertTrue("back on the page", page.isShown() && !impressum.isShown());
		activity.onBackPressed();
		assertTrue(list.isShown());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webPagesFlipInAndLoadTheirAddressOnce() throws Exception {
		MainActivity activity = start();
		ListView list = list(activity);
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.ViewFlipper01);

		list.performItemClick(null, titles(list).indexOf("Anreise"), 0);
		// Anreise is flipper child 2 and loads a local asset; Gemeinde im Netz is child 1 and
		// loads the municipality's website.
		assertEquals(2, flipper.getDisplayedChild());
		WebView page = (WebView) flipper.getChildAt(2).findViewById(R.id.webView);
		assertEquals("file:///android_asset/anreise.html", shadowOf(page).getLastLoadedUrl());
		// a link followed on the page stays when the page is opened again
		page.loadUrl("http://www.oy-mittelberg.de/anfahrt");
		activity.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		list.performItemClick(null, titles(list).indexOf("Anreise"), 0);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("loaded once", "http://www.oy-mittelberg.de/anfahrt", shadowOf(page).getLastLoadedUrl());
		activity.onBackPressed();

		list.performItemClick(null, titles(list).indexOf("Gemeinde im Netz"), 0);
		assertEquals(1, flipper.getDisplayedChild());
		WebView web = (WebView) flipper.getChildAt(1).findViewById(R.id.webView);
		assertEquals("http://www.oy-mittelberg.de", shadowOf(web).getLastLoadedUrl());
		activity.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		MainActivity activity = start();
		ListView list = list(activity);
		list.performItemClick(null, titles(list).indexOf("Touren"), 0);
		android.content.Intent tours = nextStarted();
		// Touren starts SubMenuListActivity with the touren extra set to true.
		assertEquals(SubMenuListActivity.class.getName(), tours.getComponent().getClassName());
		assertTrue(tours.getBooleanExtra("touren", false));

		// A tour shortcut goes straight to the details with objectId 2001 and touren true; the POI
		// shortcut below carries 1001.
		list.performItemClick(null, titles(list).indexOf("Rund um den Grüntensee"), 0);
		android.content.Intent shortcut = nextStarted();
		assertEquals(DetailsTabActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals("2001", shortcut.getStringExtra("objectId"));
		assertTrue(shortcut.getBooleanExtra("touren", false));

		list.performItemClick(null, titles(list).indexOf("Strandbad Rottachsee"), 0);
		assertEquals("1001", nextStarted().getStringExtra("objectId"));

		list.performItemClick(null, titles(list).indexOf("Karte"), 0);
		// Karte starts the MapsGroup map screen.
		assertEquals(MapsGroup.class.getName(), nextStarted().getComponent().getClassName());
	}
}
