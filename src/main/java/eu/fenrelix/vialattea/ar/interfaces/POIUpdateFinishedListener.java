/*
 * Callback interface that receives the result bean when a POI refresh finishes.
 */
package eu.fenrelix.vialattea.ar.interfaces;

import eu.fenrelix.vialattea.ar.beans.POIRefreshResultBean;

public interface POIUpdateFinishedListener {
	public void onPOIUpdateFinished(POIRefreshResultBean result);
}
