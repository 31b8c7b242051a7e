/*
 * Stand-in for Google's Maps v1 add-on (com.google.android.maps), which no registry serves: just
 * the members this app calls, with plain Web-Mercator geometry and no map tiles.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/** No animation: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	/** The deepest zoom at which both spans (in E6 degrees) fit into the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (mapView.spanInPixels(lonSpanE6, zoom, false) > mapView.viewWidth()
				|| mapView.spanInPixels(latSpanE6, zoom, true) > mapView.viewHeight())) {
			zoom--;
		}
		setZoom(zoom);
	}

	/** Zooms in one level, keeping the geographic point under the pixel (x, y) where it is. */
	public boolean zoomInFixing(int x, int y) {
		if (mapView.getZoomLevel() >= MapView.MAX_ZOOM) {
			return false;
		}
		GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
		mapView.moveTo(mapView.getMapCenter(), mapView.getZoomLevel() + 1);
		android.graphics.Point now = mapView.getProjection().toPixels(fixed, null);
		mapView.moveTo(mapView.getProjection().fromPixels(mapView.viewWidth() / 2 + now.x - x, mapView.viewHeight() / 2 + now.y - y),
				mapView.getZoomLevel());
		return true;
	}
}
