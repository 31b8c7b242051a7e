/*
 * Checks the details screen under Robolectric. Each test reaches DetailsTabActivity either through
 * a row of a category list or through an Intent built by hand with an objectId, and waits until
 * the activity holds its object data. It then reads back what the screen produced: HTML in
 * shadowed WebViews, tab visibility, files in the app's files directory, map overlays, button
 * labels and dialogs. Tabs are addressed by index: 2 is the elevation profile, 3 the map, and 4 is
 * clicked before the Merkzettel button is looked up.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.maputils.OSMPathOverlay;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.RuntimeEnvironment;

public class DetailsTest extends AppTest {

	/** Opens the details of the list's row with this title, as a click on it does. */
	private DetailsTabActivity openFromList(boolean touren, int position, String category, String title) throws Exception {
		DetailListTabActivity list = open(category(touren, 0, position, category), 2);
		// The row is found by its title, not by the position argument, so a change in the list's
		// order does not send the click to another object; indexOf gives -1 if the title is not
		// listed.
		list(list).performItemClick(null, titles(list(list)).indexOf(title), 0);
		// Under Robolectric a click only records the Intent it starts, so the test takes that
		// Intent and launches the details activity from it itself.
		final DetailsTabActivity details = launch(DetailsTabActivity.class, nextStarted());
		// The details arrive asynchronously and getCurrentObjectData stays null until then, so any
		// assertion made earlier would see an empty screen.
		waitFor("the details", () -> details.getCurrentObjectData() != null);
		return details;
	}

	/**
	 * Robolectric keeps the last loadDataWithBaseURL call of a WebView, and its data is the HTML
	 * the activity generated, which the tests search for text.
	 */
	private static String shown(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void poiDetailsComeFromTheWebAndAreStored() throws Exception {
		// touren is false, so this is the POI category list, and the row at index 1 of the
		// category level is opened.
		DetailsTabActivity details = openFromList(false, 1, "Aussichtspunkte", "Aussichtspunkt Schönkahler");
		String html = shown((WebView) details.findViewById(R.id.detailsWebView));
		// The whole page is the failure message, so a mismatch shows what was rendered.
		assertTrue(html, html.contains("Aussichtspunkt Schönkahler") && html.contains("Blick über die Seen")
				&& html.contains("<b>Telefon:</b> +49 8366 2070"));
		// The loaded details are stored under the files directory as details- plus the object id,
		// here 1003.
		assertTrue(new File(details.getFilesDir(), "details-1003").exists());
		// A POI has no elevation profile, so tab 2 is hidden; the tour test below expects the same
		// tab to be visible.
		assertEquals(View.GONE, details.getTabhostDetails().getTabWidget().getChildTabViewAt(2).getVisibility());
	}

	@Test
	public void tourDetailsShowFactsImagesAndTheElevationProfile() throws Exception {
		// The data file for the tour's second image is removed, so that image cannot be fetched
		// and keeps its placeholder, as the checks below expect.
		new File(data, "img/7001.png").delete();
		final DetailsTabActivity details = openFromList(true, 0, "Wanderung", "Rund um den Grüntensee");
		String html = shown((WebView) details.findViewById(R.id.detailsWebView));
		assertTrue(html, html.contains("<b>Länge:</b> 14.2 km") && html.contains("<b>Dauer:</b> 4:10 h")
				&& html.contains("<b>Schwierigkeit:</b> leicht"));
		TabHost tabs = details.getTabhostDetails();
		assertEquals(View.VISIBLE, tabs.getTabWidget().getChildTabViewAt(2).getVisibility());
		// The profile page is built as markup with a polyline and height labels; 1060 m and 880 m
		// are the labels this tour must show.
		String profile = shown((WebView) details.findViewById(R.id.elevationProfileWebView));
		assertTrue(profile, profile.contains("<polyline") && profile.contains(">1060 m<") && profile.contains(">880 m<"));

		final ViewFlipper images = (ViewFlipper) details.findViewById(R.id.imageFlipper);
		// The tour has two images, and the flipper holds one child for each.
		assertEquals(2, images.getChildCount());
		// The second image is the one whose load fails, so waiting for its progress bar to
		// disappear makes sure both loads have ended.
		waitFor("the images", () -> images.getChildAt(1).findViewById(R.id.progressBarImageFlipper).getVisibility() == View.GONE);
		// the first from the web, the second can't be had and keeps its placeholder
		assertEquals(-1, shadowOf(((ImageView) images.getChildAt(0).findViewById(R.id.imageViewImageFlipper)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.poidefault, shadowOf(((ImageView) images.getChildAt(1).findViewById(R.id.imageViewImageFlipper)).getDrawable()).getCreatedFromResId());
		// A click on the flipper advances it from child 0 to child 1.
		images.performClick();
		assertEquals(1, images.getDisplayedChild());
		// loaded once, then from the cache
		assertNotNull(api().getCachedDrawable("6001", true));
	}

	@Test
	public void mehrButtonAddsToAndRemovesFromTheMerkzettel() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsTabActivity.class);
		intent.putExtra("objectId", "1005");
		intent.putExtra("headerText", "Berggasthof Sonnenhang");
		// Opening by Intent skips the list, and headerText supplies the title that a list row
		// would otherwise give.
		final DetailsTabActivity details = launch(DetailsTabActivity.class, intent);
		waitFor("the details", () -> details.getCurrentObjectData() != null);
		details.getTabhostDetails().getTabWidget().getChildTabViewAt(4).performClick();
		Button more = (Button) details.findViewById(R.id.detailsMore);
		// The label shows the state: the add text while the object is not on the Merkzettel, the
		// remove text once it is.
		assertEquals("Zum Merkzettel hinzufügen", more.getText().toString());

		more.performClick();
		assertEquals("Vom Merkzettel entfernen", more.getText().toString());
		Intent merkzettel = new Intent(RuntimeEnvironment.getApplication(), DetailListTabActivity.class);
		// The Merkzettel screen is the list activity with CASE set to DETAILLIST_MERKZETTEL, and
		// it must list exactly the one object just added.
		merkzettel.putExtra("CASE", DetailListTabActivity.PopulateListTask.DETAILLIST_MERKZETTEL);
		merkzettel.putExtra("onMerkzettel", true);
		assertEquals(Arrays.asList("Berggasthof Sonnenhang"), titles(list(open(merkzettel, 1))));

		more.performClick();
		assertEquals("Zum Merkzettel hinzufügen", more.getText().toString());
		// A second click reverts both the label and the stored merkzettel array, which ends up
		// with length 0.
		assertEquals(0, api().recieveMerkzettelJSONArray("merkzettel").length());
	}

	@Test
	public void tourMapTabDrawsThePathWithItsLinkedPois() throws Exception {
		DetailsTabActivity details = openFromList(true, 0, "Wanderung", "Rund um den Grüntensee");
		details.getTabhostDetails().getTabWidget().getChildTabViewAt(3).performClick();
		// The map tab's content is a MapsGroup that the local activity manager holds under the id
		// karteDetails.
		final OpenStreetMap map = ((MapsGroup) details.getLocalActivityManager().getActivity("karteDetails")).getOpenStreetMapActivity();
		final MyOSMMapView mapView = (MyOSMMapView) map.findViewById(R.id.mapviewOSM);
		// start icon, path, then the linked POIs (1003 and 1005; 1002 is not suggested)
		waitFor("the linked POIs", () -> mapView.getOverlays().size() == 3);
		// The overlays are ordered as start icon, path and POIs, so the path is at index 1.
		OSMPathOverlay path = (OSMPathOverlay) mapView.getOverlays().get(1);
		// Latitudes are in E6, so 47618000 is 47.618°, and the tolerance of 1 allows one millionth
		// of a degree.
		assertEquals(47618000, path.getMinLatitude(), 1);
		assertEquals(47642000, path.getMaxLatitude(), 1);
		// Two items are expected, one for each suggested POI, 1003 and 1005.
		assertEquals(2, ((ItemizedIconOverlay<?>) mapView.getOverlays().get(2)).size());
		int centre = mapView.getMapCenter().getLatitudeE6();
		// The centre must lie strictly inside the path's latitude range, so a map left at its
		// default position would fail.
		assertTrue("map centred on the path: " + centre, centre > path.getMinLatitude() && centre < path.getMaxLatitude());
		assertEquals(1, ((ItemizedIconOverlay<?>) mapView.getOverlays().get(0)).size());

		// Away and back (Home, or a balloon's details and Back): the rebuilt map shows the tour again.
		leaveAndReturn(details);
		MyOSMMapView again = (MyOSMMapView) ((MapsGroup) details.getLocalActivityManager().getActivity("karteDetails"))
				.getOpenStreetMapActivity().findViewById(R.id.mapviewOSM);
		// A different view instance proves the map was rebuilt, so the wait below checks that the
		// tour is drawn anew rather than merely kept.
		assertTrue(again != mapView);
		waitFor("the path on the new map", () -> again.getOverlays().size() == 3 && again.getOverlays().get(1) instanceof OSMPathOverlay);
	}

	@Test
	public void unknownObjectShowsTheConnectionError() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsTabActivity.class);
		// 9999 stands for an object the test data does not have.
		intent.putExtra("objectId", "9999");
		final DetailsTabActivity details = launch(DetailsTabActivity.class, intent);
		// The error dialog appears only after the failed load, so the test waits for it instead of
		// checking right after launch.
		waitFor("the error", () -> dialog() != null);
		assertEquals("Verbindungsfehler", shadowOf(dialog()).getTitle().toString());
		// After the failure the button keeps its initial add label.
		assertEquals("Zum Merkzettel hinzufügen", ((Button) details.findViewById(R.id.detailsMore)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the error closes the details screen.
		assertTrue(details.isFinishing());
	}
}
