/*
 * Shows an optional splash screen, then builds a main menu list from label and target pairs in the
 * navigationItems string array, and sends each entry either to another activity or to a web page
 * held as a child of a ViewFlipper. The initializeApp runnable does all view and API setup, so
 * fields such as hauptliste, flipper, moreWebView and api stay null until it has run, and
 * onBackPressed, onOptionsItemSelected, onConfigurationChanged and onResume test for that.
 * Location updates from GPS, or from the network after the user declines GPS, are written into the
 * static currentLocation. A background UpdateTask refreshes the stored top tips and category trees
 * through OAApi and can insert the "Top Tipps" entry into the list afterwards.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import de.mirorix.utils.MyAnimations;
import de.mirorix.utils.MyWebViewClient;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * Listens for clicks on the main list items and, through the same object, on the back and forward
 * buttons of the web pages.
 */
public class MainActivity extends Activity			implements	AdapterView.OnItemClickListener, OnClickListener {
														
	// An Adapter for our filled ListViews
	private DefaultListAdapter 	adapterMainMenu;
	
	/**
	 * Child 0 is the main list; each later child is a web page inflated in initializeApp, in the
	 * order its entry appears in navigationItems.
	 */
	private ViewFlipper			flipper;
	private ListView 			hauptliste;
	private WebView				moreWebView;
	private ViewSwitcher		moreSwitcher;
	
	private LocationManager 	locationManager;
	private LocationListener 	locationListener;
	/**
	 * Static and public, so other classes can read it; it stays null until the listener receives
	 * its first fix.
	 */
	public  static Location 	currentLocation;
	
	private Resources 			resources;
	
	private static final int 	MENU_MORE = Menu.FIRST; 

	/**
	 * The dialog handler matches these labels by text, so renaming one means changing its equals
	 * check as well.
	 */
	private final CharSequence[] 	MENU_MORE_ITEMS = {"Impressum", "Anmerkungen" };
	
	// a HashMap to save the property of the menulist (tuples)
	private	HashMap<String, String> 		shortcuts;  
	// a Vector to fill the mainmenulist (strings) 
	private Vector<String> 					vecMainMenu;
	
	/**
	 * The page last loaded from the flipper; its tag URL is compared on the next click so that the
	 * same page is not loaded again.
	 */
	private WebView 						currentWebView;
	private ImageButton						buttonBack;
	private ImageButton 					buttonForward;
	private LayoutInflater 					mInflater;
	/**
	 * Flat array of alternating entries: even index is the label, odd index is the target URI. An
	 * odd length makes the i+1 access fail.
	 */
	private	String[]						addNavItems;
	
	/**
	 * onItemClick sets these to 0 and false after showing a page, so a later Back jumps straight
	 * to child 0; while the flag is true, Back steps one child back instead.
	 */
	private int								BACKWARDS_POSITION;
	private boolean 						JUST_BACKWARDS 		= true;
	private boolean 						topTippsNeeded 		= false;
	
	/**
	 * Pair index of the toptips entry, used as its list index; it matches the list only when no
	 * earlier pair was skipped.
	 */
	private int 							topTippsMenuPosition;
	
	private OAApi 							api;
	
	private static final String TAG = "MainActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        resources = getResources();

        final boolean uses_splash = resources.getBoolean(R.bool.splash_screen);

        // The splash runs only on a fresh start; when the activity is recreated with saved state,
        // setup runs at once.
        if (uses_splash && savedInstanceState == null) {
            // splash screen
            setContentView(R.layout.splash);

            // Portrait is locked during the splash and released at the end of initializeApp.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            final long splashTime = resources.getInteger(R.integer.splash_time);

			// The wait runs on a separate thread so the UI thread is not blocked; setup is then
			// posted back, because it touches views.
			Thread splashTimer = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(splashTime);
					} catch (InterruptedException e) {
						// An interrupt ends the wait early, and setup still runs.
						e.printStackTrace();
					}
					runOnUiThread(initializeApp);
				}
			});

			splashTimer.start();
		} else {
			initializeApp.run();
			
		}
    }
	
	/**
	 * Kept as a field so onCreate can either run it directly or have the splash thread post it.
	 */
	private Runnable initializeApp = new Runnable() {
		@Override
		public void run() {
	    	// Back during the splash finishes the activity before the timer ends.
	    	if (isFinishing())
	    		return;
	    	api						= OAApi.instance(MainActivity.this);
	        setContentView(R.layout.main);
	    	
	    	flipper 				= (ViewFlipper) findViewById(R.id.ViewFlipper01);
	    	moreSwitcher			= (ViewSwitcher) findViewById(R.id.ImpressumSwitcher);
	        hauptliste 				= (ListView) findViewById(R.id.hauptliste);
	        moreWebView				= (WebView) findViewById(R.id.impressum);
	        
	        moreSwitcher.setInAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_in));
	        moreSwitcher.setOutAnimation(AnimationUtils.loadAnimation(MainActivity.this, android.R.anim.fade_out));
	        // initialize menu list
			vecMainMenu 			= new Vector<String>();
			
			adapterMainMenu 		= new DefaultListAdapter(MainActivity.this, vecMainMenu);
			
			shortcuts 				= new HashMap<String, String>();
	
			hauptliste.setAdapter(adapterMainMenu);
	
			hauptliste.setOnItemClickListener(MainActivity.this);
			mInflater				= LayoutInflater.from(MainActivity.this);
	        // extract data from string array and add String items to our vector    
			addNavItems 			= resources.getStringArray(R.array.navigationItems);	
		   
			for (int i=0; i<addNavItems.length; i=i+2) {
				if ( ! (addNavItems[i+1].startsWith("http://") || addNavItems[i+1].startsWith("https://") || addNavItems[i+1].startsWith("file://") ) ) {
			        if ( addNavItems[i+1].startsWith("menu://categories") || addNavItems[i+1].startsWith("menu://tours") || addNavItems[i+1].startsWith("menu://memos") || addNavItems[i+1].startsWith("menu://map") || addNavItems[i+1].startsWith("menu://toptips") ) {
			        	// Top tips are not listed yet; the entry is inserted later at its pair
			        	// position, once data exists.
			        	if (addNavItems[i+1].startsWith("menu://toptips")) {
			        		topTippsNeeded = true;
			        		topTippsMenuPosition = i/2;
			        	}
			        	else {
			        		vecMainMenu.add(addNavItems[i]);
			        		adapterMainMenu.notifyDataSetChanged();
			        	}
			        }
			        else if (addNavItems[i+1].startsWith("shortcut://poi") || addNavItems[i+1].startsWith("shortcut://tour")) {
			        	vecMainMenu.add(addNavItems[i]);
			        	shortcuts.put(addNavItems[i], addNavItems[i+1]);
			        	adapterMainMenu.notifyDataSetChanged();
			        }
				}
				
				// Webviews will be added as views to our viewflipper.
				else {
					// Inflated without a parent and then attached to the flipper, one page per web
					// entry.
					View tmp = mInflater.inflate(R.layout.webviews, null, false);
					
					TextView title = (TextView) tmp.findViewById(R.id.webViewTitle);
					title.setText(addNavItems[i]);
					
					WebView webView = (WebView) tmp.findViewById(R.id.webView);
		        	String url = "";
		        	
					if ( addNavItems[i+1].startsWith("file://") ) {
						url = addNavItems[i+1].substring(0, 7).concat("/android_asset/").concat(addNavItems[i+1].substring(7));
					} else {
						url = addNavItems[i+1];
					}
		        	// The URL is only stored here; loading waits until the entry is first clicked.
		        	webView.setTag(url);
					
					flipper.addView(tmp);
					
					vecMainMenu.add(addNavItems[i]);
		    		adapterMainMenu.notifyDataSetChanged();
				}
			}
					
			// If a saved oids-toptipps file exists in internal storage, "Top Tipps" is listed
			// right away; onProgressUpdate checks for it, so it is not added twice.
			File[] files = getFilesDir().listFiles();
			for( File f : files ) {
				if ( f.getName().equals("oids-toptipps") && topTippsNeeded ) {
					vecMainMenu.add(topTippsMenuPosition, "Top Tipps");
					Log.d(TAG, "oids-toptipps found in internal storage. added Top Tipps to mainlist.");
				}
			}
			
			// adjust layout for list view in landscape orientation
			if ( resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				// Landscape clears the list margins; onConfigurationChanged sets the portrait
				// margins from dimension resources.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, 0);
				hauptliste.setLayoutParams(layoutParams);
			}
			
			/* GPS check on application start. If GPS is turned off, show Dialog box. 
			 * If that doesn't turn on GPS, switch to network.*/ 
			
			locationManager 		= (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// The listener is built only once and shared by every requestLocationUpdates call and
			// by removeUpdates in onDestroy.
			if (locationListener == null) {
				locationListener 	= new LocationListener() {
					public void onLocationChanged(Location location) {
						currentLocation = location;
					}
	
					public void onProviderDisabled(String provider) {
					}
	
					public void onProviderEnabled(String provider) {
					}
	
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}
				};
			}

			if(!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
				// Without GPS, no updates are requested until the user answers this dialog: the
				// settings button registers for GPS, Abbrechen falls back to the network.
				showGPSDisabledDialog();
			} else {
				// Requests a GPS fix at most every 5*60*1000 = 300000 ms, with no minimum
				// distance.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5*60*1000, 0, locationListener);
			}
			
			// make sure the proper orientation is set
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			// Started after the list exists, because its progress step inserts into vecMainMenu.
			new UpdateTask().execute();
		} // end of Runnable initializeApp.run()
	};
	

	/**
	 * Dispatches on the clicked label text, not its position, so the fixed labels tested here must
	 * match the navigationItems labels exactly. These checks come first, then shortcuts, and any
	 * other label is treated as a web page.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String text = (String)  parent.getAdapter().getItem(position); 
		
		if (parent == hauptliste && text.equals("Karte")) {
			Intent i = new Intent(this, MapsGroup.class);		
			startActivity(i);
		}
		else if (parent == hauptliste && text.equals("Top Tipps")) {
			Intent intent = new Intent(this, DetailListTabActivity.class);
			intent.putExtra("CASE", DetailListTabActivity.PopulateListTask.DETAILLIST_TOPTIPPS);
			intent.putExtra("headerText", text);
			startActivity(intent);
		}
		else if (parent == hauptliste && text.equals("Merkzettel")) {				
			Intent intent = new Intent(this, DetailListTabActivity.class);
			intent.putExtra("CASE", DetailListTabActivity.PopulateListTask.DETAILLIST_MERKZETTEL);
			intent.putExtra("headerText", text);
			intent.putExtra("onMerkzettel", true);
			startActivity(intent);
		}
		else if (parent == hauptliste && (text.equals("Kategorien") || text.equals("Touren"))) {
			boolean touren = text.equals("Touren");
			Intent intent = new Intent(this, SubMenuListActivity.class);
			intent.putExtra("headerText", text);
			intent.putExtra("touren", touren);
			intent.putExtra("CASE", SubMenuListActivity.PopulateListTask.SUBMENULIST);
			startActivity(intent);
		}
		else if (parent == hauptliste && shortcuts.containsKey(text)) {
			// show detailed information about touren / pois
			boolean 		touren 		= false;
			String 			objectId;
			String tmp = shortcuts.get(text);
			if (tmp.startsWith("shortcut://tour")) {
				touren 				= true;
				objectId 			= tmp.substring(16);
			}
			else {
				objectId 			= tmp.substring(15);
			}
			Intent intent = new Intent(this, DetailsTabActivity.class);
			intent.putExtra("headerText", text);
			intent.putExtra("touren", touren);
			intent.putExtra("objectId", objectId);
			startActivity(intent);				
		}
		// flip to the correct webview in viewflipper
		else if (parent == hauptliste) {
			// Stays 0 when the label is not found, and then nothing is flipped.
			int flippingPosition = 0;
			
			// n counts the non-webview entries up to the clicked one, starting at -1
			// because child 0 of the viewflipper is the main list.
			// the viewflipper position is therefore: (list position - n)

			int 		n							= -1;
			String[]	addNavItems					= resources.getStringArray(R.array.navigationItems);
			FIND_VIEWFLIPPER_POSITION:
			{
				for (int i=0; i < addNavItems.length; i=i+2) {
					if ( ! (addNavItems[i+1].startsWith("http://") || addNavItems[i+1].startsWith("https://") || addNavItems[i+1].startsWith("file://") ) )
						n++;
					if (text.equals(addNavItems[i])) {
						flippingPosition 				= i/2 - n;
						break FIND_VIEWFLIPPER_POSITION;
					}
				}	
			}
			// only flip to webview pages, child 0 is the main list
			FLIP_TO_CORRECT_VIEW:
			{
				if (flippingPosition > 0) {
			    	// no point in loading the same URL twice
					
					FrameLayout tmp 						= (FrameLayout) flipper.getChildAt(flippingPosition);
					// Relies on the webviews layout: the frame's child 0 wraps the WebView, and
					// child 1's child 1 holds the back button, forward button and progress bar at
					// indexes 0, 1 and 2. Changing that layout breaks these index casts.
					String url 								= (String) ((WebView) ((RelativeLayout) tmp.getChildAt(0)).getChildAt(0)).getTag();
					// time to load the url
					if (currentWebView == null || (currentWebView != null && ! ((String) currentWebView.getTag()).equals(url) ) ) {
						ProgressBar progressSmall 			= (ProgressBar) ((RelativeLayout) ((RelativeLayout) tmp.getChildAt(1)).getChildAt(1)).getChildAt(2);
						
						// use the WebViews inflated in our loop
						currentWebView 						= (WebView) ((RelativeLayout) tmp.getChildAt(0)).getChildAt(0);
						
						// create variables for back and forward buttons
						buttonBack							= (ImageButton) ((RelativeLayout) ((RelativeLayout) tmp.getChildAt(1)).getChildAt(1)).getChildAt(0);
						buttonForward						= (ImageButton) ((RelativeLayout) ((RelativeLayout) tmp.getChildAt(1)).getChildAt(1)).getChildAt(1);
						
						// set listeners for back and forward buttons
						buttonBack.setOnClickListener(this);
						buttonBack.getBackground().setAlpha(102);		// .4f -> 102
						buttonForward.setOnClickListener(this);
						buttonForward.getBackground().setAlpha(102);	// .4f -> 102

						currentWebView.setWebViewClient( new MyWebViewClient(progressSmall, buttonBack, buttonForward) );
						currentWebView.getSettings().setJavaScriptEnabled(true);
						currentWebView.getSettings().setSupportZoom(true);
						currentWebView.getSettings().setBuiltInZoomControls(true);
						currentWebView.loadUrl( (String) currentWebView.getTag() );
					}
					// flip to animate
					flipper.setInAnimation(MyAnimations.inFromRight());
					flipper.setOutAnimation(MyAnimations.outToLeft());
					flipper.setDisplayedChild(flippingPosition);
					
					// So that Back from a web page returns directly to the main list.
					BACKWARDS_POSITION					= 0;
					JUST_BACKWARDS						= false;
				}
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_MORE, 0, "Mehr")
                .setIcon(R.drawable.ic_menu_more);

        return true;
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {	
		// called whenever Menu button is pressed


		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result;
		// The views of "Mehr" exist only once the splash has ended.
		if ( menuItem.getItemId() == MENU_MORE && moreWebView != null ) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Mehr");
	        builder.setItems(MENU_MORE_ITEMS, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	if (MENU_MORE_ITEMS[item].equals("Impressum")) {
	            		moreWebView.loadUrl("file:///android_asset/impressum.html");
	            		// Switches only when the page is hidden, so choosing the other entry while
	            		// one is open reloads it in place.
	            		if (! moreWebView.isShown() )
	            			moreSwitcher.showNext();
	            		dialog.dismiss();
	            	}
	            	if (MENU_MORE_ITEMS[item].equals("Anmerkungen")) {
	            		moreWebView.loadUrl("file:///android_asset/Acknowledgements.html");
	            		if (! moreWebView.isShown() )
	            			moreSwitcher.showNext();
	            		dialog.dismiss();
	            	}
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	        result = true;
	    } else {
	    	result = super.onOptionsItemSelected(menuItem);
	    }
	    	
	    return result;
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves the activity from the splash or the main list; otherwise it closes the
		// impressum view or steps back through the flipper.
		if ( hauptliste == null || hauptliste.isShown() ) {
			super.onBackPressed();
		}
		else if ( moreWebView.isShown() ) {
			moreSwitcher.showPrevious();
		}
		else if ( ! JUST_BACKWARDS) {
			flipper.setInAnimation(MyAnimations.inFromLeft());
			flipper.setOutAnimation(MyAnimations.outToRight());
			flipper.setDisplayedChild(BACKWARDS_POSITION);
		}
		else {
			flipper.setInAnimation(MyAnimations.inFromLeft());
			flipper.setOutAnimation(MyAnimations.outToRight());
			flipper.showPrevious();
		}
	}
	
	private void showGPSDisabledDialog() {
        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick one of the two buttons.
        adb.setMessage("GPS ist deaktiviert. Bitte aktivieren Sie GPS, damit diese Applikation richtig funktioniert.")
                .setCancelable(false)
                .setPositiveButton("GPS Einstellungen", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                    	Intent gpsSettings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(gpsSettings);
                        // GPS switched on in the settings delivers to this listener from then on.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5*60*1000, 0, locationListener);
                    }
                    });
        adb.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                dialog.cancel();
                Toast.makeText(MainActivity.this, "GPS nicht aktiviert. Keine (exakten) Ortungen möglich.", Toast.LENGTH_SHORT).show();
                // If the network provider is off too, no updates are requested and currentLocation
                // stays null.
                if( locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
					locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 5*60*1000, 0, locationListener );
				}
            }
        });
        AlertDialog aDialog = adb.create();
        aDialog.show();
    }

	@Override
	public void onClick(View v) {
		// Both web buttons share this handler; they are assigned together with currentWebView, so
		// it is set whenever one of them is clicked.
		if (v == buttonBack && currentWebView.canGoBack() ) {
			currentWebView.goBack();
		}
		else if (v == buttonForward && currentWebView.canGoForward() ) {
			currentWebView.goForward();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  
	  // adjust layout parameters of hauptliste on screen rotation
	  if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
		  // Only adjusted while the main list (child 0) is displayed; a rotation on a web page
		  // leaves the list margins as they were.
		  if (flipper != null && flipper.getDisplayedChild() == 0) {
			  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			  layoutParams.setMargins(0, 0, 0, 0);
			  hauptliste.setLayoutParams(layoutParams);
		  }		  
	  }
	  else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
	      if (flipper != null && flipper.getDisplayedChild() == 0) {
	    	  int margin_top = resources.getDimensionPixelSize(R.dimen.hauptliste_margin_top);
	    	  int margin_bottom = resources.getDimensionPixelSize(R.dimen.hauptliste_margin_bottom);
	    	  LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    	  layoutParams.setMargins(0, margin_top, 0, margin_bottom);
	    	  hauptliste.setLayoutParams(layoutParams);
	      }
	  }
	}
	
	/**
	 * doInBackground refreshes the data off the UI thread. publishProgress is called only when the
	 * top tips update succeeds, and onProgressUpdate then inserts the entry on the UI thread. Each
	 * tree is cleared and reloaded only when its update returns true and the window has focus.
	 */
	private class UpdateTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			if (topTippsNeeded) {
				if (api.updateAndSaveTopTippsOids())
					publishProgress();
			}
			if (api.updateAndSavePOITree() && hasWindowFocus()) {
				api.setCatTreePOIs(null);
				api.getCatTreePOIs();
				Log.d(TAG,"PoiTree refreshed in updateTask");
			}
			if (api.updateAndSaveTourTree() && hasWindowFocus()) { 
				api.setCatTreeTouren(null);
				api.getCatTreeTouren();
				Log.d(TAG,"TourTree refreshed in updateTask");
			}
			return null;
		}
		
		protected void onProgressUpdate(Object... update) {
			
			// Skips the insert if the file check at startup already added the entry.
			if (! vecMainMenu.contains("Top Tipps")) {
	    		vecMainMenu.add(topTippsMenuPosition, "Top Tipps");
	    		adapterMainMenu.notifyDataSetChanged();
			}
			
			return;
		}
		
	}

	@Override 
	public void onResume(){
		Log.d("TAG","onResume()");
		
		super.onResume();
		
		// api is null until initializeApp runs, for example during the splash; after that, each
		// resume clears and reloads both category trees.
		if (api != null) {
			api.setCatTreePOIs(null);
			api.setCatTreeTouren(null);
			api.getCatTreeTouren();
			api.getCatTreePOIs();
			Log.d(TAG,"onResume(): trees refreshed.");
		}
	}
	
	public void onStop() {
		super.onStop();
		Log.d(TAG,"onStop()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// remove the listener you previously added
		if (locationManager != null && locationListener != null) {
			// Stops location delivery to this activity's listener once it is destroyed; the two
			// WebViews are released after that.
			locationManager.removeUpdates(locationListener);
		}
		if (moreWebView != null)
			moreWebView.destroy();
		if (currentWebView != null) 
			currentWebView.destroy();
		
		Log.d(TAG,"onDestroy()");
		
	}
	
	public void onPause() {
		super.onPause();
		Log.d(TAG,"onPause()");
	}
}//MainActivity
