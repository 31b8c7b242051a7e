/*
 * Shows category names from a category tree, either tours or points of interest depending on the
 * "touren" flag, in two levels. The top level lists only categories that have subcategories and
 * records each row's index in the tree. Tapping such a row starts another instance of this
 * activity for that index, which lists the category's subcategories; tapping one of those opens
 * DetailListTabActivity with both positions. A background task reads the tree and publishes each
 * name with its index, so rows are appended on the UI thread. Case, flag, header and the shared
 * current location are kept across recreation through the saved bundle.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.mirorix.utils.MyAnimations;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity creates dynamic submenu lists
 */
public class SubMenuListActivity extends ListActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "SubMenuListActivity";

	// Menu Item ID for home button
	private static final int MENU_HOME = Menu.FIRST;

	private DefaultListAdapter defaultListAdapter;
	/**
	 * Backing list of the adapter; it and treeIndices are only appended together in
	 * onProgressUpdate, so both stay the same length and row positions match.
	 */
	private Vector<String> elements;
	// Index in the tree of each row of elements
	private Vector<Integer> treeIndices;
	/**
	 * Either SUBMENULIST or SUBSUBMENULIST; decides both what the task loads and what a row click
	 * opens.
	 */
	private int thisCase;
	private boolean touren;
	private String headerText;
	private TextView subMenuHeader;
	// intern variables
	private OAApi api;
	/**
	 * Index of the parent category in the tree's top-level array; only set in the sublist case.
	 */
	private int parentPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submenu_listactivity);

		api = OAApi.instance(this);

		subMenuHeader = (TextView) findViewById(R.id.submenulistHeader);
		elements = new Vector<String>();
		treeIndices = new Vector<Integer>();
		defaultListAdapter = new DefaultListAdapter(this, elements);
		setListAdapter(defaultListAdapter);

		getListView().setLayoutAnimation(MyAnimations.getListLayoutAnimController());

		getListView().setOnItemClickListener(this);

		// First creation reads the intent extras; recreation reads the same keys from the bundle
		// written by onSaveInstanceState.
		if (savedInstanceState == null) {
			touren = getIntent().getBooleanExtra("touren", false);
			headerText = getIntent().getStringExtra("headerText");
			// Defaults to SUBMENULIST, the top-level list, when no "CASE" extra is given.
			thisCase = getIntent().getIntExtra("CASE", PopulateListTask.SUBMENULIST);
		} else {
			// Restore location
			if (MainActivity.currentLocation == null) {
				// Only refills the shared MainActivity.currentLocation while it is null; the array
				// holds latitude at 0 and longitude at 1, as onSaveInstanceState writes it.
				double[] location = savedInstanceState.getDoubleArray("currentLocation");
				if (location != null) {
					Location currentLocation = new Location("current");
					currentLocation.setLatitude(location[0]);
					currentLocation.setLongitude(location[1]);
					MainActivity.currentLocation = currentLocation;
				}
			}

			touren = savedInstanceState.getBoolean("touren");
			headerText = savedInstanceState.getString("headerText");
			thisCase = savedInstanceState.getInt("CASE");
		}

		subMenuHeader.setText(headerText);

		// SUBMENULIST needs no parent position; any other case builds the sublist of the category
		// at that position.
		if (thisCase == PopulateListTask.SUBMENULIST) {
			new PopulateListTask().execute(thisCase, touren);
		} else {
			// Read from the intent on every creation; a missing extra gives 0, the first top-level
			// category.
			parentPosition = getIntent().getIntExtra("position", 0);
			new PopulateListTask().execute(thisCase, parentPosition, touren);
		}
	}

	/** Inner class for populating the list in the background */
	public class PopulateListTask extends AsyncTask<Object, Object, Object> {

		public static final int SUBMENULIST = 1;
		public static final int SUBSUBMENULIST = 2;

		private int currentCase = 0;

		@Override
		protected Object doInBackground(Object... params) {
			// Parameter order must match onCreate: (case, touren) for SUBMENULIST, (case,
			// position, touren) for SUBSUBMENULIST; any other order fails the casts.
			currentCase = (Integer) params[0];
			JSONArray cats;
			switch (currentCase) {
				case SUBMENULIST:
					boolean smTouren = (Boolean) params[1];
					try {
						if (smTouren) {
							cats = api.getCatTreeTouren().getJSONArray("category");
						} else {
							cats = api.getCatTreePOIs().getJSONArray("category");
						}
						// For example, categories A with two subcategories, B with none and C with
						// one give rows A and C with tree indices 0 and 2. A category whose
						// "category" array is missing is skipped without ending the loop.
						for (int i = 0; i < cats.length(); i++) {
							try {
								if (cats.getJSONObject(i).getJSONArray("category").length() == 0) {
									/* Hat keine SubKategorien */
								} else {
									/* Hat SubKategorien */
									publishProgress(cats.getJSONObject(i).getString("name"), i);
								}
							} catch (JSONException e) {
								/* Kein SubKategorien-Array vorhanden */
							}
						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					break;
				case SUBSUBMENULIST:
					int ssmPos = (Integer) params[1];
					boolean ssmTouren = (Boolean) params[2];
					try {
						if (ssmTouren) {
							cats = api.getCatTreeTouren().getJSONArray("category");
						} else {
							cats = api.getCatTreePOIs().getJSONArray("category");
						}
						// A position outside the top-level array throws JSONException, which is
						// caught below, so the list stays empty.
						JSONArray subCats = cats.getJSONObject(ssmPos).getJSONArray("category");
						for (int i = 0; i < subCats.length(); i++) {
							// Every subcategory is listed, so here a row's position equals its
							// index in subCats.
							publishProgress(subCats.getJSONObject(i).getString("name"), i);
						}
					} catch (JSONException e3) {
						e3.printStackTrace();
					}

					break;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// Runs on the UI thread, so the vectors and adapter are only changed there; the list
			// refreshes after each added row.
			elements.add((String) update[0]);
			treeIndices.add((Integer) update[1]);
			defaultListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			defaultListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Store UI state to the savedInstanceState.
		// This bundle will be passed to onCreate on next call.
		outState.putBoolean("touren", touren);
		outState.putString("headerText", headerText);
		outState.putInt("CASE", thisCase);

		// Save location
		if (MainActivity.currentLocation != null) {
			// Same layout that onCreate reads back: latitude first, then longitude.
			double[] location = new double[] { MainActivity.currentLocation.getLatitude(), MainActivity.currentLocation.getLongitude() };
			outState.putDoubleArray("currentLocation", location);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Single "Startseite" item that leads back to the main screen.
		menu.add(0, MENU_HOME, 0, "Startseite").setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HOME:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and closes the activities above it;
			// finish also closes this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
		// The adapter item is the row's category name, which becomes the next screen's header.
		String tag = (String) parent.getAdapter().getItem(position);
		Intent intent;
		switch (thisCase) {
			case PopulateListTask.SUBMENULIST:
				intent = new Intent(this, SubMenuListActivity.class);
				intent.putExtra("headerText", tag);
				intent.putExtra("touren", touren);
				// The row's index in the tree's top-level array (rows skip categories without
				// subcategories); becomes parentPosition in the child, which picks its
				// subcategories by this index.
				intent.putExtra("position", treeIndices.get(position));
				intent.putExtra("CASE", PopulateListTask.SUBSUBMENULIST);

				startActivity(intent);
				break;
			case PopulateListTask.SUBSUBMENULIST:
				intent = new Intent(this, DetailListTabActivity.class);
				intent.putExtra("touren", touren);
				intent.putExtra("CASE", DetailListTabActivity.PopulateListTask.DETAILLIST);
				intent.putExtra("headerText", tag);
				// The subcategory's index within its parent comes first, then the parent's index
				// in the top-level array.
				int[] positions = { position, parentPosition };
				intent.putExtra("positions", positions);

				startActivity(intent);
				break;
		}
	}
}
