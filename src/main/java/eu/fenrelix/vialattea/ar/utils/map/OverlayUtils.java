/*
 * Reads one stored GPS track from the GpsPiste table and turns its points into map GeoPoints.
 */
package eu.fenrelix.vialattea.ar.utils.map;

import com.google.android.maps.GeoPoint;

import eu.fenrelix.vialattea.ar.db.DBClass;

import java.util.ArrayList;
import java.util.Hashtable;

public class OverlayUtils {
	
	private DBClass db = null;
	public OverlayUtils (DBClass _db ) {
		this.db = _db;
	}
	
	public ArrayList<GeoPoint> getTrack(int trackId ) {
		ArrayList<GeoPoint> ret = new ArrayList<GeoPoint>();
		ArrayList<Hashtable<String, String>> arr = db.FastExecuteQuery("select * from GpsPiste where id_track = " + trackId + " order by id_trkpt");
		for (Hashtable<String, String> hash : arr) {
			// Degrees become integer microdegrees truncated toward zero, so lat 45.5 gives
			// 45500000. Points keep id_trkpt order, and a trackId with no rows yields an empty
			// list.
			ret.add(new GeoPoint((int)(Double.parseDouble(hash.get("lat")) * 1E6), (int)(Double.parseDouble(hash.get("lon")) * 1E6)));
		}	
		return ret;
	}
}
