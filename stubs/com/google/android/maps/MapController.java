// Stand-in for Google Maps API v1 (com.google.android.maps.MapController): moves and zooms its MapView
// at once (no animation).
package com.google.android.maps;

public class MapController {

	private final MapView m_mapView;

	MapController(MapView mapView) {
		m_mapView = mapView;
	}

	/** Clamped to MapView.MIN_ZOOM..MAX_ZOOM; returns the new level. */
	public int setZoom(int zoomLevel) {
		m_mapView.m_zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		m_mapView.invalidate();
		return m_mapView.m_zoom;
	}

	public void setCenter(GeoPoint point) {
		m_mapView.m_center = point;
		m_mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public boolean zoomIn() {
		int old = m_mapView.m_zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = m_mapView.m_zoom;
		return setZoom(old - 1) != old;
	}
}
