/*
 * Shows a list of tour or POI JSON objects in a tab activity with alphabet, map, distance and
 * duration tabs, plus a hidden fifth tab that stays selected while data is incomplete.
 * PopulateListTask loads the data in one of three modes: a category list from a cached file or
 * from the web, the top tips, or the Merkzettel. It publishes each object so onProgressUpdate can
 * append it to detailArrayList, then builds the section indexer and re-dispatches the current tab
 * so that tab sorts or updates the map. A search intent runs SearchTask, whose hits replace the
 * shown list until the close button restores it. The flags recievingDataFromWeb and ON_PROGRESS
 * are written from the background task and read by the tab handler and the delayed progress dialog
 * on the UI thread.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import de.mirorix.utils.JSONAlphabetComparator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for tab changes, list clicks, list long clicks and button
 * clicks. onClick tells its buttons apart by their text or tag, not by view id.
 */
public class DetailListTabActivity extends TabActivity implements TabHost.OnTabChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	
	/**
	 * MEMBER
	 */	
	
	// Logging TAG 
	private static final String TAG = "DetailListTabActivity";
	
	// Case-Werte für die unterschiedlichen Ladeoptionen dieser Activity
	// case 1 = normale Detailliste aus einem der RootMenu-Buttons
	// case 2 = toptipps-button: Top-Tipps aus einer Liste aktueller OIDs werden zusammengestellt
	// case 3 = merkzettel-button: Merkzettel aus gespeicherter Liste wird aufgebaut
	private int thisCase;
	
	// OAApi
	private OAApi api;
	
	// Liste der JSONObjekte
	private JSONArray currentListData;
	
	// Liste der JSONObjekte auf die die Suchergebnisse gemappt werden
	private JSONArray searchedListData; 
	
	// DetailList
	private ListView detailList;
	
	// Custom-Arrayadapter
	private MyListAdapter mbAdapter;
	
	// Ausgangs-Position für die Detailliste
	private int[] positions;
	
	// Liste der anzuzeigenden Kategorie-Objekte
	private ArrayList<JSONObject> detailArrayList;
	
	// Liste der gefundenen Kategorie-Objekte
	private ArrayList<JSONObject> searchedArrayList;
	
	// Ladeanzeige in Detaillist
	private ProgressBar progressBarDetailList;
	
	// AsyncTask zum Befüllen der Liste mit Objekten
	private PopulateListTask populateListTask;
	
	// ProgressDialog zum Darstellen des Ladedialogs
	private ProgressDialog MyDialog;
	
	// Variable für ListHeader
	private String headerText;
	
	// Tabwidget-HeaderTextview
	private TextView tabsHeader;
	
	// Tabseparator Detaillist
	private View tabSeparatorDetailList;
	
	// TabHost der Detailliste
	private TabHost tabhostDetailList;
	
	// Tag des Tabs
	private static final String mapsTab = "karteListe";
	
	// Flag-Variable, um nur alphabetischen Index anzuzeigen, wenn alle Daten vorhanden sind
	private boolean recievingDataFromWeb = false;
	
	// Flag-Variablen für ASYNCTASKS / ProgressDialog
	private boolean ON_PROGRESS = false;
	
	// Karten-Tab
	private TabHost.TabSpec tabGoogleMapsDetailList;
	
	// ON MERKZETTEL flag
	private boolean ON_MERKZETTEL = false;
	
	// Merkzettel im loeschmodus
	private boolean MERKZETTEL_DELETE_MODE = false;
	
	/**
	 * Header text from before the first search of a series. SearchTask.onPostExecute stores it
	 * only while the close button is hidden, and restoreDataAfterClosedSearchResults puts it back.
	 */
	private String currentHeaderText;
	
	// Menu Type
	private static final int MENU_HOME = Menu.FIRST;
	/**
	 * Menu item ids follow on from Menu.FIRST, and onOptionsItemSelected dispatches on them. The
	 * search item and the edit item are never in the same menu.
	 */
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	private static final int MENU_EDIT_MERKZETTEL = Menu.FIRST +2;
	
	// Flag-Variable für Listenverhalten
	private boolean FLAG_THUMB_PLUS = false;
	
	
	/**
	 * GETTER
	 */
	
	public TextView getTabsHeader() {
		return tabsHeader;
	}
	
	public View getTabSeparatorDetailList() {
		return tabSeparatorDetailList;
	}
	
	public TabHost getTabhostDetailList() {
		return tabhostDetailList;
	}

	/**
	 * Builds the five tabs, then reads the start parameters from the intent on a fresh start or
	 * from the saved bundle after recreation. It ends by starting PopulateListTask, which fills
	 * the list asynchronously.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detaillist_tabactivity);
		Resources res = getResources();
		api = OAApi.instance(this);
		// onProgressUpdate appends loaded objects to detailArrayList and then notifies mbAdapter,
		// so the list grows while the task runs.
		detailList = (ListView) findViewById(R.id.detailList);
		detailArrayList = new ArrayList<JSONObject>();
		mbAdapter = new MyListAdapter(this, detailArrayList);
		detailList.setAdapter(mbAdapter);
		detailList.setOnItemClickListener(this);
		detailList.setOnItemLongClickListener(this);
		tabsHeader = (TextView) findViewById(R.id.tabsHeader);
		progressBarDetailList = (ProgressBar) findViewById(R.id.progressBarDetailList);
		tabSeparatorDetailList = findViewById(R.id.tabSeparatorDetailList);
		
		// setup tabhost
		tabhostDetailList = getTabHost();
		
        // Tab indexes used throughout the class: 0 alphabet, 1 map, 2 distance, 3 duration, 4
        // hidden.
        TabHost.TabSpec tabDauer;
        TabHost.TabSpec tabEntfernung;
        TabHost.TabSpec tabNotShown;
        
		// Tab 1
        TabHost.TabSpec tabAlphabetisch = tabhostDetailList.newTabSpec("alphabetisch");
        // The alphabet, distance and duration tabs all show the same R.id.tab1 content. Switching
        // between them only re-sorts the one ListView.
        tabAlphabetisch.setContent(R.id.tab1);
        tabAlphabetisch.setIndicator("Alphabet", res.getDrawable(R.drawable.ic_tab_abc));
        tabhostDetailList.addTab(tabAlphabetisch);
        
        // Tab 2
        Intent iMaps = new Intent(this, MapsGroup.class);
        tabGoogleMapsDetailList = tabhostDetailList.newTabSpec(mapsTab);
        // The map tab embeds MapsGroup as a child activity. onTabChanged and
        // restoreDataAfterClosedSearchResults look it up in the LocalActivityManager by the tag
        // mapsTab.
        tabGoogleMapsDetailList.setContent(iMaps);
        tabGoogleMapsDetailList.setIndicator("Karte", res.getDrawable(R.drawable.ic_tab_karte));
        tabhostDetailList.addTab(tabGoogleMapsDetailList);
	
        // Tab 3
        tabEntfernung = tabhostDetailList.newTabSpec("entfernung");
        tabEntfernung.setContent(R.id.tab1);
        tabEntfernung.setIndicator("Entfernung", res.getDrawable(R.drawable.ic_tab_entfernung));
        tabhostDetailList.addTab(tabEntfernung);
        
        // Tab 4
        tabDauer = tabhostDetailList.newTabSpec("dauer");
        tabDauer.setContent(R.id.tab1);
        tabDauer.setIndicator("Dauer", res.getDrawable(R.drawable.ic_tab_dauer));
        tabhostDetailList.addTab(tabDauer);
        
        // Dauer-Tab nur bei Touren anzeigen
        boolean touren = getIntent().getBooleanExtra("touren", false);
        if(!touren) {
        	// Index 3 is the duration tab. The view is only hidden, so the tab still exists and
        	// keeps its index.
        	tabhostDetailList.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
        }
        
        // Tab NotShown
        tabNotShown = tabhostDetailList.newTabSpec("temporary");
        // The hidden tab at index 4 has no icon. While web data is still arriving, the sort
        // handlers send the user back to it so they never sort a partial list.
        tabNotShown.setContent(R.id.tab1);
        tabNotShown.setIndicator("NotShown", null);
        tabhostDetailList.addTab(tabNotShown);
        tabhostDetailList.getTabWidget().getChildTabViewAt(4).setVisibility(View.GONE);
        
        // Default tab is a hidden tab,
        // the shown tab is determined by the startmode of this activity
        tabhostDetailList.setCurrentTab(4);
        
        // The listener is set after setCurrentTab(4), so that first selection does not reach
        // onTabChanged. The later setCurrentTab calls in this method do reach it.
        tabhostDetailList.setOnTabChangedListener(this);	
		
		
		/**
		 * Abfragen der Übergabeparameter
		 * Ist Liste mit dem Merkzettel bedingt, wird der Paramater CASE ignoriert
		 */
		
		// Übergabe-Parameter prüfen
		if(savedInstanceState == null) {
		// On a fresh start CASE defaults to DETAILLIST. positions is null when the caller passes
		// no indexes.
		ON_MERKZETTEL = getIntent().getBooleanExtra("onMerkzettel", false);
		headerText = getIntent().getStringExtra("headerText");
		positions = getIntent().getIntArrayExtra("positions");
		thisCase = getIntent().getIntExtra("CASE", PopulateListTask.DETAILLIST);
		} else {
			// Aktuelle Lage wiederherstellen
			if(MainActivity.currentLocation == null) {
				// The location is stored as {latitude, longitude} by onSaveInstanceState. It is
				// rebuilt only when the static MainActivity.currentLocation is null, so a newer
				// fix already held there is not overwritten.
				double[] currentLoc = savedInstanceState.getDoubleArray("currentLocation");
				if(currentLoc != null) {
					Location curLoc = new Location("current");
					curLoc.setLatitude(currentLoc[0]);
					curLoc.setLongitude(currentLoc[1]);
					MainActivity.currentLocation = curLoc;
				}
			}
			ON_MERKZETTEL = savedInstanceState.getBoolean("onMerkzettel");
			headerText = savedInstanceState.getString("headerText");
			positions = savedInstanceState.getIntArray("positions");
			thisCase = savedInstanceState.getInt("CASE");
		}
		
		// Header setzen
		tabsHeader.setText(headerText);
		
		// Prüfen, ob Objekte geladen werden sollen, mit Merkzettel bedingt oder nicht
		populateListTask = new PopulateListTask();
		
		
		// The Merkzettel and callers without positions start the task with the case alone. The
		// TOPTIPPS and MERKZETTEL branches read no further parameters.
		if(ON_MERKZETTEL || positions == null) {
			// Tab 0 is selected before any data arrives, or the saved tab is selected after
			// recreation.
			int activeTab = 0;
			if(savedInstanceState != null) {
				activeTab = savedInstanceState.getInt("currentTab", 0);
			}
			tabhostDetailList.setCurrentTab(activeTab);
			populateListTask.execute(thisCase);
		} else {
			// On a fresh category start the hidden tab stays selected, and onProgressUpdate or
			// onPostExecute switch to tab 0 later. The task gets the case, positions[0],
			// positions[1] and touren, which doInBackground reads as dPos, parentPos and dTouren.
			int activeTab = 4;
			if(savedInstanceState != null) {
				activeTab = savedInstanceState.getInt("currentTab", 4);
				tabhostDetailList.setCurrentTab(activeTab);
			}
			
			// case: DetaillistTabactivity
			populateListTask.execute(thisCase, positions[0], positions[1], touren); // case , root -> index , sub -> subIndex, touren
		}
	}
	
	/**
	 * Saves exactly the keys onCreate reads back. The location is included only when one is known.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("onMerkzettel", ON_MERKZETTEL);
		outState.putString("headerText", headerText);
		outState.putIntArray("positions", positions);
		outState.putInt("CASE", thisCase);
		// Stores the tab index, not the tag. onCreate passes it straight to setCurrentTab.
		outState.putInt("currentTab", tabhostDetailList.getCurrentTab());
		
		if(MainActivity.currentLocation != null) {
			double[] currentLoc = {MainActivity.currentLocation.getLatitude(), MainActivity.currentLocation.getLongitude()};
			outState.putDoubleArray("currentLocation", currentLoc);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG,"onStop");

	}
	
	/**
	 * Cancels the load with interruption and stops the adapter's preview loader thread and its
	 * cache, so no work keeps running for a destroyed list.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"onDestroy");
		if(populateListTask != null)
		populateListTask.cancel(true);
		
		mbAdapter.getLvPreviewLoader().stopThread();
		mbAdapter.getLvPreviewLoader().clearCache();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");
		
		// Refresh MAP
		if(tabhostDetailList.getCurrentTab() == 1) {
			onTabChanged(mapsTab);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG,"onBackPressed");
	}
	
	/**
	 * The Merkzettel list offers editing instead of search. The home item is always added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if(ON_MERKZETTEL) { 
			menu.add(Menu.NONE, MENU_EDIT_MERKZETTEL, Menu.NONE, "Merkzettel bearbeiten").setIcon(R.drawable.ic_menu_edit);
		} else {
			menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Suchen").setIcon(R.drawable.ic_menu_search);
		}
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, "Startseite").setIcon(R.drawable.ic_menu_home);
		return true;
	}
	
	/**
	 * The edit item's title mirrors MERKZETTEL_DELETE_MODE. onOptionsItemSelected compares that
	 * title to decide which way to toggle, so the two strings must stay identical.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(MENU_EDIT_MERKZETTEL);
		if(mi != null) {
			if(MERKZETTEL_DELETE_MODE) {
				mi.setTitle("Bearbeiten fertig");
			} else {
				mi.setTitle("Merkzettel bearbeiten");
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		if(item.getItemId() == MENU_HOME) {
			Intent iMain = new Intent(DetailListTabActivity.this,MainActivity.class);
			// CLEAR_TOP brings back an existing MainActivity and removes the activities above it.
			// finish() then also closes this one.
			iMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iMain);
			finish();
		} else if(item.getItemId() == MENU_EDIT_MERKZETTEL) {
			if(item.getTitle().equals("Bearbeiten fertig")) {
				disableMerkzettelDeleteMode();
			} else {
				enableMerkzettelDeleteMode();
			}
		} else if(item.getItemId() == MENU_SEARCH) {
			onSearchRequested();
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
	
	/**
	 * OnClickListener for the clickevents in this Activity 
	 * 
	 */
	@Override
	public void onClick(View v) {
		if(v instanceof Button && ((Button)v).getText().equals("Fertig")) {
			disableMerkzettelDeleteMode();
		} else if (v instanceof ImageButton && v.getTag() != null) {
			
			// Close Button
			if(((String)v.getTag()).equals("CLOSESEARCH")) {
				// The search is closed first so the adapter shows detailArrayList again. Then the
				// header and the map overlays are restored from currentListData.
				closeSearchResults();
				
				// restore tab
				restoreDataAfterClosedSearchResults();
				
				// The full list is re-sorted for the current tab. On the map tab (1) and the
				// hidden tab (4) no sort runs.
				if(tabhostDetailList.getCurrentTab() == 0) {
					mbAdapter.sortByTitle();
				} 
				if(tabhostDetailList.getCurrentTab() == 2) {
					mbAdapter.sortByDistance();
				} 
				if (tabhostDetailList.getCurrentTab() == 3) {
					mbAdapter.sortByTime();
				}
			} else {
				// Else check if tag matches one of the objectids
				// in detailarraylist
				for (int i = 0; i < detailArrayList.size(); i++) {
					String tag = (String) v.getTag();
					if(tag != null) {
						// Objects are matched by their "id" string. The match is removed from the
						// shown list and from the stored Merkzettel.
						if(tag.equals(detailArrayList.get(i).optString("id"))) {
							JSONObject tmp = detailArrayList.get(i);
							detailArrayList.remove(i);
							mbAdapter.notifyDataSetChanged();
							
							// Remove object from merkzettel
							api.removeFromMerkzettel(tmp);
							
							// Delete & Rebuild currentListData-Array
							JSONArray tmp_array = new JSONArray();
							// currentListData is rebuilt from the remaining items so a later map
							// update shows the same objects as the list.
							for(JSONObject j : detailArrayList) {
								tmp_array.put(j);
							}
							currentListData = tmp_array;
							
							// When the last entry is removed, delete mode ends and a dialog that
							// cannot be cancelled explains how to fill the Merkzettel. Its Ok
							// button closes the activity.
							if(detailArrayList.size() == 0) {
								disableMerkzettelDeleteMode();
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle("Ihr Merkzettel ist leer")
									   .setMessage("Sie können den Merkzettel über den Menüpunkt 'Mehr' in der Touren- bzw. POI-Detailansicht befüllen.")
								       .setCancelable(false)
								       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
								       {
								           public void onClick(DialogInterface dialog, int id) 
								           {
								        	   finish();
								        	   ON_MERKZETTEL = false;
								           }
								       });
								AlertDialog alert = builder.create();
								alert.show();
								break;
							}
						}
					}
				}	
			}
		}
	}


	/**
	 * While search results are shown, the adapter lists searchedArrayList, so the position indexes
	 * that list. The detail view is told to open a tour only when "type" is "tour".
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject currentJSON;
		if(searchedArrayList != null && searchedArrayList.size() != 0) {
			currentJSON = searchedArrayList.get(position);
		} else {
			currentJSON = detailArrayList.get(position);
		}
		boolean touren = false;
		String objectId = "";
		String title = ""; 
		// If "id" or "title" is missing, the catch leaves the values read so far. The detail
		// activity still starts, with empty strings where nothing was read.
		try {
			objectId = currentJSON.getString("id");
			
			if(currentJSON.optString("type").equals("tour"))
				touren = true;
			else
				touren = false;
			
			title = currentJSON.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent i = new Intent(DetailListTabActivity.this,DetailsTabActivity.class);
		i.putExtra("headerText", title);
		i.putExtra("touren", touren);
		i.putExtra("objectId", objectId);
		
		startActivity(i);
	}

	/**
	 * On the Merkzettel list every long click offers removal. Elsewhere the Merkzettel membership
	 * of the object decides whether removal or adding is offered. Returning true consumes the long
	 * click so onItemClick does not also run.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		
		final JSONObject currentJSON;
		
		if(searchedArrayList != null && searchedArrayList.size() > 0) {
			currentJSON = searchedArrayList.get(position);
		} else {
			currentJSON = detailArrayList.get(position);
		}
		
		if(ON_MERKZETTEL || api.isInMerkzettel(currentJSON)) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage("Wollen Sie das Objekt vom Merkzettel entfernen?")
				.setCancelable(false)
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						api.removeFromMerkzettel(currentJSON);
						
						// Only the Merkzettel list drops the row and rebuilds currentListData.
						// Category and top-tip lists keep the object visible after it leaves the
						// Merkzettel.
						if(ON_MERKZETTEL) {
							detailArrayList.remove(position);
							mbAdapter.notifyDataSetChanged();
							
							JSONArray tmp_array = new JSONArray();
							for(JSONObject j : detailArrayList) {
								tmp_array.put(j);
							}
							currentListData = tmp_array;
						}
						// The empty-list dialog closes the activity when its Ok button is pressed.
						if(detailArrayList.size() == 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
							builder.setTitle("Ihr Merkzettel ist leer")
								   .setMessage("Sie können den Merkzettel über den Menüpunkt 'Mehr' in der Touren- bzw. POI-Detailansicht befüllen.")
							       .setCancelable(false)
							       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
							       {
							           public void onClick(DialogInterface dialog, int id) 
							           {
							        	   finish();
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
							
						}
					}
				});
			adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog aDialog = adb.create();
			aDialog.show();
			
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage("Wollen Sie das Objekt zum Merkzettel hinzufügen?")
				.setCancelable(false)
				.setPositiveButton("Ja", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						api.addToMerkzettel(currentJSON);
					}
				});
			adb.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog aDialog = adb.create();
			aDialog.show();	
		}	
		return true;
	}

	// OnTabChangeListener
	@Override
	public void onTabChanged(String tabId) {
		
		// The map is updated only once currentListData exists and no web load is running.
		if(tabId.equals(mapsTab) && currentListData != null) { // Thats the mapstab
			if(recievingDataFromWeb)
				return;
			
			// Which map implementation is used comes from the static MapsGroup.CURRENT_MAP. Both
			// branches pass their data the same way.
			if(MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE) {
				GoogleMaps tmpGM = ((MapsGroup)this.getLocalActivityManager().getActivity(tabId)).getGoogleMapsActivity();
				Intent iMap = tmpGM.getIntent();
				// Search hits take precedence over the full list. If hits exist but
				// searchedListData is null, the map keeps its previous extras.
				if(searchedArrayList != null && searchedArrayList.size() > 0) {
					if(searchedListData != null) {
						iMap.putExtra("Overlay", true);
						iMap.putExtra("Overlays", searchedListData.toString());
					}	
				} else {
					iMap.putExtra("Overlay", true);
					iMap.putExtra("Overlays", currentListData.toString());
				}
				
				tmpGM.refreshLastKnownLocation();
				
				// Top tips and the Merkzettel mix objects from different categories, so the map is
				// told to use more than one icon type. DETAILLIST uses a single type.
				boolean multipleIcons = thisCase != PopulateListTask.DETAILLIST;
				iMap.putExtra("multipleIcons", multipleIcons);
				// The overlays are read from the map activity's own intent extras, so the extras
				// must be set before populateOverlays runs.
				tmpGM.populateOverlays(false, multipleIcons);
			}
			
			if(MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE) {
				OpenStreetMap tmpOSM = ((MapsGroup)this.getLocalActivityManager().getActivity(tabId)).getOpenStreetMapActivity();
				Intent iMap = tmpOSM.getIntent();
				if(searchedArrayList != null && searchedArrayList.size() > 0) {
					if(searchedListData != null) {
						iMap.putExtra("Overlay", true);
						iMap.putExtra("Overlays", searchedListData.toString());
					}	
				} else {
					iMap.putExtra("Overlay", true);
					iMap.putExtra("Overlays", currentListData.toString());
				}
				
				tmpOSM.refreshLastKnownLocation();
				
				boolean multipleIcons = thisCase != PopulateListTask.DETAILLIST;
				iMap.putExtra("multipleIcons", multipleIcons);
				tmpOSM.populateOverlays(false, multipleIcons);
			}
		} else if (tabId.equals("dauer")) {
			if(recievingDataFromWeb)
			{
				// Data is not set yet, switch back to the hidden tab
				tabhostDetailList.setCurrentTab(4);
				return;
			}
			// Disable Fastscrollthumb
			detailList.setFastScrollEnabled(false);
			mbAdapter.sortByTime();
			// Enable Fastscrollthumb
			detailList.setFastScrollEnabled(true);
			updateListSectioner();
			detailList.setAdapter(mbAdapter);
		} else if (tabId.equals("entfernung")) {
			if(recievingDataFromWeb)
			{
				// Data is not set yet, switch back to the hidden tab
				tabhostDetailList.setCurrentTab(4);
				return;
			}
			// Disable Fastscrollthumb
			detailList.setFastScrollEnabled(false);
			mbAdapter.sortByDistance();
			// Enable Fastscrollthumb
			detailList.setFastScrollEnabled(true);
			updateListSectioner();
			detailList.setAdapter(mbAdapter);
		} else if (tabId.equals("alphabetisch")) {
			// Unlike the other two list tabs, the return to the hidden tab needs no early return,
			// because the work sits in the else branch.
			if(recievingDataFromWeb)
			{
				// Data is not set yet, switch back to the hidden tab
				tabhostDetailList.setCurrentTab(4);
			}else {
				// Disable Fastscrollthumb
				detailList.setFastScrollEnabled(false);
				mbAdapter.sortByTitle();		
				// Enable Fastscrollthumb
				detailList.setFastScrollEnabled(true);
				updateListSectioner();
				detailList.setAdapter(mbAdapter);
			}
		}
	}
	
	/**
	 * Does nothing unless a search has run. The hit list is cleared in place, and onItemClick and
	 * onItemLongClick then fall back to detailArrayList because the list is empty.
	 */
	public void closeSearchResults() {
		if(searchedArrayList != null) {
			searchedArrayList.clear();
			searchedListData = null;
			mbAdapter.setElements(detailArrayList);
			mbAdapter.notifyDataSetChanged();
			detailList.setAdapter(mbAdapter);	
			
			LinearLayout searchCloseBtnLayout = (LinearLayout) findViewById(R.id.searchCloseButton);
			searchCloseBtnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the header saved at the first search. If the map tab is shown, the full
	 * currentListData is pushed to the map, with multiple icon types for every case except
	 * DETAILLIST.
	 */
	private void restoreDataAfterClosedSearchResults() {
		tabsHeader.setText(currentHeaderText);
		if(tabhostDetailList.getCurrentTabTag().equals(mapsTab)) {
			if(MapsGroup.CURRENT_MAP == MapsGroup.MAP_GOOGLE) {
				GoogleMaps tmpGM = ((MapsGroup)this.getLocalActivityManager().getActivity(mapsTab)).getGoogleMapsActivity();
				Intent iMap = tmpGM.getIntent();

				iMap.putExtra("Overlay", true);
				iMap.putExtra("Overlays", currentListData.toString());
				
				tmpGM.refreshLastKnownLocation();
				
				tmpGM.populateOverlays(false, thisCase != PopulateListTask.DETAILLIST);
			}
			
			if(MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE) {
				OpenStreetMap tmpOSM = ((MapsGroup)this.getLocalActivityManager().getActivity(mapsTab)).getOpenStreetMapActivity();
				Intent iMap = tmpOSM.getIntent();		
				iMap.putExtra("Overlay", true);
				iMap.putExtra("Overlays", currentListData.toString());
				
				tmpOSM.refreshLastKnownLocation();
				
				tmpOSM.populateOverlays(false, thisCase != PopulateListTask.DETAILLIST);
			}
		}
	}
	
	/**
	 * Returning false on the Merkzettel list suppresses the search UI, so no search intent reaches
	 * onNewIntent from there.
	 */
	@Override
	public boolean onSearchRequested() {
		if(ON_MERKZETTEL)
			return false;
		else
			return super.onSearchRequested();
	}
	
	// AsyncTask to search within the objects of the current category
	public class SearchTask extends AsyncTask<String, Object, ArrayList<JSONObject>> {
		
		/**
		 * Set from the last parameter in doInBackground while still URL-encoded. onPostExecute
		 * decodes it for the header.
		 */
		private String searchString;
		
		@Override
		protected void onPreExecute() {
			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		/**
		 * Runs one web search per category id and merges the "data" arrays. A null response from
		 * any category aborts the whole search. Hits are taken only from objects already in
		 * detailArrayList, matched by "id", so the search never adds new items. For example,
		 * params {"c1","c2","berg"} makes two calls and uses "berg" as the query.
		 */
		@Override
		protected ArrayList<JSONObject> doInBackground(String... params) {
			// The category ids come first, the query last.
			searchString = params[params.length - 1];
			JSONArray data = new JSONArray();
			for (int c = 0; c < params.length - 1; c++) {
				JSONObject datalist = api.searchOnWeb(searchString, params[c]);
				
				if(datalist == null)
					return null;
				
				JSONArray part = datalist.optJSONArray("data");
				for (int k = 0; k < part.length(); k++) {
					data.put(part.opt(k));
				}
			}
			
			// Initialize Search Results
			ArrayList<JSONObject> hits = new ArrayList<JSONObject>();
			
			// Map the results onto the loaded list objects
			for (int j = 0 ; j < data.length(); j++) {
				JSONObject tmp = data.optJSONObject(j);
				// Each result is paired with the first loaded object that has the same id. The
				// loaded object is added, so hits carry the list's own data.
				for (int i = 0; i < detailArrayList.size(); i++) {
					if(tmp.optString("id").equals(detailArrayList.get(i).optString("id"))) {
						hits.add(detailArrayList.get(i));
						break;
					}
				}
			}
			
			// Just sort by name if results are received
			if(hits.size() > 0) {
				Collections.sort(hits, new JSONAlphabetComparator());
			} else {
				// No matching hits are treated like a failed search, so the adapter and
				// searchedArrayList keep what is shown.
				return null;
			}
			
			return hits;
		}
		
		@Override
		protected void onPostExecute(ArrayList<JSONObject> result) {
			ON_PROGRESS = false;
			// The dialog may never have been shown if the search finished within the 400 ms delay.
			if(MyDialog != null && MyDialog.isShowing()) {
				MyDialog.dismiss();
			}
			// A null result covers both a failed request and a search without hits.
			if(result == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
				builder.setTitle("Kein Ergebnis")
					   .setMessage("Die Suche war leider erfolglos")
					   .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				       {
				           public void onClick(DialogInterface dialog, int id) 
				           {
				        	   dialog.dismiss();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The shown results and the ones that clicks and the map read change together, on
				// the UI thread.
				searchedArrayList = result;
				searchedListData = new JSONArray();
				for(JSONObject j : searchedArrayList) {
					searchedListData.put(j);
				}
				mbAdapter.setElements(result);
				// The indexer is rebuilt for the hit list, and fast scroll is toggled so the thumb
				// matches it.
				detailList.setFastScrollEnabled(false);
				mbAdapter.initializeSectionIndexer();
				detailList.setFastScrollEnabled(true);
				updateListSectioner();
				mbAdapter.notifyDataSetChanged();
				detailList.setAdapter(mbAdapter);
				
				// Get Searchstring
				try {
					searchString = URLDecoder.decode(searchString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "searchTask: encode error");
				}
				
				// The header before the first search is saved so closing the search can restore it.
				if(findViewById(R.id.searchCloseButton).getVisibility() != View.VISIBLE)
					currentHeaderText = tabsHeader.getText().toString();
				tabsHeader.setText("Suche nach \u201E" + searchString + "\u201D");
				
				// Display results
				// Update MAP
				if(tabhostDetailList.getCurrentTab() == 1)
					onTabChanged("karteListe");
				else {
					if(tabhostDetailList.getCurrentTab() == 2) {
						mbAdapter.sortByDistance();
					}
					if (tabhostDetailList.getCurrentTab() == 3) {
						mbAdapter.sortByTime();
					}
				}
				
				// Create Close Button View
				LinearLayout searchCloseBtnLayout = (LinearLayout) findViewById(R.id.searchCloseButton);
				// The close button's first child is tagged CLOSESEARCH so that onClick routes it
				// to closeSearchResults.
				searchCloseBtnLayout.setLayoutAnimation(
						AnimationUtils.loadLayoutAnimation(
								DetailListTabActivity.this,
								R.anim.layout_animation_row_left_slide
						)
				);
				// Buttons
				View button = ((LinearLayout)searchCloseBtnLayout).getChildAt(0); // Close Button
				button.setTag("CLOSESEARCH");
				button.setOnClickListener(DetailListTabActivity.this);
				
				searchCloseBtnLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// AsyncTask To Populate DetailList
	public class PopulateListTask extends AsyncTask<Object, Object, Object>
	{
		
		// Tasktypen für die Detailliste
		public static final int DETAILLIST = 1;
		
		public static final int DETAILLIST_TOPTIPPS = 2;
		
		public static final int DETAILLIST_MERKZETTEL = 3;
		
		private int currentCase = 0;
		
		/**
		 * ON_PROGRESS is set before the delayed dialog is scheduled. The first published item
		 * clears it again.
		 */
		@Override
		protected void onPreExecute() {
			ON_PROGRESS = true;
			maybeShowProgressDialog();
			progressBarDetailList.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Object doInBackground(Object... p){
			// erwartet den Case und ggf. die Indizes des zu ladenden SubMenus
			currentCase = (Integer) p[0];
			switch (currentCase) {
				case DETAILLIST : {
					// Parameter order is case, dPos, parentPos and dTouren, matching the execute
					// call in onCreate.
					int dPos = (Integer) p[1];
					int parentPos = (Integer) p[2];
					boolean dTouren = (Boolean) p[3];
					try {
						// The flag is set before the cache read and cleared as soon as the read
						// succeeds. It stays true only on the web path, where it holds the tabs on
						// the hidden tab.
						recievingDataFromWeb = true;
						// Reset Sectionindex to be sure indexer is build correctly
						mbAdapter.resetSectionIndexer();
						try {
							// An IOException means the category is not on internal storage, which
							// sends the load to the web branch in the catch.
							currentListData = api.recieveJSONArray(parentPos, dPos, dTouren);
							
							// File was found on Internalstorage,
							// received jsonarray
							recievingDataFromWeb = false;
							
							// An empty cached array clears ON_PROGRESS so the delayed dialog does
							// not appear.
							if(currentListData.length() == 0) {
								ON_PROGRESS = false;	
							}
							for (int i = 0; i < currentListData.length(); i++) {
								publishProgress(currentListData.getJSONObject(i));
							}
							
							// Update the cached category in a helper thread
							(new Thread(new Runnable() {
								
								@Override
								public void run() {
									api.updateCategory(api.getCategoryID(parentPos, dPos, dTouren), currentListData, dTouren);			
								}
							})).start();
														
						} catch (IOException e) {
							// Data is not on internal storage, get it from web
							Log.d(TAG, "PopulateListTask: File not found -> get data from web");
							
							currentListData = new JSONArray();
							
							// A null request array ends the switch with an empty currentListData.
							// onPostExecute then shows the connection error.
							String[] requests = api.createObjectsRequestString(parentPos, dPos, dTouren);
							if(requests == null) {
								Log.d(TAG, "RequestStrings null, break AsyncTask");
								break;
							}
							
							// Using ArrayList to sort elements correctly
							ArrayList<JSONObject> arrayToSort = new ArrayList<JSONObject>();
							for (int j = 0; j < requests.length; j++) {
								if(isCancelled())
									break;	
								JSONObject fromWeb;
								// Tours are fetched with full data and POIs with minimal data. The
								// answer holds its objects under "tour" or "poi" to match.
								if(dTouren)
									fromWeb = api.getObjectsDataFromWeb(requests[j]);
								else
									fromWeb = api.getObjectsDataMinimalFromWeb(requests[j]);
								if(fromWeb != null) {
									JSONArray oids;
									if(dTouren)
										oids = fromWeb.getJSONArray("tour");
									else
										oids = fromWeb.getJSONArray("poi");
									for (int i = 0; i < oids.length(); i++) {
										if(isCancelled())
											break;
										
										JSONObject toSave = api.prepareJSONToSave(oids, dTouren, i);
										publishProgress(toSave);
										// Each object is published at once in arrival order and
										// also collected for the later alphabetical sort.
										arrayToSort.add(toSave);
									}
								}
							}
							
							// Only a load that ran to the end is sorted, stored as currentListData
							// and written to "oids-" plus the category id. The last-modified
							// record is written only if the file write succeeded.
							if(!isCancelled()) {
								// Sorting Categories by name
								Collections.sort(arrayToSort, new JSONAlphabetComparator());
								
								for(JSONObject k : arrayToSort) {
									currentListData.put(k);
								}
								
								if (api.writeJSONToInternalStorage("oids-" + api.getCategoryID(parentPos, dPos, dTouren), Context.MODE_PRIVATE, currentListData.toString().getBytes()))
									api.writeLastModifiedToInternalStorage(api.getCategoryID(parentPos, dPos, dTouren));
								arrayToSort.clear();
								Log.d(TAG, "PopulateListTask: Data from web cached to internalStorage");
							} else {
								// After a cancel the flag is cleared, so onPostExecute does not
								// treat the load as still running.
								recievingDataFromWeb = false;
							}
						}	
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				}
				// Top tips are read only from the "oids-toptipps" file. If the file is missing,
				// the task ends with an empty list.
				case DETAILLIST_TOPTIPPS : {
					// Reset Sectionindex to be sure indexer is build correctly
					mbAdapter.resetSectionIndexer();
					try {
						try {
							currentListData = api.recieveTopTippsJSONArray("oids-toptipps");
						} catch (IOException e) {
							// Could not find a file on internalstorage
							// representing toptipps data
							ON_PROGRESS = false;
							e.printStackTrace();
							break;
						}
						
						if(currentListData.length() == 0) {
							ON_PROGRESS = false;	
						}
					
						// Get ListData
						for(int i = 0; i < currentListData.length(); i++) {
							publishProgress(currentListData.getJSONObject(i));
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				}
				// This branch has no break and falls into default, which only breaks.
				case DETAILLIST_MERKZETTEL : {
					// Reset Sectionindex to be sure indexer is build correctly
					mbAdapter.resetSectionIndexer();
					try {
						currentListData = api.recieveMerkzettelJSONArray("merkzettel");
						
						// merkzettel doesnt exist
						if(currentListData.length() == 0) {
							ON_PROGRESS = false;	
						}
						
						// Get ListData
						for(int i = 0; i < currentListData.length(); i++) {
							publishProgress(currentListData.getJSONObject(i));
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				default :
					break;
			}
			return null;
		}
		
		/**
		 * Update entry list
		 */
		@Override
		protected void onProgressUpdate(Object... update) {
			// Clearing ON_PROGRESS on the first item keeps the delayed dialog from opening once
			// data is arriving. A dialog already shown is dismissed below.
			ON_PROGRESS = false;
		
			switch (currentCase) {
				case DETAILLIST : {
					if(MyDialog != null && MyDialog.isShowing())
						MyDialog.dismiss();
					
					// A cache load leaves the hidden tab at its first item. A web load stays on
					// the hidden tab until onPostExecute.
					if(!recievingDataFromWeb && tabhostDetailList.getCurrentTab() == 4) {
						tabhostDetailList.setCurrentTab(0);
					}
					detailArrayList.add((JSONObject) update[0]);
					mbAdapter.notifyDataSetChanged();				
				
					break;
				}
				case DETAILLIST_TOPTIPPS : {
					if(MyDialog != null && MyDialog.isShowing())
						MyDialog.dismiss();
					detailArrayList.add((JSONObject) update[0]);
					mbAdapter.notifyDataSetChanged();
					
					break;
				}
				case DETAILLIST_MERKZETTEL : {
					if(MyDialog != null && MyDialog.isShowing())
						MyDialog.dismiss();
					detailArrayList.add((JSONObject) update[0]);
					mbAdapter.notifyDataSetChanged();
											
					break;
				}
				default :{
					break;
				}
			}
		}
		
		@Override
		protected void onPostExecute(Object result) {
			ON_PROGRESS = false;
			// A load that published nothing leaves the delayed progress dialog open.
			if(MyDialog != null && MyDialog.isShowing())
				MyDialog.dismiss();
			switch(currentCase) {
				case DETAILLIST : {
					progressBarDetailList.setVisibility(View.GONE);
					
					// No entries loaded
					if(mbAdapter.getCount() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
						builder.setTitle("Verbindungsfehler")
							   .setMessage("Die Daten konnten nicht geladen werden, bitte überprüfen Sie Ihre Internetverbindung.")
							   .setCancelable(false)
						       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
						       {
						           public void onClick(DialogInterface dialog, int id) 
						           {
						        	   finish();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();

					}
					
					// Disable Fastscrollthumb
					if(!recievingDataFromWeb) {
						detailList.setFastScrollEnabled(false);
						mbAdapter.initializeSectionIndexer();
						// Enable Fastscrollthumb
						detailList.setFastScrollEnabled(true);
						updateListSectioner();
						mbAdapter.notifyDataSetChanged();
					} 
					// The flag is cleared before the tab switch so onTabChanged for tab 0 sorts
					// instead of returning to the hidden tab.
					recievingDataFromWeb = false;
					
					// A web load kept the hidden tab 4; tab 0 sorts its items, which came in
					// arrival order, and builds the indexer. A cache load is already in
					// alphabetical order. Other tabs are re-dispatched so they sort or update the
					// map.
					if(tabhostDetailList.getCurrentTab() == 4) {
						tabhostDetailList.setCurrentTab(0);
					} else if(tabhostDetailList.getCurrentTab() != 0) {
					onTabChanged(tabhostDetailList.getCurrentTabTag());
					}
					
					break;
				}
				case DETAILLIST_TOPTIPPS : {
					progressBarDetailList.setVisibility(View.GONE);
					// Disable Fastscrollthumb
					detailList.setFastScrollEnabled(false);
					mbAdapter.initializeSectionIndexer();
					// Enable Fastscrollthumb
					detailList.setFastScrollEnabled(true);
					updateListSectioner();
					mbAdapter.notifyDataSetChanged();
					// Tab 0 needs no dispatch because the indexer was just built for the list.
					if(tabhostDetailList.getCurrentTab() != 0) {
						onTabChanged(tabhostDetailList.getCurrentTabTag());
					}
					break;
				}
				case DETAILLIST_MERKZETTEL : {
					progressBarDetailList.setVisibility(View.GONE);
					// Merkzettel is empty
					if(detailArrayList.size() == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DetailListTabActivity.this);
						builder.setTitle("Ihr Merkzettel ist leer")
							   .setMessage("Sie können den Merkzettel über den Menüpunkt 'Mehr' in der Touren- bzw. POI-Detailansicht befüllen.")
							   .setCancelable(false)
						       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
						       {
						           public void onClick(DialogInterface dialog, int id) 
						           {
						        	   finish();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();

					} else {
						// Disable Fastscrollthumb
						detailList.setFastScrollEnabled(false);
						mbAdapter.initializeSectionIndexer();
						// Enable Fastscrollthumb
						detailList.setFastScrollEnabled(true);
						updateListSectioner();
						mbAdapter.notifyDataSetChanged();
						if(tabhostDetailList.getCurrentTab() != 0) {
							onTabChanged(tabhostDetailList.getCurrentTabTag());
						}
					}
					
					break;
				}
			}
			// The reset lets later progress updates on the same task fall through to default.
			currentCase = 0;
		}
	}
	
	// Shows the progress dialog if loading still runs after 400 ms
	public void maybeShowProgressDialog() {
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(ON_PROGRESS && !isFinishing())
				MyDialog=ProgressDialog.show(DetailListTabActivity.this, "", " Wird geladen ... ", true, true,
				    	     new DialogInterface.OnCancelListener() {
				    	         public void onCancel(DialogInterface arg0) {
				    	        	 arg0.dismiss();
				    	        	 finish();
				    	         }
				    	     });
			}
		};
		Thread maybe = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(400);
					progressHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}		
		});
		maybe.start();
	}
	
	// Alternates the list width between full width and one pixel less to refresh the fast scroll thumb
	public void updateListSectioner() {
		int newWidth;
		if(FLAG_THUMB_PLUS) {
			newWidth = -1;
		} else {
			newWidth = detailList.getWidth() - 1;
		}
		// Height -1 keeps the list at MATCH_PARENT height.
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(newWidth, -1);
		detailList.setLayoutParams(l);
		FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only search intents are handled. Other new intents are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			handleSearchIntent(intent);
		}
	}
	
	/**
	 * Collects the distinct category ids of the loaded items and appends the URL-encoded query as
	 * the last parameter, the order SearchTask expects. The LinkedHashSet keeps the first-seen
	 * order, so items from categories a, b, a give {"a","b",query}. If encoding fails, the query
	 * parameter stays empty.
	 */
	private void handleSearchIntent(Intent intent) {
		// Each category of the shown list is searched once; top tips mix categories, and a list
		// that is still empty has none, so its search finds nothing.
		LinkedHashSet<String> categoryIds = new LinkedHashSet<String>();
		for(JSONObject obj : detailArrayList) {
			categoryIds.add(obj.optString("categoryid"));
		}
		
		String query = intent.getStringExtra(SearchManager.QUERY);
		String encoded = "";
		try {
			encoded = URLEncoder.encode(query.trim(), "UTF-8");
			Log.v("ENCODED", encoded);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Encode Fehler.");
			e.printStackTrace();
		}
		ArrayList<String> params = new ArrayList<String>(categoryIds);
		params.add(encoded);
		new SearchTask().execute(params.toArray(new String[0]));
	}
	
	/**
	 * Only rows that currently have views get a remove icon. Each row's first child is a
	 * LinearLayout holding the ImageButton, which is tagged with the id of the object at
	 * firstVisible + i, the list position that row shows.
	 */
	private void enableMerkzettelDeleteMode() {
		// Set visibility of all remove-Icons
		LinearLayout customListItem;
		LinearLayout buttonLayout;
		int firstVisible = detailList.getFirstVisiblePosition();
		for (int i = 0; i < detailList.getChildCount();  i++) {
			customListItem = (LinearLayout) detailList.getChildAt(i);
			buttonLayout = (LinearLayout) customListItem.getChildAt(0);
			buttonLayout.setLayoutAnimation(
					AnimationUtils.loadLayoutAnimation(
							this,
							R.anim.layout_animation_row_right_slide
					)
			);
			ImageButton tmpButton =(ImageButton) buttonLayout.getChildAt(0);
			tmpButton.setOnClickListener(this);
			// Child views start at the first visible list position
			tmpButton.setTag(detailArrayList.get(firstVisible + i).optString("id"));
			buttonLayout.setVisibility(View.VISIBLE);
		}
		// Bottom padding makes room for the "Fertig" button bar shown below the list.
		int adjust = this.getResources().getDimensionPixelSize(R.dimen.merkzettel_mode_list_margin_bottom);
		mbAdapter.setDeleteModeEnabled(true);
		MERKZETTEL_DELETE_MODE = true;
		detailList.setPadding(0, 0, 0, adjust);
		detailList.invalidate();
		
		// Fertig - Button
		RelativeLayout detailListBtnLayout = (RelativeLayout) findViewById(R.id.detailListButton);
		detailListBtnLayout.setLayoutAnimation(
				AnimationUtils.loadLayoutAnimation(
						this,
						R.anim.layout_animation_row_right_slide
				)
		);
		// Buttons
		View button = detailListBtnLayout.getChildAt(0); // Fertig Button
		// onClick recognises this button by its text "Fertig", not by its id.
		button.setOnClickListener(this);
		detailListBtnLayout.setVisibility(View.VISIBLE);
	}
	
	private void disableMerkzettelDeleteMode() {
		// Hide all remove-Icons
		LinearLayout customListItem;
		// The loop runs over the data size, but getChildAt returns null beyond the existing row
		// views, which is why null is checked.
		for (int i = 0; i < detailArrayList.size(); i++) {
			customListItem = (LinearLayout) detailList.getChildAt(i);	
			if(customListItem != null)
				customListItem.getChildAt(0).setVisibility(View.GONE);
		}
		
		RelativeLayout detailListButton = (RelativeLayout) findViewById(R.id.detailListButton);
		detailListButton.setVisibility(View.GONE);
		mbAdapter.setDeleteModeEnabled(false);
		MERKZETTEL_DELETE_MODE = false;
		detailList.setPadding(0, 0, 0, 0);
		detailList.invalidate();
	}
	
}
