/*
 * Exports saved tracks as GPX files in the background. The comma-separated id list is walked in
 * order. For each id a GPX is generated in the temp folder, copied into the GPS folder under a
 * file name built from the track's name, and the temp copy is deleted. The first failure stops the
 * loop and stores an error message. An analytics event records the outcome, and onPostExecute
 * hands the shared ResultBean to the TaskEnded listener.
 */
package eu.fenrelix.vialattea.ar.tasks;

import android.content.Context;
import android.os.AsyncTask;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.beans.ResultBean;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.interfaces.TaskEnded;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;
import eu.fenrelix.vialattea.ar.utils.StorageUtils;

import it.obvaria.gpslib.beans.TrackDataBean;
import it.obvaria.gpslib.utils.LibUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

public class ExportTracceTask extends AsyncTask<Integer, Integer, Boolean> {

	private Context context;
	private String mIdTracks = "";
	private ResultBean mResultBean;
	private TaskEnded taskEnded = null;
	
	public ExportTracceTask(String idTracks, Context ctx) {
		mIdTracks = idTracks;
		mResultBean = new ResultBean();
		context = ctx; 
	}
	
	public void setTaskEnded(TaskEnded _task) {
		this.taskEnded = _task;
    }
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		
		StringTokenizer tok = new StringTokenizer(mIdTracks, ",");
		DBClass db = new DBClass(context);
		GpxUtils gpxUtils = new GpxUtils(db);
		boolean ret = true;
		
		Map<String, String> map = new HashMap<String, String>();
		// Any comma marks a multi-track export, e.g. "3,7" gives true and "3" gives false.
		if (mIdTracks.indexOf(",") != -1)
			map.put("multiple_tracks", "true");
		else
			map.put("multiple_tracks", "false");
		
		// Stops at the first failed id; files already exported for earlier ids stay in the GPS
		// folder.
		while(tok.hasMoreTokens() && ret){ 
			int id_track = Integer.valueOf(tok.nextToken());
			ResultBean res = gpxUtils.GenerateGpx(id_track);
			
			if(res.isOk()){
				TrackDataBean trackBean = gpxUtils.GetTrackData(id_track, 0, context);
				// Spaces become underscores before cleaning, e.g. a track named "Giro lungo"
				// starts as "Giro_lungo.gpx".
				String fileName = LibUtils.CleanFileName(trackBean.getNome().replace(' ', '_') + ".gpx");
									
		    	if(LibUtils.CopyFile( 
		    			StorageUtils.TMP_FOLDER + "VialatteaAR_track_<IDTRACK>.gpx".replace("<IDTRACK>", id_track + ""),
		    			StorageUtils.GPS_FOLDER + fileName) ){
		    		
		    		LibUtils.DeleteFile(StorageUtils.TMP_FOLDER + "VialatteaAR_track_<IDTRACK>.gpx".replace("<IDTRACK>", id_track + ""));
		    		
		    		Hashtable<String, String> hash = new Hashtable<String, String>();
		    		hash.put("path_to_track", StorageUtils.GPS_FOLDER + fileName);
		    		// Replaced on every success, so after several tracks it holds only the last
		    		// exported path.
		    		mResultBean.setFurtherData((Hashtable<String, String>) hash.clone());
		    	}
		    	else{
		    		ret = false;
		    		mResultBean.setMessage(context.getResources().getString(R.string.error_temp_file));
		    	}
			}
			else{
				ret = false;
				mResultBean.setMessage(context.getResources().getString(R.string.error_temp_file));
			}
		}

		if(ret)
			map.put("result", "ok");
		else{
			map.put("result", "error");
			map.put("message", mResultBean.getMessage());
		}

		FlurryUtils.flurryOnEvent(Events.TRACK_EXPORTED, map);

		mResultBean.setOk(ret);		
		return ret;
	}
	
	@Override
    protected void onPostExecute(final Boolean result) {

    	// Runs on the UI thread; the listener is optional.
    	if(taskEnded != null)
    		taskEnded.onTaskEnded(mResultBean);
    }

}
