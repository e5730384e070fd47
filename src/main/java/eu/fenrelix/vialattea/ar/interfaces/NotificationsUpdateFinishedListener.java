/*
 * Callback interface that receives the result bean when a notifications refresh finishes.
 */
package eu.fenrelix.vialattea.ar.interfaces;

import eu.fenrelix.vialattea.ar.beans.NotificationsRefreshResultBean;

public interface NotificationsUpdateFinishedListener {
	public void onNotificationsUpdateFinished(NotificationsRefreshResultBean result);
}
