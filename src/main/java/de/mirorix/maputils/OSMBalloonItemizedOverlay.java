/*
 * Gesture listener that owns an osmdroid icon overlay of markers and shows a balloon over a tapped
 * marker. A single tap builds the balloon view once, fills it with the item, anchors it at the
 * item's point and centres the map there. A tap on the balloon then opens DetailsTabActivity for
 * the matching JSON entry. Markers come in through addItem, and callers put the overlay from
 * getIconsOverlay on the map. The map view must be a MyOSMMapView, because the balloon is
 * registered with it so that it is laid out again on each draw.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Oy_Mittelberg.DetailsTabActivity;
import de.mirorix.alpregio.Oy_Mittelberg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMBalloonItemizedOverlay implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>{
	
	/**
	 * Reused by boundToHotspot for every marker, so the bounds are computed in place and no new
	 * Rect is made each time.
	 */
	private final Rect rect;
	private ArrayList<OverlayItem> overlays;
	private MapView mapView;
	final MapController mc;
	/**
	 * Null until the first tap creates it; later taps reuse the same view.
	 */
	private BalloonOverlayView balloonView;
	/**
	 * Inner layout of the balloon that takes touches; set at the same time as balloonView.
	 */
	private View clickRegion;
	/** offset to display the popup above the symbol. */
	private int viewOffset;
	private Activity activity;
	private Drawable defaultMarker;
	private ItemizedIconOverlay<OverlayItem> iconsOverlay;
	private JSONArray items;
	/**
	 * Positions in items that have no marker, in ascending order, used to turn a marker index into
	 * a JSON index.
	 */
	private Vector<Integer> missingIndexes;
	private boolean balloonClickable;
	public ItemizedIconOverlay<OverlayItem> getIconsOverlay() {
		return iconsOverlay;
	}

	public void setMissingIndexes(Vector<Integer> missingIndexes){
		this.missingIndexes = missingIndexes;
	}
	
	/**
	 * Only the empty icon overlay is built here; markers arrive later through addItem.
	 */
	public OSMBalloonItemizedOverlay(Drawable defaultMarker, Activity activity, MapView mapView, JSONArray items, boolean balloonClickable) {
		this.activity = activity;
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
		this.items = items;
		this.balloonClickable = balloonClickable;
		mc = mapView.getController();		
		rect = new Rect();
		overlays = new ArrayList<OverlayItem>();
		viewOffset = 0;

		iconsOverlay = new ItemizedIconOverlay<OverlayItem>(activity, overlays, this) {
		    // Computes marker bounds relative to the item's point, so the chosen hotspot lands on
		    // that point.
		    @Override
		    protected synchronized Drawable boundToHotspot(Drawable marker, OverlayItem.HotspotPlace hotspot) {
		      int markerWidth = marker.getIntrinsicWidth();
		      int markerHeight = marker.getIntrinsicHeight();
		      rect.set(0, 0, 0 + markerWidth, 0 + markerHeight);

		      // A null hotspot is handled as bottom centre.
		      if (hotspot == null)
		        hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER;

		      // E.g. a 20 by 30 marker with BOTTOM_CENTER ends at (-10, -30, 10, 0), so its bottom
		      // middle touches the point; integer division rounds odd halves toward zero.
		      switch (hotspot) {
		        case CENTER:
		          rect.offset(-markerWidth / 2, -markerHeight / 2);
		          break;
		        case BOTTOM_CENTER:
		          rect.offset(-markerWidth / 2, -markerHeight);
		          break;
		        case TOP_CENTER:
		          rect.offset(-markerWidth / 2, 0);
		          break;
		        case RIGHT_CENTER:
		          rect.offset(-markerWidth, -markerHeight / 2);
		          break;
		        case LEFT_CENTER:
		          rect.offset(0, -markerHeight / 2);
		          break;
		        case UPPER_RIGHT_CORNER:
		          rect.offset(-markerWidth, 0);
		          break;
		        case LOWER_RIGHT_CORNER:
		          rect.offset(-markerWidth, -markerHeight);
		          break;
		        case UPPER_LEFT_CORNER:
		          rect.offset(0, 0);
		          break;
		        case LOWER_LEFT_CORNER:
		          rect.offset(0, -markerHeight);
		          break;
		        default:
		          break;
		      }

		      marker.setBounds(rect);
		      return marker;
		    }
		};
	}

	/**
	 * Items without a drawable of their own take the default marker, so every item has something
	 * to draw.
	 */
	public boolean addItem(OverlayItem item) {
		if (item.getDrawable() == null)
			item.setMarker(defaultMarker);

		return iconsOverlay.addItem(item);
	}
	
	/**
	 * Use this to provide additional offsetting of the balloon
	 * (useful for offsetting the popup above a marker)
	 * @param pixels
	 */
	public void setBalloonBottomOffset(int pixels) {
		// viewOffset is read only when the balloon is first built, so it must be set before the
		// first tap to take effect.
		viewOffset = pixels;
	}

	/**
	 * Returning false leaves long presses to other handlers.
	 */
	@Override
	public boolean onItemLongPress(int index, OverlayItem item) {
		return false;
	}

	@Override
	public boolean onItemSingleTapUp(int index, OverlayItem item) {
		int thisIndex = index;
		GeoPoint point = item.getPoint();	
		boolean isRecycled;
		// The first tap builds the balloon and registers it with the map view; later taps recycle
		// it.
		if(balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset);
			((MyOSMMapView)mapView).setBalloonViewPointer(balloonView);
			// Touches are taken on the inner layout, while its parent's background is made
			// slightly see-through.
			clickRegion = (View) balloonView.findViewById(R.id.balloon_inner_layout);
			((LinearLayout) clickRegion.getParent()).getBackground().setAlpha(220); // alpha 0 - 255

			isRecycled = false;
		} else {
			isRecycled = true;
		}

		// Kept hidden while its content and position change, then shown again below.
		balloonView.setVisibility(View.GONE);

		// if other balloons are open, hide them
		List<Overlay> mapOverlays = mapView.getOverlays();
		// Other balloons are checked only when the map holds more than one overlay.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}

		// add data 
		balloonView.setData(iconsOverlay.getItem(index));

		// Anchored by its bottom centre at the tapped point with zero offsets, so the balloon sits
		// above the marker.
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, 
				MapView.LayoutParams.WRAP_CONTENT,
				point, 
				MapView.LayoutParams.BOTTOM_CENTER, 
				0, 0);

		// wire up a touch listener for the balloon view so that taps on it open the item's details
		setBalloonTouchListener(thisIndex);

		// set up or recycle the balloon
		balloonView.setVisibility(View.VISIBLE);
		// A view that already has a parent cannot be added again, so a recycled balloon only gets
		// new layout params.
		if (isRecycled) {
			// re-use the existing view
			balloonView.setLayoutParams(params);
		} else {
			// add the new view
			mapView.addView(balloonView, params);
		}

		// center the map on the tapped item
		mc.animateTo(point);
		// Returning true marks the tap as handled.
		return true;
	}
	
	/**
	 * Call this method to force the balloon view to be hidden. If the balloon is already
	 * hidden, this does nothing. 
	 */
	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hide other balloons when showing a new one.  
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			// For each other icon overlay on the map, hideBalloon is called, and it acts on this
			// instance's balloon.
			if (overlay instanceof ItemizedIconOverlay<?> && overlay != iconsOverlay) {
				hideBalloon();
			}
		}
	}
	
	/**
	 * Sets a touch listener on the balloon's click region that shows the pressed state
	 * and calls onBalloonTap when the touch is released.
	 */
	@SuppressWarnings({ })
	private void setBalloonTouchListener(final int thisIndex) { 

		try {
			// getDeclaredMethod looks only at the runtime class, so if that class does not declare
			// onBalloonTap itself, NoSuchMethodException leaves the balloon without a listener.
			this.getClass().getDeclaredMethod("onBalloonTap", int.class); 
			
			clickRegion.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The pressed look goes on the main balloon layout, found through the parent
					// of the touched view.
					View l =  ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
					Drawable d = l.getBackground();

					// The down event shows the pressed state and returns true so the up event
					// arrives; up clears that state and opens the details; any other action goes
					// unhandled.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int[] states = {android.R.attr.state_pressed};
						if (d.setState(states)) {
							d.invalidateSelf();
						}
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						int newStates[] = {};
						if (d.setState(newStates)) {
							d.invalidateSelf();
						}
						onBalloonTap(thisIndex);
						return true;
					} else {
						return false;
					}

				}
			});  
		} catch (SecurityException e) {
			Log.e("BalloonItemizedOverlay", "setBalloonTouchListener reflection SecurityException");
		} catch (NoSuchMethodException e) {
			// method not found - do nothing
		}
	}

	/**
	 * Opens DetailsTabActivity with the title, tour flag and id of the tapped entry, unless the
	 * activity's grandparent already is one and the intent has no true "tour" extra; returns true
	 * in every case.
	 */
	protected boolean onBalloonTap(int index) {
		if(balloonClickable){
			int realIndex = 0;
			int counter = 0;
			String id = "";
			String title = "";
			boolean tour = false;
			boolean linkedPOITapped = activity.getIntent().getBooleanExtra("tour", false);
			// getParent is called twice, so the activity has to sit two levels deep inside parent
			// activities.
			Activity parent = activity.getParent().getParent();
			if( !(parent instanceof DetailsTabActivity) || linkedPOITapped ){
				if(missingIndexes != null){
					// E.g. missing [0, 2] with index 1: 0 <= 1 gives 2, then 2 <= 2 gives 3, so
					// realIndex is 3.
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
				// On a JSONException the defaults stay: empty id and title, and tour false.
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

				// The detail screen receives the extras "headerText", "touren" and "objectId".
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
