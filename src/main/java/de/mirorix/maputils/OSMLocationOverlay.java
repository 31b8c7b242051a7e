/*
 * Holds a single position marker in an osmdroid icon overlay and shows its title and snippet in a
 * toast when it is tapped. addItem drops any earlier item before adding the new one with the
 * location drawable, so the overlay holds zero or one item. Callers put the overlay from
 * getLocationOverlay on the map, and this class supplies its items and serves as its tap listener.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import de.mirorix.alpregio.Oy_Mittelberg.R;

import java.util.ArrayList;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMLocationOverlay implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>{
	
	private static final int markerId = R.drawable.mylocation;
	/**
	 * Loaded once and given to every added item.
	 */
	private final Drawable locationMarker;
	/**
	 * Shared by the synchronized boundToHotspot calls, which fill it in place for each marker.
	 */
	private final Rect rect;
	private ItemizedIconOverlay<OverlayItem> locationOverlay;
	private Context context;

	
	public ItemizedIconOverlay<OverlayItem> getLocationOverlay() {
		return locationOverlay;
	}

	public OSMLocationOverlay(Context context) {
		super();
		this.context = context;
		this.locationMarker = context.getResources().getDrawable(markerId);
		ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
		
		rect = new Rect();
		
		locationOverlay = new ItemizedIconOverlay<OverlayItem>(context, overlays, this) {
		    @Override
		    protected synchronized Drawable boundToHotspot(Drawable marker, OverlayItem.HotspotPlace hotspot) {
		      int markerWidth = marker.getIntrinsicWidth();
		      int markerHeight = marker.getIntrinsicHeight();
		      rect.set(0, 0, 0 + markerWidth, 0 + markerHeight);

		      if (hotspot == null)
		        hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER;

		      // Offsets the marker bounds so the chosen hotspot lands on the point, with null
		      // handled as bottom centre; e.g. CENTER with a 24 by 24 marker gives (-12, -12, 12,
		      // 12).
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
	 * Returns whatever the overlay's own addItem returns.
	 */
	public boolean addItem(OverlayItem location) {
	  // only one location item at a time
	  if (locationOverlay.size() == 1)
		  locationOverlay.removeItem(0);

	  // Any marker already on the item is replaced by the location drawable.
	  location.setMarker(locationMarker);
	  return locationOverlay.addItem(location);
	}
	/**
	 * Returning false leaves long presses to other handlers.
	 */
	@Override
	public boolean onItemLongPress(int arg0, OverlayItem arg1) { return false; }
	@Override
	public boolean onItemSingleTapUp(int arg0, OverlayItem location) {
		// Shows only the title when the snippet is empty, otherwise "title: snippet".
		Toast.makeText(context, (location.getSnippet().equals(""))? location.getTitle() : location.getTitle()+": "+location.getSnippet(), Toast.LENGTH_SHORT).show();
		return true;
	}
	

}
