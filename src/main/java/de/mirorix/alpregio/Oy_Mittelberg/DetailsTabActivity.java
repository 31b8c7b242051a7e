/*
 * Shows one POI or tour in five tabs, using the objectId, touren flag and header text from the
 * launching intent. Stored details are shown at once; when none are stored,
 * PopulateTourTemplateTask fetches and stores them in the background and then repeats the same
 * stored read, showing a connection error that finishes the activity if that read still fails.
 * showObject fills the details and profile WebViews with generated HTML, adds one flipper page per
 * image and starts ImageLoadTask to fill those pages, then labels the Merkzettel button. The map
 * tab and the Merkzettel button read currentObjectData and do nothing while it is null.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details of one POI or tour. Tab indexes: 0 details, 1 images, 2 elevation profile (tours only),
 * 3 map, 4 Mehr (Merkzettel).
 */
public class DetailsTabActivity extends TabActivity implements TabHost.OnTabChangeListener, View.OnClickListener {

	private static final String TAG = "DetailsTabActivity";

	// Read by PopulateTourTemplateTaskRunnable through the task.
	OAApi api;

	private TabHost tabhostDetails;
	private TextView detailTabsHeader;
	private View tabSeparatorDetails;
	private WebView detailsWebView;
	private WebView elevationProfileWebView;
	private ViewFlipper imageFlipper;
	private Button detailsMore;

	/**
	 * Both objectId and touren come from the launching intent; touren defaults to false, which
	 * treats the object as a POI.
	 */
	private String objectId;
	private boolean touren;
	// The object's stored details ("details-" + id), null until loaded
	private JSONObject currentObjectData;

	/**
	 * The map tab's tag is also the key under which the local activity manager holds the MapsGroup
	 * activity fetched in onTabChanged.
	 */
	private static final String mapsTab = "karteDetails";
	private static final int MENU_HOME = Menu.FIRST;

	public TabHost getTabhostDetails() {
		return tabhostDetails;
	}

	public View getDetailsTabHeader() {
		return detailTabsHeader;
	}

	public View getTabSeparatorDetails() {
		return tabSeparatorDetails;
	}

	public JSONObject getCurrentObjectData() {
		return currentObjectData;
	}

	/**
	 * Order matters here: api must be set before showStoredObject reads storage, and all tabs must
	 * be added before tab index 2 can be hidden.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_tabactivity);
		api = OAApi.instance(this);

		objectId = getIntent().getStringExtra("objectId");
		touren = getIntent().getBooleanExtra("touren", false);

		detailTabsHeader = (TextView) findViewById(R.id.detailTabsHeader);
		detailTabsHeader.setText(getIntent().getStringExtra("headerText"));
		tabSeparatorDetails = findViewById(R.id.tabSeparatorDetails);
		detailsWebView = (WebView) findViewById(R.id.detailsWebView);
		elevationProfileWebView = (WebView) findViewById(R.id.elevationProfileWebView);
		imageFlipper = (ViewFlipper) findViewById(R.id.imageFlipper);
		imageFlipper.setOnClickListener(this);
		detailsMore = (Button) findViewById(R.id.detailsMore);
		detailsMore.setOnClickListener(this);

		tabhostDetails = getTabHost();
		tabhostDetails.addTab(tab("details", "Details", R.drawable.ic_tab_detail).setContent(R.id.detailsWebView));
		tabhostDetails.addTab(tab("bilder", "Bilder", R.drawable.ic_tab_bilder).setContent(R.id.imageFlipperLayout));
		tabhostDetails.addTab(tab("profil", "Profil", R.drawable.ic_tab_profil).setContent(R.id.elevationProfileWebView));
		// The map tab hosts a MapsGroup activity rather than a view.
		tabhostDetails.addTab(tab(mapsTab, "Karte", R.drawable.ic_tab_karte).setContent(new Intent(this, MapsGroup.class)));
		tabhostDetails.addTab(tab("mehr", "Mehr", R.drawable.ic_tab_mehr).setContent(R.id.detailsMehrTab));
		// Only tours have an elevation profile
		if (!touren) {
			// The tab is hidden only in the tab bar; its WebView still exists and stays empty for
			// POIs, since showObject fills it only for tours.
			tabhostDetails.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
		}
		// The listener is registered after the tabs are added, so selecting the first tab during
		// addTab does not reach onTabChanged.
		tabhostDetails.setOnTabChangedListener(this);

		// Not stored yet: the task fetches, stores and then shows it
		if (!showStoredObject()) {
			new PopulateTourTemplateTask(this, objectId).execute();
		}
	}

	/** Shows the object's stored details; false when there are none. */
	private boolean showStoredObject() {
		// Any exception from the read counts as not stored and returns false before showObject
		// runs.
		try {
			currentObjectData = api.recieveJSONObjectFromInternalStorage("details-" + objectId);
		} catch (Exception e) {
			Log.d(TAG, "details of " + objectId + " not stored");
			return false;
		}
		showObject();
		return true;
	}

	/**
	 * Pairs the label with the icon's drawable as the indicator; tabhostDetails must already be
	 * set.
	 */
	private TabHost.TabSpec tab(String tag, String label, int icon) {
		return tabhostDetails.newTabSpec(tag).setIndicator(label, getResources().getDrawable(icon));
	}

	/**
	 * Runs PopulateTourTemplateTaskRunnable off the UI thread, which stores a tour's details; a
	 * POI's details are stored here by extractAndSaveUsefulPOIData. Afterwards the stored details
	 * are shown.
	 */
	class PopulateTourTemplateTask extends AsyncTask<Object, Object, Object> {

		/**
		 * The activity is held explicitly for the background thread; onPostExecute uses the outer
		 * instance directly.
		 */
		final DetailsTabActivity activity;
		final String objectId;

		PopulateTourTemplateTask(DetailsTabActivity activity, String objectId) {
			this.activity = activity;
			this.objectId = objectId;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Tours are fetched and stored by the runnable; POIs are handled inline below.
			if (activity.touren) {
				new PopulateTourTemplateTaskRunnable(this).run();
			} else {
				// A null response or an empty poi array stores nothing, which onPostExecute then
				// treats as a failed load.
				JSONObject fromWeb = activity.api.getObjectsDataFromWeb(objectId);
				JSONArray pois = fromWeb == null ? null : fromWeb.optJSONArray("poi");
				if (pois != null && pois.length() > 0) {
					// Only the first entry of the poi array is stored.
					activity.api.extractAndSaveUsefulPOIData(pois.optJSONObject(0));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// This runs on the UI thread and tries the stored read again. Success depends only on
			// whether something was stored, since doInBackground always returns null.
			if (!showStoredObject()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailsTabActivity.this);
				builder.setTitle("Verbindungsfehler")
					   .setMessage("Die Daten konnten nicht geladen werden, bitte überprüfen Sie Ihre Internetverbindung.")
					   .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // The dialog can't be cancelled, so OK is the only way out, and it
				        	   // ends the activity because there is nothing to show.
				        	   finish();
				           }
				       });
				builder.create().show();
			}
		}
	}

	private void showObject() {
		// detailsHtml builds the whole page, so no base or history URL is given.
		detailsWebView.loadDataWithBaseURL(null, detailsHtml(), "text/html", "utf-8", null);
		if (touren) {
			elevationProfileWebView.loadDataWithBaseURL(null, elevationProfileHtml(), "text/html", "utf-8", null);
		}
		// Both levels are optional: a missing images object or image array skips the flipper pages
		// and ImageLoadTask.
		JSONObject images = currentObjectData.optJSONObject("images");
		JSONArray image = images == null ? null : images.optJSONArray("image");
		if (image != null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			String[] imageIds = new String[image.length()];
			for (int i = 0; i < image.length(); i++) {
				View item = inflater.inflate(R.layout.image_flipper_item, imageFlipper, false);
				((TextView) item.findViewById(R.id.imageViewDescription)).setText(image.optJSONObject(i).optString("title"));
				imageFlipper.addView(item);
				// The ids are collected in the same order as the pages are added, so id i belongs
				// to flipper child i, which onProgressUpdate relies on.
				imageIds[i] = image.optJSONObject(i).optString("id");
			}
			// The cast passes the ids array itself as the varargs instead of wrapping it as one
			// element.
			new ImageLoadTask().execute((Object[]) imageIds);
		}
		updateMoreButton();
		// If the map tab is already current when the data arrives, no tab change will fire, so the
		// map is fed here.
		if (mapsTab.equals(tabhostDetails.getCurrentTabTag())) {
			onTabChanged(mapsTab);
		}
	}

	private void updateMoreButton() {
		detailsMore.setText(api.isInMerkzettel(currentObjectData) ? "Vom Merkzettel entfernen" : "Zum Merkzettel hinzufügen");
	}

	private String detailsHtml() {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		html.append("<h3>").append(currentObjectData.optString("title")).append("</h3>");
		if (touren) {
			field(html, "", currentObjectData.optString("shortText"));
			// the same formats as the list rows
			double length = currentObjectData.optDouble("length", 0);
			field(html, "Länge", length > 0 ? MyListAdapter.getLengthString(length) : "");
			int time = currentObjectData.optInt("time");
			field(html, "Dauer", time > 0 ? MyListAdapter.getTimeString(time) : "");
			// These keys are tested with has, because 0 is a real value for them: an ascent of 0
			// still prints as 0 m.
			field(html, "Aufstieg", currentObjectData.has("ascent") ? currentObjectData.optString("ascent") + " m" : "");
			field(html, "Abstieg", currentObjectData.has("descent") ? currentObjectData.optString("descent") + " m" : "");
			field(html, "Schwierigkeit", currentObjectData.has("difficulty") ? MyListAdapter.getDifficultyString(currentObjectData.optInt("difficulty")) : "");
			// Each pair is a label and a JSON key, printed in this order; an empty label prints
			// the text without a bold prefix.
			String[][] texts = { { "", "longText" }, { "Wegbeschreibung", "directions" }, { "Anfahrt", "gettingThere" },
					{ "Parken", "parking" }, { "Öffentliche Verkehrsmittel", "publicTransit" }, { "Tipp", "tip" },
					{ "Ausrüstung", "equipment" }, { "Sicherheitshinweise", "safetyGuidelines" },
					{ "Weitere Informationen", "additionalInformation" }, { "Autor", "author" } };
			for (String[] text : texts) {
				field(html, text[0], currentObjectData.optString(text[1]));
			}
		} else {
			JSONObject address = currentObjectData.optJSONObject("address");
			if (address != null) {
				// Street, zipcode and town are joined with spaces, and trim drops the outer ones.
				// An address object with none of these values gives an empty string and no line.
				field(html, "Adresse", (address.optString("street") + " " + address.optString("zipcode") + " " + address.optString("town")).trim());
			}
			field(html, "Telefon", currentObjectData.optString("phone"));
			field(html, "Fax", currentObjectData.optString("fax"));
			field(html, "E-Mail", currentObjectData.optString("email"));
			field(html, "Homepage", currentObjectData.optString("homepage"));
			field(html, "", currentObjectData.optString("longText"));
			JSONObject source = currentObjectData.optJSONObject("source");
			field(html, "Quelle", source == null ? "" : source.optString("name"));
		}
		return html.append("</body></html>").toString();
	}

	// An empty value leaves out its whole line
	private static void field(StringBuilder html, String label, String value) {
		// For example, ("Fax", "") adds nothing, ("", text) adds <p>text</p>, and ("Telefon",
		// "123") adds <p><b>Telefon:</b> 123</p>.
		if (value.length() > 0) {
			html.append("<p>");
			if (label.length() > 0) {
				html.append("<b>").append(label).append(":</b> ");
			}
			html.append(value).append("</p>");
		}
	}

	/**
	 * The altitudes of the tour's geometry ("lon,lat,alt lon,lat,alt ...") as a line, lowest at
	 * the bottom; the dummy width on the left holds the highest and lowest altitude.
	 */
	private String elevationProfileHtml() {
		// An absent geometry splits into one empty entry, which counts as altitude 0.
		String[] coordinates = currentObjectData.optString("geometry").split(" ");
		double[] altitudes = new double[coordinates.length];
		// Both bounds start beyond any altitude so the first value replaces them;
		// -Double.MAX_VALUE is the most negative double, unlike Double.MIN_VALUE.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < coordinates.length; i++) {
			String[] values = coordinates[i].split(",");
			// An entry with fewer than three comma-separated parts counts as altitude 0.
			altitudes[i] = values.length > 2 ? Double.parseDouble(values[2]) : 0;
			min = Math.min(min, altitudes[i]);
			max = Math.max(max, altitudes[i]);
		}
		float density = getResources().getDisplayMetrics().density;
		// Dimension pixels are divided by density, e.g. 450 px at density 1.5 gives 300.
		int width = (int) (getResources().getDimensionPixelSize(R.dimen.profile_template_default_width) / density);
		int left = (int) (getResources().getDimensionPixelSize(R.dimen.profile_template_dummy_width) / density);
		int height = 150;
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < altitudes.length; i++) {
			// Points are spread evenly from left to width. With left 40, width 300 and 3 points, i
			// = 1 lands at 40 + 260 * 1 / 2 = 170; a single point sits at left.
			double x = left + (altitudes.length > 1 ? (width - left) * i / (double) (altitudes.length - 1) : 0);
			// The lowest altitude maps to y 140 and the highest to 10, leaving a 10-unit margin.
			// For example, min 800, max 1000 and altitude 900 give 150 - 0.5 * 130 - 10 = 75. A
			// flat profile sits at height / 2 = 75.
			double y = max > min ? height - (altitudes[i] - min) / (max - min) * (height - 20) - 10 : height / 2;
			points.append(Math.round(x)).append(',').append(Math.round(y)).append(' ');
		}
		// The max label sits at the top and the min label at the bottom, both inside the left
		// strip before the line starts.
		return "<html><body><svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height + "\">"
				+ "<text x=\"0\" y=\"12\" font-size=\"10\">" + Math.round(max) + " m</text>"
				+ "<text x=\"0\" y=\"" + height + "\" font-size=\"10\">" + Math.round(min) + " m</text>"
				+ "<polyline fill=\"none\" stroke=\"#2E6B30\" stroke-width=\"2\" points=\"" + points.toString().trim() + "\"/>"
				+ "</svg></body></html>";
	}

	/** Each image from the cache, else from the web (then cached), shown as soon as it is there. */
	private class ImageLoadTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... imageIds) {
			// The requested size is the screen width by three quarters of it, e.g. 480 x 360 on a
			// screen 480 pixels wide.
			int width = getResources().getDisplayMetrics().widthPixels;
			// isCancelled is checked before each image, so a cancelled task stops between images.
			for (int i = 0; i < imageIds.length && !isCancelled(); i++) {
				String imageId = (String) imageIds[i];
				Drawable image;
				try {
					image = api.getCachedDrawable(imageId, true);
				} catch (IOException e) {
					// An IOException from the cache read leads to a download; a failed download
					// leaves image null and caches nothing.
					Bitmap bitmap = api.recieveBitmapWithIdFromWeb(imageId, width, width * 3 / 4, true);
					image = bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
					if (image != null) {
						api.cacheDrawable(image, imageId, true);
					}
				}
				// Progress is published even for a null image, so that page's progress bar still
				// disappears.
				publishProgress(i, image);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// This runs on the UI thread; update[0] is the boxed index i of the page added for
			// that image.
			View item = imageFlipper.getChildAt((Integer) update[0]);
			item.findViewById(R.id.progressBarImageFlipper).setVisibility(View.GONE);
			if (update[1] != null) {
				((ImageView) item.findViewById(R.id.imageViewImageFlipper)).setImageDrawable((Drawable) update[1]);
			}
		}
	}

	/**
	 * The object is handed to the map as a one-element JSON array through the map's intent, and
	 * the map then reloads its overlays. Other tabs, and any tab before the data is loaded, are
	 * ignored.
	 */
	@Override
	public void onTabChanged(String tabId) {
		// The map shows this object like a list of one; a tour adds its path and linked POIs.
		if (tabId.equals(mapsTab) && currentObjectData != null) {
			MapsGroup mapsGroup = (MapsGroup) getLocalActivityManager().getActivity(tabId);
			String overlays = new JSONArray().put(currentObjectData).toString();
			// CURRENT_MAP is a static choice of map; both branches do the same steps with their
			// own map activity.
			if (MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE) {
				GoogleMaps map = mapsGroup.getGoogleMapsActivity();
				putOverlayExtras(map.getIntent(), overlays);
				map.refreshLastKnownLocation();
				map.populateOverlays(false, false);
			} else {
				OpenStreetMap map = mapsGroup.getOpenStreetMapActivity();
				putOverlayExtras(map.getIntent(), overlays);
				map.refreshLastKnownLocation();
				map.populateOverlays(false, false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// MapsGroup rebuilds its map on start, so the new map is handed the object again.
		if (mapsTab.equals(tabhostDetails.getCurrentTabTag())) {
			onTabChanged(mapsTab);
		}
	}

	/**
	 * The map activity's own intent is changed in place, so these extras stay until they are
	 * written again.
	 */
	private void putOverlayExtras(Intent iMap, String overlays) {
		iMap.putExtra("Overlay", true);
		iMap.putExtra("Overlays", overlays);
		iMap.putExtra("tour", touren);
		iMap.putExtra("multipleIcons", false);
	}

	/**
	 * detailsMore toggles the object on the Merkzettel and relabels itself to match; a tap on the
	 * images turns to the next page.
	 */
	@Override
	public void onClick(View v) {
		if (v == detailsMore && currentObjectData != null) {
			if (api.isInMerkzettel(currentObjectData)) {
				api.removeFromMerkzettel(currentObjectData);
			} else {
				api.addToMerkzettel(currentObjectData);
			}
			updateMoreButton();
		} else if (v == imageFlipper) {
			imageFlipper.showNext();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Startseite").setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_HOME) {
			// CLEAR_TOP returns to an existing MainActivity by dropping the activities above it,
			// and finish also ends this one.
			Intent iMain = new Intent(this, MainActivity.class);
			iMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iMain);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
