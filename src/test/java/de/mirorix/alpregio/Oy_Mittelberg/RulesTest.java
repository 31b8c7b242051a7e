/*
 * Checks, on small JSON objects built by object(), the order that each of the three JSON
 * comparators gives, the fast-scroll sections MyListAdapter builds after each sort, and the
 * Merkzettel kept by OAApi. The first test assigns the static MainActivity.currentLocation and
 * leaves it set afterwards.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import de.mirorix.utils.JSONAlphabetComparator;
import de.mirorix.utils.JSONDistanceComparator;
import de.mirorix.utils.JSONTimeComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules under the lists: sort orders, fast-scroll sections and the Merkzettel. */
public class RulesTest extends AppTest {

	/**
	 * Stores latitude and longitude as strings, as String.valueOf(double) gives them, so 0 becomes
	 * "0.0"; the category and type are the same for every object.
	 */
	private static JSONObject object(String id, String title, double latitude, double longitude, int time) throws JSONException {
		return new JSONObject().put("id", id).put("title", title).put("type", "poi").put("categoryid", "101")
				.put("latitude", String.valueOf(latitude)).put("longitude", String.valueOf(longitude)).put("time", time);
	}

	/**
	 * Sorts a copy, so the shared fixed-size list keeps its input order for the next comparator;
	 * Collections.sort is stable, so ties stay in input order.
	 */
	private static List<String> sorted(List<JSONObject> objects, Comparator<JSONObject> order) {
		List<JSONObject> copy = new ArrayList<JSONObject>(objects);
		Collections.sort(copy, order);
		List<String> titles = new ArrayList<String>();
		for (JSONObject o : copy) {
			titles.add(o.optString("title"));
		}
		return titles;
	}

	@Test
	public void ordersFoldUmlautsCompareNumbersAndPutUnknownValuesLast() throws Exception {
		List<JSONObject> objects = Arrays.asList(object("1", "Zeller Alpe", 47.70, 10.40, 90),
				object("2", "10 Seen Runde", 47.60, 10.40, 0), object("3", "Übersee Blick", 0, 0, 30),
				object("4", "9 Gipfel", 47.66, 10.40, 240), object("5", "\"Alpe\" Kammeregg", 47.50, 10.40, 45),
				object("6", "Ufer", 47.64, 10.40, 60));
		// Numbers compare by value, so 9 comes before 10; the quotes around Alpe are skipped; Ü
		// sorts together with U.
		assertEquals(Arrays.asList("9 Gipfel", "10 Seen Runde", "\"Alpe\" Kammeregg", "Übersee Blick", "Ufer", "Zeller Alpe"),
				sorted(objects, new JSONAlphabetComparator()));

		Location here = new Location("test");
		here.setLatitude(47.645);
		here.setLongitude(10.40);
		// The expected order below goes by distance from this point: Ufer is 0.005 degrees of
		// latitude away, 9 Gipfel 0.015, 10 Seen Runde 0.045, Zeller Alpe 0.055 and Kammeregg
		// 0.145.
		MainActivity.currentLocation = here;
		// an object without latitude has no position either
		List<JSONObject> withUnplaced = new ArrayList<JSONObject>(objects);
		// Put first, so the stable sort keeps Irgendwo ahead of Übersee Blick (0, 0) when both
		// sort last.
		withUnplaced.add(0, object("7", "Irgendwo", 0, 10.40, 0));
		withUnplaced.get(0).remove("latitude");
		assertEquals(Arrays.asList("Ufer", "9 Gipfel", "10 Seen Runde", "Zeller Alpe", "\"Alpe\" Kammeregg", "Irgendwo", "Übersee Blick"),
				sorted(withUnplaced, new JSONDistanceComparator()));

		// Times run 30, 45, 60, 90, 240, and the time 0 of 10 Seen Runde counts as unknown and
		// sorts last.
		assertEquals(Arrays.asList("Übersee Blick", "\"Alpe\" Kammeregg", "Ufer", "Zeller Alpe", "9 Gipfel", "10 Seen Runde"),
				sorted(objects, new JSONTimeComparator()));
	}

	@Test
	public void fastScrollSectionsGroupByLetterAndNumberSize() throws Exception {
		ArrayList<JSONObject> objects = new ArrayList<JSONObject>(Arrays.asList(object("1", "Ölberg", 1, 1, 0),
				object("2", "125 Jahre Kapelle", 1, 1, 0), object("3", "Aach", 1, 1, 0), object("4", "7 Seen", 1, 1, 0),
				object("5", "Oberjoch", 1, 1, 0)));
		MyListAdapter adapter = new MyListAdapter(RuntimeEnvironment.getApplication(), objects);
		adapter.sortByTitle();
		// 125 falls into the section "100" and 7 into "7"; Ölberg and Oberjoch share "O".
		assertEquals(Arrays.asList("7", "100", "A", "O"), Arrays.asList(adapter.getSections()));
		// The sorted list is 7, 125, Aach, then the two O titles, so section 3 ("O") starts at
		// index 3.
		assertEquals(3, adapter.getPositionForSection(3));
		adapter.sortByTime();
		assertEquals(null, adapter.getSections());
	}

	@Test
	public void merkzettelStaysSortedAndTakesOnlyPlacedObjects() throws Exception {
		OAApi api = api();
		JSONObject zell = object("1", "Zeller Alpe", 47.70, 10.40, 90);
		JSONObject alpe = object("5", "Alpe Kammeregg", 47.50, 10.40, 45);
		api.addToMerkzettel(zell);
		api.addToMerkzettel(alpe);
		JSONArray merkzettel = api.recieveMerkzettelJSONArray("merkzettel");
		// Zeller Alpe was added first, yet Alpe Kammeregg comes first in the stored array, which
		// is ordered by title.
		assertEquals("Alpe Kammeregg", merkzettel.getJSONObject(0).getString("title"));
		assertEquals(90, merkzettel.getJSONObject(1).getInt("time"));

		JSONObject unplaced = object("7", "Irgendwo", 1, 1, 0);
		unplaced.remove("latitude");
		api.addToMerkzettel(unplaced);
		// Adding an object without a latitude leaves the count at 2.
		assertEquals(2, api.recieveMerkzettelJSONArray("merkzettel").length());
		assertFalse(api.isInMerkzettel(unplaced));

		api.removeFromMerkzettel(alpe);
		assertFalse(api.isInMerkzettel(alpe));
		// Removing one entry leaves the other entry in place.
		assertTrue(api.isInMerkzettel(zell));
	}
}
