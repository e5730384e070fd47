/*
 * Marker type built from a point, a title and a snippet; the extra popup data travels on it
 * through package-visible fields and plain getters.
 */
package it.obvaria.gpslib.mapv1;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import it.obvaria.gpslib.beans.LibPOIBean;

/**
 * A map marker carrying the texts of its popup (poiBean, null unless set) and, for a waypoint,
 * the sym, name, desc and cmt of the waypoint. Nothing sets those, so the track's start and end
 * flags are not waypoints.
 */
public class LibCustomOverlayItem extends OverlayItem {

	/**
	 * The popup texts; callers must allow for null, since nothing is set until setPoiBean is
	 * called.
	 */
	LibPOIBean poiBean = null;
	/**
	 * Starts as false with empty strings below, so isWaypoint reports false and the getters return
	 * "" unless these fields are changed.
	 */
	boolean waypoint = false;
	String sym = "";
	String name = "";
	String desc = "";
	String cmt = "";

	public LibCustomOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public LibPOIBean getPoiBean() {
		return poiBean;
	}

	public void setPoiBean(LibPOIBean poiBean) {
		this.poiBean = poiBean;
	}

	public boolean isWaypoint() {
		return waypoint;
	}

	public String getSym() {
		return sym;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getCmt() {
		return cmt;
	}

}
