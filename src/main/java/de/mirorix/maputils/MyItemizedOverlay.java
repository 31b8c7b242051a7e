/*
 * Google map overlay of markers with balloons, where a tap on a balloon opens a details screen for
 * the matching JSON entry. Items are appended with addOverlay and become visible only once
 * populateItems calls populate, which reads size and createItem from the overlays list. A list of
 * missing indexes maps a marker position back to its entry in the JSON array, since the entries
 * listed there have no marker.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import de.mirorix.alpregio.Oy_Mittelberg.DetailsTabActivity;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem>{
	
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Activity activity;
	private JSONArray items;
	private Vector<Integer> missingIndexes;
	private boolean balloonClickable;

	public MyItemizedOverlay(Drawable defaultMarker, MapView mapView, JSONArray items, Activity activity, boolean balloonClickable){
		super(boundCenterBottom(defaultMarker), mapView);
		this.items = items;
		this.activity = activity;
		this.balloonClickable = balloonClickable;
		// populate here sees an empty list, so items added later stay hidden until populateItems
		// runs.
		populate();
	}
	
	/**
	 * Every draw call is forwarded as the non-shadow pass, so markers get no shadow.
	 */
	@Override
	public void draw(android.graphics.Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
		
	};
	
	/**
	 * The new drawable gets bottom-centre bounds before it is set, so it sits on its point the
	 * same way as the default marker.
	 */
	public void changeItemMarker( OverlayItem item, Drawable newMarker ){
		boundCenterBottom(newMarker);
		item.setMarker( newMarker );
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}
	
	public void addOverlay(OverlayItem overlay){
		overlays.add(overlay);
	}
	
	public void populateItems(){
		this.populate();
	}
	
	public void setMissingIndexes(Vector<Integer> missingIndexes){
		this.missingIndexes = missingIndexes;
	}
	
	/**
	 * Opens DetailsTabActivity for the tapped marker, unless the activity's grandparent already is
	 * one and the intent lacks a true "tour" extra; returns true in every case.
	 */
	@Override
	protected boolean onBalloonTap(int index) {
		if( balloonClickable ){
			int realIndex = 0;
			int counter = 0;
			String id = "";
			String title = "";
			boolean tour = false;
			boolean linkedPOITapped = activity.getIntent().getBooleanExtra("tour", false);
			Activity parent = activity.getParent().getParent();
			if( !(parent instanceof DetailsTabActivity) || linkedPOITapped ){
				if(missingIndexes != null){
					// Each missing index at or below the position reached so far shifts it by one;
					// e.g. missing [1, 3] with index 2 gives 3, then 4. The loop stops at the
					// first larger entry, so the list must be in ascending order.
					for(int i=0; i<missingIndexes.size(); i++){
						if(missingIndexes.elementAt(i) <= index+counter){
							counter++;
						}else{
							break;
						}
					}
					realIndex = index + counter;
				}else{
					realIndex = index;
				}
				
				// If a key is absent, id and title stay empty and tour stays false, and the intent
				// is still sent.
				try {
					JSONObject details = items.getJSONObject(realIndex);
					String type = details.getString("type");
					id = details.getString("id");
					if (type.equals("tour")){
						tour = true;
					}else{
						tour = false;
					}
					title = details.getString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
	
				Intent intent = new Intent(activity, DetailsTabActivity.class);
				intent.putExtra("headerText", title);
				intent.putExtra("touren", tour );
				intent.putExtra("objectId", id);
				activity.startActivity(intent);
			}
		}
		return true;
	}
}
