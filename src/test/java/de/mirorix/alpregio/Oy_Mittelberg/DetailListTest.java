/*
 * Drives the list activities end to end through AppTest's helpers: the submenu path to a category,
 * loading and merging a category from the server, the connection error, the sort tabs, search, the
 * Merkzettel by long press and in edit mode, and the Top Tipps list. Each test steers the app by
 * editing the served files or the app's own files before or between launches, then checks the
 * shown rows, dialogs, started intents and stored JSON.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DetailListTest extends AppTest {

	@Test
	public void submenusLeadFromTheTreeToACategoryList() throws Exception {
		// A first top category without subcategories is not listed and shifts no later row.
		JSONObject tree = new JSONObject(read(new File(data, "poitree.json")));
		// The edited tree holds three top entries: the empty Aktuelles first, then the original
		// first two categories.
		tree.put("category", new JSONArray().put(new JSONObject().put("id", "90").put("name", "Aktuelles").put("category", new JSONArray()))
				.put(tree.getJSONArray("category").get(0)).put(tree.getJSONArray("category").get(1)));
		// Only the app's stored poitree gets the extra category; the served poitree.json stays as
		// it was.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "poitree").toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
		Intent top = new Intent(RuntimeEnvironment.getApplication(), SubMenuListActivity.class);
		top.putExtra("headerText", "Kategorien");
		top.putExtra("CASE", SubMenuListActivity.PopulateListTask.SUBMENULIST);
		final SubMenuListActivity level1 = launch(SubMenuListActivity.class, top);
		// Two rows, not three, because Aktuelles has no subcategories.
		waitFor("top categories", () -> level1.getListView().getCount() == 2);
		assertEquals(Arrays.asList("Freizeit", "Gastronomie"), titles(level1.getListView()));

		// Row 1 is Gastronomie, which is index 2 in the tree because the hidden Aktuelles still
		// takes index 0.
		level1.getListView().performItemClick(null, 1, 0);
		Intent sub = nextStarted();
		assertEquals(SubMenuListActivity.PopulateListTask.SUBSUBMENULIST, sub.getIntExtra("CASE", 0));
		final SubMenuListActivity level2 = launch(SubMenuListActivity.class, sub);
		waitFor("subcategories", () -> level2.getListView().getCount() == 1);
		assertEquals(Arrays.asList("Berggasthöfe"), titles(level2.getListView()));
		assertEquals("Gastronomie", ((TextView) level2.findViewById(R.id.submenulistHeader)).getText().toString());

		level2.getListView().performItemClick(null, 0, 0);
		Intent list = nextStarted();
		assertEquals(DetailListTabActivity.class.getName(), list.getComponent().getClassName());
		// {0, 2} means position 0 within parent 2, in the same order that category() writes.
		assertTrue(Arrays.equals(new int[] { 0, 2 }, list.getIntArrayExtra("positions")));
		assertFalse(list.getBooleanExtra("touren", true));
	}

	@Test
	public void categoryLoadsFromTheWebInBlocksIsStoredAndLaterMergesChanges() throws Exception {
		// 21 more lookouts, so the ids need two requests of at most 20
		for (int i = 0; i < 21; i++) {
			String id = String.valueOf(3000 + i);
			JSONObject poi = new JSONObject().put("id", id).put("title", "Aussicht " + id)
					.put("category", new JSONObject().put("id", "102")).put("geometry", "10.4" + i + ",47.6" + i);
			Files.write(new File(data, "poi/" + id + ".json").toPath(), poi.toString().getBytes(StandardCharsets.UTF_8));
		}
		DetailListTabActivity activity = open(category(false, 0, 1, "Aussichtspunkte"), 23);
		JSONArray stored = new JSONArray(read(new File(activity.getFilesDir(), "oids-102")));
		assertEquals(23, stored.length());
		// The stored list is sorted by title, so Aussicht 3000 comes first.
		assertEquals("Aussicht 3000", stored.getJSONObject(0).getString("title"));
		// the shown list is sorted too, on the Alphabet tab
		assertEquals(0, activity.getTabhostDetailList().getCurrentTab());
		assertEquals("Aussicht 3000", titles(list(activity)).get(0));
		// The last shown row matches the last stored one, so the shown order follows the stored
		// order at both ends.
		assertEquals(stored.getJSONObject(22).getString("title"), titles(list(activity)).get(22));
		assertTrue(new File(activity.getFilesDir(), "lastmodified-102").exists());

		// A change on the server after the stamp reaches the stored list at the next open.
		File chapel = new File(data, "poi/1004.json");
		JSONObject changed = new JSONObject(read(chapel)).put("title", "Kapelle Maria Rain (renoviert)");
		Files.write(chapel.toPath(), changed.toString().getBytes(StandardCharsets.UTF_8));
		// The modification time is set a minute ahead, so it is surely later than the stamp
		// written at the first open.
		chapel.setLastModified(System.currentTimeMillis() + 60000);
		final File oids = new File(activity.getFilesDir(), "oids-102");
		// The reopened list shows its 23 stored rows right away; the merge comes afterwards, so
		// the file is polled below.
		DetailListTabActivity again = open(category(false, 0, 1, "Aussichtspunkte"), 23);
		assertEquals(0, ((TabHost) again.findViewById(android.R.id.tabhost)).getCurrentTab());
		waitFor("the merged change", () -> read(oids).contains("(renoviert)"));
		// The changed object replaced its old entry instead of being added, so the count stays at
		// 23.
		assertEquals(23, new JSONArray(read(oids)).length());

		// Without a stored stamp the next open merges all the category's objects.
		new File(activity.getFilesDir(), "lastmodified-102").delete();
		File lookout = new File(data, "poi/3007.json");
		Files.write(lookout.toPath(), new JSONObject(read(lookout)).put("title", "Aussicht Hochgrat").toString().getBytes(StandardCharsets.UTF_8));
		open(category(false, 0, 1, "Aussichtspunkte"), 23);
		waitFor("the merge without stamp", () -> read(oids).contains("Hochgrat"));
		assertEquals(23, new JSONArray(read(oids)).length());
	}

	@Test
	public void unreachableCategoryShowsTheConnectionError() throws Exception {
		// With these two served objects deleted, the Baden category can't be loaded.
		new File(data, "poi/1001.json").delete();
		new File(data, "poi/1002.json").delete();
		final DetailListTabActivity activity = launch(DetailListTabActivity.class, category(false, 0, 0, "Baden"));
		waitFor("the error", () -> dialog() != null);
		assertEquals("Verbindungsfehler", shadowTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		// OK in the error dialog finishes the activity.
		assertTrue(activity.isFinishing());
	}

	private static String shadowTitle() {
		return org.robolectric.Shadows.shadowOf(dialog()).getTitle().toString();
	}

	@Test
	public void sortTabsOrderByAlphabetDistanceAndDuration() throws Exception {
		Location nearRottachsee = new Location("test");
		nearRottachsee.setLatitude(47.66);
		nearRottachsee.setLongitude(10.38);
		// A location near Rottachsee makes Strandbad Rottachsee the nearer row on the distance
		// tab.
		MainActivity.currentLocation = nearRottachsee;
		DetailListTabActivity pois = open(category(false, 0, 0, "Baden"), 2);
		TabHost tabs = pois.getTabhostDetailList();
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		assertEquals(Arrays.asList("Badeplatz Grüntensee", "Strandbad Rottachsee"), titles(list(pois)));
		// The duration tab, index 3, is hidden for POIs and shown for tours.
		assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(3).getVisibility());
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals(Arrays.asList("Strandbad Rottachsee", "Badeplatz Grüntensee"), titles(list(pois)));

		DetailListTabActivity tours = open(category(true, 0, 0, "Wanderung"), 2);
		TabHost tourTabs = tours.getTabhostDetailList();
		tourTabs.getTabWidget().getChildTabViewAt(0).performClick();
		assertEquals(View.VISIBLE, tourTabs.getTabWidget().getChildTabViewAt(3).getVisibility());
		assertEquals(Arrays.asList("Rund um den Grüntensee", "Über den Rottachberg"), titles(list(tours)));
		tourTabs.getTabWidget().getChildTabViewAt(3).performClick();
		assertEquals(Arrays.asList("Über den Rottachberg", "Rund um den Grüntensee"), titles(list(tours)));
		// The row text starts with length, duration and difficulty, followed by the distance line.
		assertTrue(((TextView) list(tours).getAdapter().getView(0, null, list(tours)).findViewById(R.id.TextView02))
				.getText().toString().startsWith("9.8 km | 3:25 h | mittel\nEntfernung: "));
	}

	@Test
	public void searchMapsResultsOntoTheListAndCloses() throws Exception {
		// The activity is built directly so the controller is kept for delivering search intents
		// through newIntent.
		ActivityController<DetailListTabActivity> controller = Robolectric.buildActivity(DetailListTabActivity.class, category(false, 0, 0, "Baden")).setup();
		final DetailListTabActivity activity = controller.get();
		waitFor("the list", () -> list(activity).getAdapter().getCount() == 2);
		final TextView header = activity.getTabsHeader();
		assertEquals("Badeplatz Grüntensee", titles(list(activity)).get(0));

		// A search arrives as the system delivers it, through a new ACTION_SEARCH intent.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Badeplatz Grüntensee"));
		waitFor("the result", () -> header.getText().toString().startsWith("Suche"));
		assertEquals(Arrays.asList("Badeplatz Grüntensee"), titles(list(activity)));

		// A search without hits leaves the shown results, and a tap opens the shown row.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bergwerk"));
		waitFor("the answer", () -> dialog() != null);
		assertEquals("Kein Ergebnis", shadowTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Badeplatz Grüntensee"), titles(list(activity)));
		list(activity).performItemClick(null, 0, 0);
		assertEquals("1002", nextStarted().getStringExtra("objectId"));

		// The padded lower-case query still finds Strandbad Rottachsee, whose title doesn't
		// contain it, and the header shows it trimmed in German quotes.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " sandstrand "));
		waitFor("the second result", () -> header.getText().toString().contains("sandstrand"));
		assertEquals("Suche nach \u201Esandstrand\u201D", header.getText().toString());
		assertEquals(Arrays.asList("Strandbad Rottachsee"), titles(list(activity)));
		View close = activity.findViewById(R.id.searchCloseButton);
		assertEquals(View.VISIBLE, close.getVisibility());

		((android.widget.LinearLayout) close).getChildAt(0).performClick();
		assertEquals(View.GONE, close.getVisibility());
		assertEquals("Baden", header.getText().toString());
		assertEquals(2, list(activity).getAdapter().getCount());
	}

	@Test
	public void longPressAddsToAndRemovesFromTheMerkzettel() throws Exception {
		DetailListTabActivity activity = open(category(false, 0, 0, "Baden"), 2);
		ListView list = list(activity);
		// A long press on row 1 asks about adding it, and OK stores it on the Merkzettel.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		JSONArray merkzettel = api().recieveMerkzettelJSONArray("merkzettel");
		assertEquals(((JSONObject) list.getAdapter().getItem(1)).getString("id"), merkzettel.getJSONObject(0).getString("id"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals("Wollen Sie das Objekt vom Merkzettel entfernen?", org.robolectric.Shadows.shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, api().recieveMerkzettelJSONArray("merkzettel").length());
		// Removing the object from the Merkzettel leaves the category list at its two rows.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void merkzettelEditModeDeletesRowsUntilEmpty() throws Exception {
		DetailListTabActivity pois = open(category(false, 0, 0, "Baden"), 2);
		// Both Baden objects are put on the Merkzettel through the API before the Merkzettel list
		// opens.
		api().addToMerkzettel((JSONObject) list(pois).getAdapter().getItem(0));
		api().addToMerkzettel((JSONObject) list(pois).getAdapter().getItem(1));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailListTabActivity.class);
		intent.putExtra("CASE", DetailListTabActivity.PopulateListTask.DETAILLIST_MERKZETTEL);
		intent.putExtra("headerText", "Merkzettel");
		intent.putExtra("onMerkzettel", true);
		DetailListTabActivity merkzettel = open(intent, 2);
		ListView list = list(merkzettel);
		// Laying out the view creates the child rows that getChildAt reads below.
		lay(list.getRootView());
		// Menu.FIRST + 2 turns on edit mode, which shows the Fertig button and each row's delete
		// button.
		selectMenuItem(merkzettel, android.view.Menu.FIRST + 2);
		View fertig = merkzettel.findViewById(R.id.detailListButton);
		assertEquals(View.VISIBLE, fertig.getVisibility());
		View row = list.getChildAt(0);
		View delete = ((android.view.ViewGroup) row.findViewById(R.id.Button01)).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.Button01).getVisibility());
		// Deleting row 0 removes Badeplatz Grüntensee from both the list and the stored
		// Merkzettel.
		delete.performClick();
		assertEquals(Arrays.asList("Strandbad Rottachsee"), titles(list));
		assertEquals(1, api().recieveMerkzettelJSONArray("merkzettel").length());

		((android.view.ViewGroup) fertig).getChildAt(0).performClick();
		assertEquals(View.GONE, fertig.getVisibility());

		// Removing the last row by long press leads to the empty notice, and its OK finishes the
		// activity.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ihr Merkzettel ist leer", shadowTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(merkzettel.isFinishing());
	}

	@Test
	public void topTippsListShowsTheStoredTopTipps() throws Exception {
		// Stores the Top Tipps ids from the server; true means they were saved.
		assertTrue(api().updateAndSaveTopTippsOids());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailListTabActivity.class);
		intent.putExtra("CASE", DetailListTabActivity.PopulateListTask.DETAILLIST_TOPTIPPS);
		intent.putExtra("headerText", "Top Tipps");
		ActivityController<DetailListTabActivity> controller = Robolectric.buildActivity(DetailListTabActivity.class, intent).setup();
		final DetailListTabActivity activity = controller.get();
		waitFor("the list", () -> list(activity).getAdapter().getCount() == 2);
		// The two tips come from different categories, a lookout and a bath, which the search
		// below relies on.
		assertEquals(Arrays.asList("Aussichtspunkt Schönkahler", "Strandbad Rottachsee"), titles(list(activity)));
		// the search covers every category of the list, not just the first row's
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Strandbad"));
		waitFor("the result", () -> activity.getTabsHeader().getText().toString().startsWith("Suche"));
		assertEquals(Arrays.asList("Strandbad Rottachsee"), titles(list(activity)));
		controller.pause().stop().destroy();

		// an empty list finds nothing
		Files.write(new File(activity.getFilesDir(), "oids-toptipps").toPath(), "[]".getBytes(StandardCharsets.UTF_8));
		ActivityController<DetailListTabActivity> empty = Robolectric.buildActivity(DetailListTabActivity.class, intent).setup();
		// The row count is 0 from the start, so the hidden progress bar marks the end of loading.
		waitFor("the empty list", () -> empty.get().findViewById(R.id.progressBarDetailList).getVisibility() == View.GONE);
		empty.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Strandbad"));
		waitFor("the answer", () -> dialog() != null);
		assertEquals("Kein Ergebnis", shadowTitle());
		empty.pause().stop().destroy();
	}

	/**
	 * Reads the file as UTF-8 so titles with umlauts compare correctly.
	 */
	static String read(File f) throws java.io.IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
