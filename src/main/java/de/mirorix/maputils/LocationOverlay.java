/*
 * Shows at most one location marker on a Google map and answers a tap on it with a short toast.
 * addOverlay replaces the stored item and calls populate, which reads size and createItem, so the
 * overlay holds zero or one item.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import de.mirorix.alpregio.Oy_Mittelberg.R;

public class LocationOverlay extends ItemizedOverlay<OverlayItem>{
	
	private static final int markerId = R.drawable.mylocation;
	private OverlayItem myLocation;
	private Context context;
	
	public LocationOverlay(Context context) {
		// boundCenter sets the marker bounds so that the middle of the drawable sits on the item's
		// point.
		super(boundCenter(context.getResources().getDrawable(markerId)));
		
		this.context = context;
	}

	@Override
	public void draw(android.graphics.Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow) {
		// Every draw call is forwarded as the non-shadow pass, so no marker shadow is painted.
		super.draw(canvas, mapView, false);
	};
	
	@Override
	protected OverlayItem createItem(int i) {
		return myLocation;
	}

	@Override
	public int size() {
		return (myLocation != null)?1:0;
	}
	
	public void addOverlay(OverlayItem location){
		myLocation = location;
		this.populate();
	}
	
	@Override
	protected boolean onTap(int i) {
		// Shows only the title when the snippet is empty, otherwise "title: snippet"; e.g. "Home"
		// with "Ski lift" gives "Home: Ski lift".
		Toast.makeText(context, (myLocation.getSnippet().equals(""))? myLocation.getTitle() : myLocation.getTitle()+": "+myLocation.getSnippet(), Toast.LENGTH_SHORT).show();
		return true;
	}
	

}
