/*
 * Stand-in for Google's Maps v1 add-on (com.google.android.maps), which no registry serves: just
 * the members this app calls, with plain Web-Mercator geometry and no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map view without tiles: it keeps centre and zoom, projects with Web Mercator, draws its
 * overlays, hands taps to them and places child views (balloons) at their geographic point.
 */
public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final double EQUATOR_METERS = 40075016.686;
	// Used for the projection while the view has not been laid out yet.
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 480;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;

	/**
	 * Any Context will do here, while Google's MapView can only be built by a MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public Projection getProjection() {
		return new Mercator(center, zoom, viewWidth(), viewHeight());
	}

	void moveTo(GeoPoint newCenter, int newZoom) {
		center = newCenter;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		requestLayout();
		invalidate();
	}

	int viewWidth() {
		return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
	}

	/** Pixels that a span of E6 degrees covers at this zoom; Mercator stretches a latitude span at the centre. */
	double spanInPixels(int spanE6, int atZoom, boolean latitude) {
		double stretch = latitude ? 1 / Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6)) : 1;
		return spanE6 / 360E6 * worldSize(atZoom) * stretch;
	}

	private static double worldSize(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	/** A tap goes to the overlays from the topmost down, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every ACTION_UP counts as a tap, even at the end of a drag, and touch never pans or
		// zooms the map, where Google's MapView pans on drag.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(DEFAULT_WIDTH, widthMeasureSpec), getDefaultSize(DEFAULT_HEIGHT, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				Point p = getProjection().toPixels(lp.point, null);
				x = p.x - w / 2;
				y = lp.alignment == LayoutParams.BOTTOM_CENTER ? p.y - h : p.y - h / 2;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = 81;
		public static final int CENTER = 17;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	/** Web Mercator pixels relative to the view, whose middle shows the centre. */
	private static class Mercator implements Projection {

		private final double size;
		private final double originX;
		private final double originY;

		Mercator(GeoPoint center, int zoom, int width, int height) {
			size = worldSize(zoom);
			originX = x(center.getLongitudeE6()) - width / 2.0;
			originY = y(center.getLatitudeE6()) - height / 2.0;
		}

		private double x(int lonE6) {
			return (lonE6 / 1E6 + 180) / 360 * size;
		}

		private double y(int latE6) {
			double sin = Math.sin(Math.toRadians(latE6 / 1E6));
			return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		}

		public Point toPixels(GeoPoint in, Point out) {
			Point p = out != null ? out : new Point();
			p.set((int) Math.round(x(in.getLongitudeE6()) - originX), (int) Math.round(y(in.getLatitudeE6()) - originY));
			return p;
		}

		public GeoPoint fromPixels(int px, int py) {
			double lon = (px + originX) / size * 360 - 180;
			double lat = 90 - 360 * Math.atan(Math.exp(((py + originY) / size - 0.5) * 2 * Math.PI)) / Math.PI;
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters / (EQUATOR_METERS / size));
		}
	}
}
