/*
 * Draws a list of geographic points as one red route line on an osmdroid map and records the
 * bounding box of those points. The constructor picks a stroke width from the screen density, sets
 * up the paint and scans every point once for the minimum and maximum latitude and longitude. The
 * map view calls draw on each redraw, and draw projects every point to screen pixels again, so the
 * line follows pans and zooms. The getters return the box in microdegrees (degrees times one
 * million, so 47.5° is 47500000), which callers can use to fit the map to the route.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;
import org.osmdroid.views.overlay.Overlay;

public class OSMPathOverlay extends Overlay {
	
	/**
	 * The overlay keeps this vector and does not copy it, so draw uses the vector's current
	 * contents.
	 */
	private Vector<GeoPoint> geopoints;
	private Paint paint;
	private int strokeWidth;

	/**
	 * These start values are replaced while the constructor scans the points; with an empty vector
	 * the getters return them unchanged.
	 */
	private int minLatitude = 81000000;
	private int maxLatitude = -81000000;
	private int minLongitude = 181000000;
	private int maxLongitude = -181000000;
	
	public OSMPathOverlay(Vector<GeoPoint> geopoints, int densityDpi, Context context) {
		super(context);
		this.geopoints = geopoints;
		
		// Lower-density screens get a thinner line, e.g. 120 dpi gives 2, 160 dpi gives 4 and any
		// other value gives 6.
		if (densityDpi == 120) {
			strokeWidth = 2;
		} else if (densityDpi == 160) {
			strokeWidth = 4;
		} else {
			strokeWidth = 6;
		}
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Style.STROKE);
		// Round joins and caps avoid spikes at sharp turns and square ends on the thick line.
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);
		paint.setDither(true);
		
		// get bounding rectangle
		for (GeoPoint p:geopoints) {
			minLatitude = minLatitude > p.getLatitudeE6() ? p.getLatitudeE6() : minLatitude;
			maxLatitude = maxLatitude < p.getLatitudeE6() ? p.getLatitudeE6() : maxLatitude;
			
			minLongitude = minLongitude > p.getLongitudeE6() ? p.getLongitudeE6() : minLongitude;
			maxLongitude = maxLongitude < p.getLongitudeE6() ? p.getLongitudeE6() : maxLongitude;
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The path is drawn only in the non-shadow pass, so it is painted once per redraw and not
		// twice.
		if (!shadow) {
			Projection projection = mapView.getProjection();
			Point point = new Point();
			Point prev;
			
			projection.toPixels(geopoints.get(0), point);
			prev = point;
			
			Path path = new Path();
			path.moveTo(prev.x, prev.y);

			for (int i=1; i < geopoints.size(); i++) {
				point = new Point();
				projection.toPixels(geopoints.elementAt(i), point);
				
				path.lineTo(point.x, point.y);
			}

			canvas.drawPath(path, paint);	        	
		}
	}
	
	public int getMinLatitude() {
		return minLatitude;
	}
	
	public int getMaxLatitude() {
		return maxLatitude;
	}
	
	public int getMinLongitude() {
		return minLongitude;
	}
	
	public int getMaxLongitude() {
		return maxLongitude;
	}
}
