/*
 * Saves a track through GpxUtils.SaveTrack on a background thread and passes the ResultBean it
 * returns to the TaskEnded listener on the UI thread.
 */
package eu.fenrelix.vialattea.ar.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.fenrelix.vialattea.ar.beans.ResultBean;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.interfaces.TaskEnded;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;

import it.obvaria.gpslib.beans.SaveGPSTrackFilterBean;

public class SaveTrackTask extends AsyncTask<Integer, Integer, Boolean> {

	private Context context;
	private DBClass m_db;
	private TaskEnded taskEnded = null;
	private ResultBean resultBean;
	private String trackName;
	private GpxUtils m_gpx = null;
	
	public SaveTrackTask(Context _context){
		context = _context;
		m_db = new DBClass(context);
		m_gpx = new GpxUtils(m_db);
	}
	
	public void setTaskEnded(TaskEnded _task) {
		this.taskEnded = _task;
    }
	
	@Override
	protected Boolean doInBackground(Integer... params) {
			
		// Salvataggio track
		SaveGPSTrackFilterBean filterBean = new SaveGPSTrackFilterBean();
		// Uses a default filter bean and the name from setTrackName, which stays null unless it is
		// set before execute.
		resultBean = m_gpx.SaveTrack(context, filterBean, trackName, "");
	
		// Always true; the listener learns success or failure only from resultBean.
		return true;
	}
	
	@Override
    protected void onPostExecute(final Boolean result) {
    	
    	if(taskEnded != null)
    		taskEnded.onTaskEnded(resultBean);
    }
	
	public void setTrackName(String _trackName ){
		trackName = _trackName;
	}

}
