/*
 * A map OverlayItem that also carries the POIBean it stands for, which the map overlay reads on
 * tap; the bean stays null until setPoiBean is called.
 */
package eu.fenrelix.vialattea.ar.utils.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import eu.fenrelix.arlib.beans.POIBean;

public class CustomOverlayItem extends OverlayItem {
	
	POIBean poiBean = null;

	public CustomOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public POIBean getPoiBean() {
		return poiBean;
	}

	public void setPoiBean(POIBean poiBean) {
		this.poiBean = poiBean;
	}

}
