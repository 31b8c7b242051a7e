package de.mirorix.maputils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Vector;

/**
 * The Google map's twin of OSMPathOverlay: draws the GeoPoints as one red polyline and records
 * their bounding box in microdegrees (E6).
 */
public class PathOverlay extends Overlay {

	/**
	 * Held as passed. The box below is computed once here, so later changes to the vector are
	 * drawn but are not reflected in it.
	 */
	private Vector<GeoPoint> geopoints;
	private Paint paint;

	// Outside the valid E6 range, so the first point replaces them.
	private int minLatitude = 81000000;
	private int maxLatitude = -81000000;
	private int minLongitude = 181000000;
	private int maxLongitude = -181000000;

	public PathOverlay(Vector<GeoPoint> geopoints, int densityDpi) {
		this.geopoints = geopoints;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		// Same widths as OSMPathOverlay: 2 px at 120 dpi, 4 px at 160 dpi, 6 px otherwise.
		paint.setStrokeWidth(densityDpi == 120 ? 2 : densityDpi == 160 ? 4 : 6);
		paint.setStyle(Style.STROKE);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeCap(Cap.ROUND);

		// An empty vector leaves the out-of-range start values in place, and the getters return
		// them.
		for (GeoPoint p : geopoints) {
			minLatitude = Math.min(minLatitude, p.getLatitudeE6());
			maxLatitude = Math.max(maxLatitude, p.getLatitudeE6());
			minLongitude = Math.min(minLongitude, p.getLongitudeE6());
			maxLongitude = Math.max(maxLongitude, p.getLongitudeE6());
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Drawn only in the non-shadow pass, so once per frame.
		if (!shadow) {
			Projection projection = mapView.getProjection();
			// Needs at least one point: get(0) throws on an empty vector.
			Point point = projection.toPixels(geopoints.get(0), null);
			Path path = new Path();
			path.moveTo(point.x, point.y);
			for (int i = 1; i < geopoints.size(); i++) {
				// Passing the Point back reuses it instead of allocating one per vertex.
				point = projection.toPixels(geopoints.get(i), point);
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
