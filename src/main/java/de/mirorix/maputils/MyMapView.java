/*
 * Google map view that zooms in on a double tap and tells its GoogleMaps activity to recompute the
 * map scale whenever the zoom level differs from the one seen at the last draw. The constructor
 * casts the context to GoogleMaps, so the view must be created inside that activity.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import de.mirorix.alpregio.Oy_Mittelberg.GoogleMaps;

public class MyMapView extends MapView{
	
	private long lastTouchTime = 0;
	private MapController mapController;
	private GoogleMaps parent;
	private int oldZoomLevel = -1;
	
	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mapController = this.getController();
		parent = (GoogleMaps) context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event){
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long thisTime = System.currentTimeMillis();

			// Two down events within 250 ms count as a double tap; setting the time back to 0
			// keeps a quick third tap from counting again.
			if (thisTime - lastTouchTime < 250) {
				// Double tap
				mapController.zoomInFixing((int)event.getX(), (int)event.getY() );
				// We handled this double tap
				lastTouchTime = 0;
			} else {
				// Too slow
				lastTouchTime = thisTime;
			}

		}
		// The event still goes to the superclass, so the map's own gestures keep working.
		return super.onInterceptTouchEvent(event);

	}
	
	public void dispatchDraw(Canvas canvas) {
		   super.dispatchDraw(canvas);
		   // oldZoomLevel starts at -1, so the first draw always triggers a scale calculation.
		   if( this.getZoomLevel() != oldZoomLevel){
				oldZoomLevel = this.getZoomLevel();
				parent.calculateAndsetMapScale();
			}
	}
}
