package it.obvaria.gpslib.mapv1;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import it.obvaria.gpslib.beans.LibPOIBean;

/**
 * A map marker carrying the texts of its popup (poiBean, null unless set) and, for a waypoint,
 * the sym, name, desc and cmt of the waypoint. Not a waypoint unless set (track start and end
 * flags).
 */
public class LibCustomOverlayItem extends OverlayItem {

	LibPOIBean poiBean = null;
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

	public void setWaypoint(boolean waypoint) {
		this.waypoint = waypoint;
	}

	public String getSym() {
		return sym;
	}

	public void setSym(String sym) {
		this.sym = sym;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCmt() {
		return cmt;
	}

	public void setCmt(String cmt) {
		this.cmt = cmt;
	}

}
