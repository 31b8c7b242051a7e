/*
 * Feeds a list view with JSON records of POIs and tours, showing for each a title, the distance to
 * MainActivity.currentLocation, tour details and a preview image loaded through
 * ListViewPreviewLoader. Three sort methods reorder the element list in place, record which order
 * is active and rebuild the fast-scroll sections, which exist only for title order. getView reuses
 * recycled rows through a ViewHolder tag. In delete mode each row shows a button whose tag is the
 * record id and whose clicks go to the hosting DetailListTabActivity.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import de.mirorix.utils.JSONAlphabetComparator;
import de.mirorix.utils.JSONDistanceComparator;
import de.mirorix.utils.JSONTimeComparator;
import de.mirorix.utils.StringAlphabetComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListAdapter extends BaseAdapter implements SectionIndexer {

	// Remember our context so we can use it when constructing views.
	private Context context;
	/**
	 * Held by reference, so sorting here also reorders the caller's list; setElements swaps the
	 * list without rebuilding sections.
	 */
	private ArrayList<JSONObject> elements;

	private LayoutInflater mInflater;

	/**
	 * Starts as an empty array; resetSectionIndexer and the distance and time sorts set it to
	 * null.
	 */
	private String[] sections = new String[0];
	/**
	 * Maps each section key to the position of the first element in that section.
	 */
	private HashMap<String, Integer> indexer;

	/**
	 * Exactly one of these three flags is true after the constructor or after any sort call.
	 */
	private boolean sortedByTitle;
	private boolean sortedByDistance;
	private boolean sortedByTime;

	/**
	 * A shared field, not a local: each getView call points it at the current row's holder before
	 * using it.
	 */
	private ViewHolder holder;
	private boolean deleteModeEnabled = false;

	private ListViewPreviewLoader lvPreviewLoader;

	// Constructor
	public MyListAdapter(Context c, ArrayList<JSONObject> data) {
		elements = data;
		context = c;

		mInflater = LayoutInflater.from(c);

		sortedByTitle = true;
		sortedByDistance = false;
		sortedByTime = false;

		lvPreviewLoader = new ListViewPreviewLoader(c);
	}

	public void setElements(ArrayList<JSONObject> data) {
		elements = data;
	}
	
	public ListViewPreviewLoader getLvPreviewLoader() {
		return lvPreviewLoader;
	}
	
	public void resetSectionIndexer(){
		sections = null;
	}

	public void initializeSectionIndexer() {
		indexer = new HashMap<String, Integer>();

		int size = elements.size();

		if (sortedByDistance || sortedByTime) {
			sections = null;
		} else if (sortedByTitle) {
			// Walking from the last element to the first lets a later put for the same key
			// overwrite it with a smaller index, so each key ends at the first position of its
			// section. For the titles Alpe, Anger, Berg, the key A maps to 0.
			for (int i = size - 1; i >= 0; i--) {
				// Zugriff auf den Titel des aktuellen Elements
				String element = null;
				try {
					element = elements.get(i).getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
					element = "";
				}

				// After trimming, a leading non-alphanumeric character is skipped by taking the
				// second character, unless it is the only one. Umlauts are folded so that Ä files
				// under A.
				element = element.trim();
				// An empty title has no section.
				if (element.length() == 0)
					continue;

				// Erstes Zeichen extrahieren
				if (!Character.isLetterOrDigit(element.charAt(0)) && element.length() > 1)
					element = element.substring(1, 2).toUpperCase();

				// Prüfen, ob es sich um einen Umlaut handelt
				// Ersetzt alle Umlaute im ganzen String element
				if (istUmlaut(element.charAt(0)))
					element = element.replace('\u00DC', 'U').replace('\u00D6',
							'O').replace('\u00C4', 'A').replace('\u00FC', 'u')
							.replace('\u00F6', 'o').replace('\u00E4', 'a');

				// Mehrstellige Zeichen berechnen
				if (Character.isDigit(element.charAt(0))) {

					// Digit titles are keyed by leading digit and length: "123 Wege" gives "100"
					// and "7 Seen" gives "7", so numbers of the same size share one section.
					StringBuffer tmp = new StringBuffer();
					tmp.append(element.charAt(0));

					for (int j = 1; j < element.length()
							&& Character.isDigit(element.charAt(j)); j++)
						tmp.append("0");

					indexer.put(tmp.toString().toUpperCase(), i);
				} else {
					// Letters and any other first character use just that character, upper-cased;
					// "Öschlesee" has already become "Oschlesee" and lands under O.
					element = element.substring(0, 1).toUpperCase();
					indexer.put(element, i);
				}
			}

			Set<String> keys = indexer.keySet();
	        Iterator<String> it = keys.iterator();
	        ArrayList<String> keyList = new ArrayList<String>();
	    	   
	        String key = "";
	        while (it.hasNext()) {
	        	key = it.next();
	            keyList.add(key);
	        }
	        
	        // The HashMap hands out keys in no set order, so they are sorted before they become
	        // the array that getPositionForSection indexes.
	        Collections.sort(keyList, new StringAlphabetComparator());

	        sections = new String[keyList.size()];
			keyList.toArray(sections);
		}
	}

	public void sortByTitle() {

		Collections.sort(elements, new JSONAlphabetComparator());
		sortedByTitle = true;
		sortedByDistance = false;
		sortedByTime = false;

		// The indexer stores positions, so it has to be rebuilt after every reorder;
		// notifyDataSetChanged then redraws the rows in the new order.
		initializeSectionIndexer();
		this.notifyDataSetChanged();

		return;
	}
	
	public boolean isSortedByTitle() {
		return sortedByTitle;
	}

	public void sortByDistance() {

		Collections.sort(elements, new JSONDistanceComparator());
		sortedByDistance = true;
		sortedByTitle = false;
		sortedByTime = false;

		initializeSectionIndexer();
		this.notifyDataSetChanged();

		return;
	}

	public void sortByTime() {

		Collections.sort(elements, new JSONTimeComparator());
		sortedByTime = true;
		sortedByTitle = false;
		sortedByDistance = false;

		initializeSectionIndexer();
		this.notifyDataSetChanged();

		return;
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// create a new view for each item referenced by the adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject detailItem = elements.get(position);

		boolean tour = false;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_list_item, parent,
					false);

			holder = new ViewHolder();

			holder.buttonLayout = (LinearLayout) convertView
					.findViewById(R.id.Button01);
			holder.title = (TextView) convertView.findViewById(R.id.TextView01);
			holder.distance = (TextView) convertView
					.findViewById(R.id.TextView02);
			holder.icon = (ImageView) convertView.findViewById(R.id.ImageView01);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {

			String distance;
			Location tmp = new Location("POI");
			double longitude = detailItem.optDouble("longitude", 0);
			double latitude = detailItem.optDouble("latitude", 0);
			// Read from MainActivity's static field each time a row is bound, so redrawn rows
			// follow the latest known location.
			Location currentLocation = MainActivity.currentLocation;

			// A coordinate of exactly 0 or none is treated as missing, as is an unknown current
			// location.
			if (longitude == 0 || latitude == 0 || currentLocation == null) {
				distance = "Keine Angabe";
			} else {
				tmp.setLongitude(longitude);
				tmp.setLatitude(latitude);

				distance = getRoundedDistanceString(currentLocation, tmp);

			}

			holder.title.setText(detailItem.getString("title"));
			
			// Any type other than "poi" counts as a tour, including a missing type, since
			// optString then returns an empty string.
			if (detailItem.optString("type").equals("poi"))
				tour = false;
			else
				tour = true;

			if (tour) {
				String length;
				String time;
				String difficulty;

				// A length or time of zero, or one that is missing or not a number, yields an
				// empty part, which getTourDetailsString leaves out.
				try {
					double lengthDouble = detailItem.getDouble("length");
					if (lengthDouble == 0) {
						length = "";
					} else {
						length = getLengthString(lengthDouble);
					}
				} catch (JSONException e) {
					length = "";
				}

				try {
					int timeInt = detailItem.getInt("time");
					if (timeInt == 0) {
						time = "";
					} else {
						time = getTimeString(timeInt);
					}
				} catch (JSONException e) {
					time = "";
				}

				try {
					int difficultyInt = detailItem.getInt("difficulty");
					difficulty = getDifficultyString(difficultyInt);
				} catch (JSONException e) {
					difficulty = "";
				}

				String tourDetails = getTourDetailsString(length, time,
						difficulty);

				holder.distance.setText(tourDetails + "Entfernung: "
						+ distance);

			} else {

				holder.distance.setText("Entfernung: " + distance);

			}

			if (deleteModeEnabled) {
				String id = detailItem.optString("id");
				View button = holder.buttonLayout.getChildAt(0);
				button.setTag(id);
				// The cast requires the context to be a DetailListTabActivity whenever delete mode
				// is on, and the tag passes the record id to that listener.
				button.setOnClickListener((DetailListTabActivity)context);

				holder.buttonLayout.setVisibility(View.VISIBLE);
			} else {
				holder.buttonLayout.setVisibility(View.GONE);
			}

			// A missing imageid throws here, after the title, distance and delete button are
			// already set. The catch then picks a default icon, which is why tour must be decided
			// before this line.
			String imageId = detailItem.getString("imageid");
			holder.icon.setTag(imageId);
			
			lvPreviewLoader.showPreview(imageId, holder.icon, tour);

		} catch (JSONException e) {
			// Only this exact message selects a default icon. Any other JSONException, such as a
			// missing title, is only printed and leaves the row partly filled.
			if (e.getMessage().equals("No value for imageid")) {
				if(tour)
					holder.icon.setImageResource(R.drawable.tourdefault);
				else
					holder.icon.setImageResource(R.drawable.poidefault);

			} else {
				e.printStackTrace();
			}
		}

		return convertView;
	}

	public int getPositionForSection(int section) {
		// Relies on sections and indexer coming from the same initializeSectionIndexer call, so
		// that each section string is a key in the indexer.
		String letter = sections[section];

		return indexer.get(letter);
	}

	public int getSectionForPosition(int position) {

		return 0;
	}

	public Object[] getSections() {
		return sections;
	}

	private boolean istUmlaut(char c) {
		return (c == '\u00FC' || c == '\u00DC' || c == '\u00F6'
				|| c == '\u00D6' || c == '\u00E4' || c == '\u00C4');
	}

	private String getRoundedDistanceString(Location l1, Location l2) {

		String distanceTmp;
		if (l1 == null || l2 == null){
			distanceTmp = "Keine Angabe";
		} else {
			float distance = l1.distanceTo(l2);

			// Example: 1234.5 m becomes 1.2345 and Math.round(12.345) is 12, giving "1.2 km";
			// 999.6 m stays in the metre branch and rounds to "1000 m".
			if (distance >= 1000) {
				distance /= 1000.0f;
				double rund = Math.round(10 * distance) / 10.0;
				distanceTmp = new String(rund + " km");
			} else {
				int rund = Math.round(distance);
				distanceTmp = new String(rund + " m");
			}
		}

		return distanceTmp;
	}

	static String getLengthString(double lengthDouble) {
		String length;
		if (lengthDouble >= 1000.0) {
			// Rounds to one decimal by dividing by 100 and then by 10: 1550 m gives round(15.5) =
			// 16 and "1.6 km".
			length = Double.toString(Math.round(lengthDouble / 100.0) / 10.0)
					+ " km";
		} else {
			int lengthInt = (int) Math.round(lengthDouble);
			length = Integer.toString(lengthInt) + " m";
		}

		return length;
	}

	static String getTimeString(int timeInt) {
		// The input is in minutes: 45 gives "45 min", 120 gives "2 h" and 125 gives "2:05 h".
		int hoursInt = timeInt / 60;
		int minutesInt = timeInt % 60;
		String time;
		if (hoursInt == 0) {
			time = Integer.toString(minutesInt) + " min";
		} else {
			time = Integer.toString(hoursInt);
			if (minutesInt != 0) {
				// Minuten zweistellig, z.B. 1:05 h
				time = time.concat(":" + (minutesInt < 10 ? "0" : "") + Integer.toString(minutesInt));
			}
			time = time.concat(" h");
		}

		return time;
	}

	static String getDifficultyString(int difficultInt) {
		String difficulty;
		// Any value above 2, such as 5, is schwer, and any value below it, including 0 or
		// negatives, is leicht.
		if (difficultInt > 2) {
			difficulty = "schwer";
		} else if (difficultInt < 2) {
			difficulty = "leicht";
		} else {
			difficulty = "mittel";
		}

		return difficulty;
	}

	private String getTourDetailsString(String length, String time,
			String difficulty) {
		// Non-empty parts are joined with " | " and a newline ends the text, so the distance
		// follows on its own line. For "", "2 h" and "leicht" the result is "2 h | leicht\n", and
		// all-empty parts give "".
		String tourDetails = "";

		if (!length.equals("")) {
			tourDetails = tourDetails.concat(length);
		}

		if (!time.equals("")) {
			if (length.equals("")) {
				tourDetails = tourDetails.concat(time);
			} else {
				tourDetails = tourDetails.concat(" | " + time);
			}
		}

		if (!difficulty.equals("")) {
			if (length.equals("") && time.equals("")) {
				tourDetails = tourDetails.concat(difficulty);
			} else {
				tourDetails = tourDetails.concat(" | " + difficulty);
			}
		}

		if (!tourDetails.equals("")) {
			tourDetails = tourDetails.concat("\n");
		}

		return tourDetails;
	}

	public boolean isDeleteModeEnabled() {
		return deleteModeEnabled;
	}

	public void setDeleteModeEnabled(boolean deleteModeEnabled) {
		this.deleteModeEnabled = deleteModeEnabled;
	}

	/**
	 * Stored as the row's tag, so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder {
		TextView title;
		TextView distance;
		ImageView icon;
		LinearLayout buttonLayout;
	}
}
