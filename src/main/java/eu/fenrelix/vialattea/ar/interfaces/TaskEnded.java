/*
 * Callback interface that receives a ResultBean when a task ends.
 */
package eu.fenrelix.vialattea.ar.interfaces;

import eu.fenrelix.vialattea.ar.beans.ResultBean;

public interface TaskEnded {
	public void onTaskEnded(ResultBean result);
}
