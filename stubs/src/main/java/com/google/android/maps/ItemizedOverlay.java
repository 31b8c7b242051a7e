/*
 * Stand-in for Google's Maps v1 add-on (com.google.android.maps), which no registry serves: just
 * the members this app calls, with plain Web-Mercator geometry and no map tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Items come from createItem and size, read again at each populate. A marker is drawn with its
 * bounds relative to the item's point, so boundCenterBottom puts the point at the bottom middle.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	/** The middle of the box around all items. */
	public GeoPoint getCenter() {
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		for (Item item : items) {
			minLat = Math.min(minLat, item.getPoint().getLatitudeE6());
			maxLat = Math.max(maxLat, item.getPoint().getLatitudeE6());
			minLon = Math.min(minLon, item.getPoint().getLongitudeE6());
			maxLon = Math.max(maxLon, item.getPoint().getLongitudeE6());
		}
		return items.isEmpty() ? null : new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLon + maxLon) / 2));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Google's ItemizedOverlay draws a shadow of each marker in this pass; this stub draws
		// none.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		for (Item item : items) {
			Point p = projection.toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** The topmost item whose marker covers the tapped point gets onTap(index). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = projection.toPixels(items.get(i).getPoint(), null);
			Rect bounds = markerOf(items.get(i)).getBounds();
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}
