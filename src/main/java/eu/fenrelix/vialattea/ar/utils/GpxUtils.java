/*
 * Saves recorded GPS tracks and waypoints to the database, reads them back for display, deletes
 * them and exports them as GPX files. SaveTrack takes the buffered points and waypoints from
 * LibGpxUtils, numbers the track with getNewIdTrack and calls saveTrack to write one GpsTrkTesta
 * summary row plus one GpsTrkRighe row per point. It then links the buffered waypoints through
 * WaypointsTracks. GetTrackData, getLocationsArray, getWaypointsArray and GenerateGpx read those
 * tables keyed by id_track, and the static helpers format durations and dates. caricaPista builds
 * a centre line in GpsPiste from two edge files, using midPoint.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;
import eu.fenrelix.vialattea.ar.beans.ResultBean;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.flurry.Events;

import it.obvaria.gpslib.beans.SaveGPSTrackFilterBean;
import it.obvaria.gpslib.beans.TrackDataBean;
import it.obvaria.gpslib.beans.TrackFilterResult;
import it.obvaria.gpslib.beans.Waypoint;
import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.utils.ConvertUtils;
import it.obvaria.gpslib.utils.LibGPSUtils;
import it.obvaria.gpslib.utils.LibGpxUtils;
import it.obvaria.gpslib.utils.LibTrackFilter;
import it.obvaria.gpslib.utils.LibUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Every instance method works on the single DBClass passed to the constructor; the static
 * formatting helpers need no instance.
 */
public class GpxUtils 
{
	
	/**
	 * Prefix written before a point's paused time in the GPX cmt element, giving for example
	 * "pausedMS:1500".
	 */
	public static final String			PAUSED_MS				= "pausedMS:";
	public static final String			LABEL_DT_INI			= "|DATAINIZIO|";
	public static final String			LABEL_DT_FIN			= "|DATAFINE|";
	public static final String			XML_ENCODING			= "iso-8859-1";
	/**
	 * GenerateGpx replaces the placeholder with the track id, so track 12 is exported as
	 * VialatteaAR_track_12.gpx in the temporary folder.
	 */
	public static final String 			GPX_TMP_FILE_NAME 		= "VialatteaAR_track_<IDTRACK>.gpx";
	
	/**
	 * saveTrack, GenerateGpx, GenerateGpx4Wpt and the two delete methods open and close this
	 * database themselves; the Fast* queries and caricaPista make no OpenDb call here.
	 */
	private DBClass						m_db					= null;

	/**
	 * Constructor
	 */
	public GpxUtils(DBClass _db)
	{
		m_db = _db;
	}

	public DBClass getDb()
	{
		return m_db;
	}
	
	/**
	 * Convenience overload that stores zero as the added mileage.
	 */
	public ResultBean SaveTrack(Context ctx, SaveGPSTrackFilterBean bean, String trackName, String description) {
		return SaveTrack(ctx, bean, trackName,  description, 0);
	}
	
	/**
	 * Order matters: the id is taken before anything is written, the summary and points are saved,
	 * and waypoints are linked only after a successful save. The result returned is the linking
	 * result when the save succeeded, otherwise the save result.
	 */
	public ResultBean SaveTrack(Context ctx, SaveGPSTrackFilterBean bean, String trackName, String description, long mileageSentToBike) {
		LibGpxUtils util = new LibGpxUtils(ctx);
		ArrayList<Hashtable<String, String>> arr = util.getTempTrkTable();
		// The id is max(id_track)+1, read before the insert, so it is the id that saveTrack
		// writes.
		int id_track = getNewIdTrack();
		
		Resources res = ctx.getResources();
		ResultBean trackSaved = saveTrack(res, arr, bean, id_track, trackName, description,mileageSentToBike);
		
		if (trackSaved.isOk()) {
			trackSaved = linkWaypointsToNewTrack(id_track, util);
		}
		
		return trackSaved;
	}
	
	/**
	 * Builds the label string plus a space and the next free id, for example "Track 8" when the
	 * highest stored id is 7. It calls getNewIdTrack on its own, so the number matches the id
	 * SaveTrack later uses only if no other track is saved in between.
	 */
	public String GetNextTrackName(Resources res) {
		String name = "";
		name += res.getString(R.string.label_traccia);
		name += " ";
		int id = getNewIdTrack();
		name += id;
		
		return name;
	}
	
	/**
	 * Collega tutti i waypoints trovati alla traccia salvata
	 * @param id_track
	 * @param utils
	 * @return
	 */
	private ResultBean linkWaypointsToNewTrack(int id_track, LibGpxUtils utils)
	{
		// The waypoints buffered during recording are read from the same LibGpxUtils that supplied
		// the track points.
		ArrayList<Hashtable<String, String>> arr = utils.getTempWptTable();
		
		ResultBean bean = new ResultBean();
		
		// With no buffered waypoints nothing is written and the result is OK. Otherwise each
		// id_wpt is stored as both key and value, so an id listed twice is linked once.
		if (arr.size() > 0) {
			Hashtable<String, String> hash = new Hashtable<String, String>();
			for(int i =0;i<arr.size(); i++) {
				hash.put(arr.get(i).get("id_wpt"), arr.get(i).get("id_wpt"));
			}
			bean = linkWaypointsToExistingTrack(hash, id_track);
		} else {
			bean.setOk(true);
			bean.setMessage("OK");
		}
		
		return bean;
	}
	
	/**
	 * Lega tutti i waypoint alla traccia passata
	 * @param hash
	 * @param id_track
	 * @return
	 */
	public ResultBean linkWaypointsToExistingTrack(Hashtable<String, String> hash, int id_track) {
		// Only the keys are used: they are joined as "3,5,", the trailing comma is cut to give
		// "3,5", and that list fills the IN clause. Hashtable enumeration order is not fixed,
		// which does not matter for IN.
		ResultBean bean = new ResultBean();
		Enumeration<String> enu = hash.keys();
		String id = "";
		while (enu.hasMoreElements()) {
			id += enu.nextElement() + ",";
		}
		if (!id.equals("")) id = id.substring(0, id.length()-1);
		// The select copies each matching Waypoints id together with the constant track id, so an
		// id with no Waypoints row is not linked.
		String query = "insert or replace into WaypointsTracks (id_wpt, id_track) select id_wpt, " + id_track + " from Waypoints where " ;
		query += " id_wpt in (" + id + ")";
		boolean ok = m_db.FastExecuteUpdate(query);
		
		bean.setOk(ok);
		if (ok) bean.setMessage("OK");
		else bean.setMessage("KO");
		
		return bean;
	}

	/**
	 * Salva traccia
	 * @param arr
	 * @return
	 */
	private ResultBean saveTrack(Resources res, ArrayList<Hashtable<String, String>> arr, SaveGPSTrackFilterBean filterBean, int id_track, String trackName, String description, long mileageSentToBike)
	{
		// The result starts as not OK and becomes OK only when the summary row and every point row
		// have been inserted.
		ResultBean bean = new ResultBean();
		
		// The library filter supplies the summary values: time span, paused time, bounding box,
		// distance, elevation range and total climb and descent. The rows stored below still come
		// from the unfiltered arr list.
		TrackFilterResult tfRes = LibTrackFilter.ApplyTrackFilters(arr, false, true);
		
		long start_time_ts = tfRes.getStart_time_ts();
		long end_time_ts = tfRes.getEnd_time_ts();
		
		long paused_ms = tfRes.getPaused_ms();

		double maxlat = tfRes.getMaxlat();
		double maxlon = tfRes.getMaxlon();
		double minlat = tfRes.getMinlat();
		double minlon = tfRes.getMinlon();
		
		float distance_km = tfRes.getDistance_km();
		double maxele = tfRes.getMaxele();
		double minele = tfRes.getMinele();
		double dislivello_positivo = tfRes.getDislivello_positivo();
		double dislivello_negativo = tfRes.getDislivello_negativo();
		
		MyLog.d(" start_time_ts " + start_time_ts); 
		MyLog.d(" end_time_ts   " + end_time_ts);
		MyLog.d(" maxlat        " + maxlat); 
		MyLog.d(" minlat        " + minlat); 
		MyLog.d(" maxlon        " + maxlon); 
		MyLog.d(" minlon        " + minlon); 
		MyLog.d(" distance_km   " + distance_km); 
		MyLog.d(" maxele        " + maxele);
		MyLog.d(" minele        " + minele);
		MyLog.d(" elev+         " + dislivello_positivo);
		MyLog.d(" elev-              " + dislivello_negativo);
		MyLog.d(" paused_ms     " + paused_ms);
		
		// The database is opened before the transaction starts, and the finally block ends the
		// transaction before closing it.
		m_db.OpenDb();

		try
		{
			m_db.beginTransaction();
			
			String query = " insert into GpsTrkTesta " 
				+ " (id_track "
				+ ", start_time_ts "
				+ ", end_time_ts "
				+ ", paused_ms"
				+ ", maxlat "
				+ ", maxlon "
				+ ",  minlat "
				+ ", minlon "
				+ ", name "
				+ ", description "
				+ ", distance_km "
				+ ", maxele "
				+ ", minele "
				+ ", elevpos "
				+ ", elevneg"
				+ ", added_mileage"
				+ " ) values (" 
				;
			
			// Single quotes in the name and description are doubled, which is how a quote is
			// written inside an SQL string literal, so "Col d'Olen" is stored without ending the
			// literal early.
			query += id_track 
				+", '" + start_time_ts + "'"
				+", '" + end_time_ts + "'"
				+","+paused_ms
				+", '" + maxlat + "'"
				+ ",'" + maxlon + "'"
				+ ",'" + minlat + "'"
				+ ", '" + minlon + "'"
				+ ", '" + trackName.replace("'", "''") + "'"
				+ ",'" + description.replace("'", "''") + "'"
				+ "," + distance_km 
				+ ",'" + maxele + "'"
				+ ", '" + minele + "'"
				+ ", '" + dislivello_positivo + "'"
				+ ",'" + dislivello_negativo + "'"
				+ ", " + mileageSentToBike
				+ ")";
			
			boolean ok = m_db.ExecuteUpdate(query);

			if (ok)
			{
				// Points are numbered id_trkpt 1, 2, 3 in list order; GenerateGpx and
				// getLocationsArray sort by this number to get the original order back. The loop
				// stops at the first failed insert.
				for(int i =0;i<arr.size() && ok; i++)
				{
					Hashtable<String, String> hash = arr.get(i);
					query = "insert into GpsTrkRighe "
						+ "(id_track, id_trkpt, time_ts, paused_ms, lat, lon, ele, acc, pdop, vdop, hdop) values (";
					query += id_track
						+","+(i+1)
						+",'"+hash.get("time_ts")+"'"
						+","+hash.get("paused_ms")
						+",'"+hash.get("lat")+"'"
						+",'"+hash.get("lon")+"'"
						+",'"+hash.get("ele")+"'"
						+",'"+hash.get("acc")+"'"
						+",'"+hash.get("pdop")+"'"
						+",'"+hash.get("vdop")+"'"
						+",'"+hash.get("hdop")+"')";
					
					ok = m_db.ExecuteUpdate(query);
				}
			}
			
			bean.setOk(ok);
			
			// setTransactionSuccessful is called only when all inserts succeeded, so a failure
			// part way through never marks the partial rows as successful.
			if (ok) {
				m_db.setTransactionSuccessful();
				bean.setMessage("OK");		
			} else {
				bean.setMessage("KO");
			}
		}
		catch (Exception ex)
		{
			bean.setOk(false);
			bean.setMessage(LibUtils.NullValue(ex.getMessage()));
		}
		finally
		{
			m_db.endTransaction();
			m_db.CloseDb();
		}
		
		return bean;
	}

	
	/**
	 * Expects a GpsTrkTesta row for the id: with no row, arr.get(0) throws. Stored strings are
	 * parsed back into numbers and rendered as display strings in the requested unit system.
	 */
	public TrackDataBean GetTrackData(int id_track, int unitSystem, Context ctx)
	{
		ConvertUtils cUti = new ConvertUtils(unitSystem);
		
		TrackDataBean bean = new TrackDataBean();
		
		ArrayList<Hashtable<String, String>> arr = m_db.FastExecuteQuery("select * from GpsTrkTesta t where t.id_track = "+id_track);
		Hashtable<String, String> hash = arr.get(0);
		
		bean.setNome(hash.get("name"));
		bean.setDescrizione(hash.get("description"));
		
		long start_ts = Long.parseLong(hash.get("start_time_ts"));
		// A start time of zero or less means no time was recorded, so the date, the three
		// durations and the average speed all show "-".
		bean.setDataInizio(start_ts>0?getStringDate(start_ts):"-");
		bean.setMaxLatitude(Double.valueOf(hash.get("maxlat")));
		bean.setMaxLongitude(Double.valueOf(hash.get("maxlon")));
		bean.setMinLatitude(Double.valueOf(hash.get("minlat")));
		bean.setMinLongitude(Double.valueOf(hash.get("minlon")));
		
		// Distance is cut to whole metres: "12.34567" km becomes 12345.67, longValue gives 12345,
		// and dividing by 1000.0 gives 12.345.
		BigDecimal bigDistance = new BigDecimal(hash.get("distance_km"));
		bigDistance = bigDistance.multiply(new BigDecimal(1000));
		
		long paused_ms = Long.parseLong(hash.get("paused_ms"));
		
		double distance = bigDistance.longValue()/1000.0;
		bean.setDistance(cUti.GetConvertedDistanceOnString(distance)+" "+getLabelKmMiles(unitSystem, ctx));
		
		bean.setDuration(start_ts>0?getDuration(Long.parseLong(hash.get("start_time_ts")), Long.parseLong(hash.get("end_time_ts"))):"-");
		// Running time is the total span minus the paused time. For example, a 3600000 ms span
		// with 600000 ms paused gives "00:50:00".
		bean.setRunningTime(start_ts>0?getDuration(Long.parseLong(hash.get("start_time_ts")), Long.parseLong(hash.get("end_time_ts")) - paused_ms):"-");
		bean.setIdleTime(start_ts>0?getDuration(paused_ms):"-");
		
		bean.setAverage(start_ts>0?cUti.GetConvertedDistanceOnString(LibGPSUtils.getSpeed(Long.parseLong(hash.get("start_time_ts")), Long.parseLong(hash.get("end_time_ts")), paused_ms, (float)distance))+" "+getLabelKmMilesPerHour(unitSystem, ctx):"-");

		// longValue drops the fraction before conversion, so "812.7" becomes 812.
		BigDecimal bigElevPos = new BigDecimal(hash.get("elevpos"));
		String elevPos = cUti.GetConvertedElevationOnString(bigElevPos.longValue())+" "+getLabelMtFeet(unitSystem, ctx);
		bean.setVertGainUp(elevPos);
		
		BigDecimal bigElevNeg = new BigDecimal(hash.get("elevneg"));
		String elevNeg = cUti.GetConvertedElevationOnString(bigElevNeg.longValue())+" "+getLabelMtFeet(unitSystem, ctx);
		bean.setVertGainDown(elevNeg);
		
		return bean;
	}
	
	/**
	 * Only the metric-decimal constant selects the km/h label; any other unit system value gets
	 * the miles-per-hour label. The next two methods choose their labels the same way.
	 */
	public String getLabelKmMilesPerHour(int unitSystem, Context ctx) {
		return (unitSystem == LibConstants.SISTEMA_METRICO_DECIMALE?ctx.getString(R.string.label_kmH):ctx.getString(R.string.label_miH));
	}
	
	public String getLabelKmMiles(int unitSystem, Context ctx) {
		return (unitSystem == LibConstants.SISTEMA_METRICO_DECIMALE?ctx.getString(R.string.label_km):ctx.getString(R.string.label_miglia));
	}
	
	public String getLabelMtFeet(int unitSystem, Context ctx) {
		return (unitSystem == LibConstants.SISTEMA_METRICO_DECIMALE?ctx.getString(R.string.label_metri):ctx.getString(R.string.label_piedi));
	}
	
	
	public ResultBean GenerateGpx(int id_track)
	{
		ResultBean res = new ResultBean();
		
		// The file is written through many separate WritePlainFile calls between ScriviHeader and
		// ScriviFooter, so any earlier file with the same name is deleted first.
		m_db.OpenDb();

		try
		{
			ArrayList<Hashtable<String, String>> arrDati = m_db.ExecuteQuery("select * from GpsTrkTesta t where t.id_track = "+id_track);
			
			String fileName = GPX_TMP_FILE_NAME.replace("<IDTRACK>", ""+id_track);
			LibUtils uti = new LibUtils();
			
			// se esiste lo cancello!!!
			LibUtils.DeleteFile(StorageUtils.TMP_FOLDER+fileName);
			
			String trackName = "";
			
			// The header, and the track name used in the trk element, come only from a matching
			// GpsTrkTesta row; without one, trackName stays empty.
			if (arrDati.size() > 0)
			{
				ScriviHeader(uti, StorageUtils.TMP_FOLDER+fileName, arrDati.get(0).get("name"));
				trackName = arrDati.get(0).get("name");
			}
			
			Calendar cal = LibUtils.getCalendar();
			
			arrDati = m_db.ExecuteQuery("select * from GpsTrkRighe r where r.id_track = "+id_track+" order by id_trkpt");

			uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t<trk>");
			uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t\t<name><![CDATA["+trackName+"]]></name>");
			uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t\t<trkseg>");
			
			for(int i =0;i<arrDati.size(); i++)
			{
				Hashtable<String, String> hash = arrDati.get(i);
				
				uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t<trkpt lat=\""+hash.get("lat")+"\" lon=\""+hash.get("lon")+"\">");
				uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t<ele>"+uti.FormatNumber(hash.get("ele"), 1, false)+"</ele>");
				// The paused time is kept in the comment so it survives the export alongside the
				// standard GPX fields.
				uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t\t<cmt>"+PAUSED_MS +hash.get("paused_ms")+"</cmt>");						
				
				String pdop = hash.get("pdop");
				String vdop = hash.get("vdop");
				String hdop = hash.get("hdop");
				
				// A DOP value of "0" or an empty string produces no element for that value.
				if (!(pdop.equals("0") || pdop.equals("")))
					uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t\t<pdop>"+pdop+"</pdop>");
				if (!(vdop.equals("0") || vdop.equals("")))
					uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t\t<vdop>"+vdop+"</vdop>");
				if (!(hdop.equals("0") || hdop.equals("")))
					uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t\t<hdop>"+hdop+"</hdop>");
				
				// 2011-08-22T17:24:02Z

				cal.setTimeInMillis(Long.parseLong(hash.get("time_ts")));

				// The stored millisecond time is written as year-month-dayThour:minute:secondZ,
				// with the month taken from the zero-based Calendar field plus one and every field
				// below 10 padded with a zero.
				String date = "";
				date += cal.get(Calendar.YEAR) + "-"; 
				date += ((cal.get(Calendar.MONTH)+1)>9?""+(cal.get(Calendar.MONTH)+1):"0"+(cal.get(Calendar.MONTH)+1)) + "-"; 
				date += (cal.get(Calendar.DAY_OF_MONTH)>9?""+cal.get(Calendar.DAY_OF_MONTH):"0"+cal.get(Calendar.DAY_OF_MONTH)) + "T";				
				date += (cal.get(Calendar.HOUR_OF_DAY)>9?""+cal.get(Calendar.HOUR_OF_DAY):"0"+cal.get(Calendar.HOUR_OF_DAY)) + ":";
				date += (cal.get(Calendar.MINUTE)>9?""+cal.get(Calendar.MINUTE):"0"+cal.get(Calendar.MINUTE)) + ":";
				date += (cal.get(Calendar.SECOND)>9?""+cal.get(Calendar.SECOND):"0"+cal.get(Calendar.SECOND)) + "Z";
				uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t<time>"+date+"</time>");
				
				uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t</trkpt>");
			}
			
			uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t\t\t</trkseg>");			
			uti.WritePlainFile(StorageUtils.TMP_FOLDER+fileName, "\t\t</trk>");
			ScriviFooter(uti, StorageUtils.TMP_FOLDER+fileName);
			res.setOk(true);
			// The message holds the bare file name, not the path; the file itself lies in
			// StorageUtils.TMP_FOLDER.
			res.setMessage(fileName);
		}
		catch (Exception ex)
		{
			res.setOk(false);
			res.setMessage("error generating GPX file");
			ex.printStackTrace();
		}
		finally
		{
			m_db.CloseDb();
		}
		
		return res;
	}
	
	
	/**
	 * id_wpt is a comma-separated id list placed directly in the IN clause, and the file goes to
	 * the GPS folder under the caller's name. Each waypoint keeps its stored sym value, and the
	 * message on success is fileName.
	 */
	public ResultBean GenerateGpx4Wpt(String id_wpt, String fileName)
	{
		ResultBean res = new ResultBean();
		
		m_db.OpenDb();

		try
		{
			LibUtils uti = new LibUtils();
			
			// se esiste lo cancello!!!
			LibUtils.DeleteFile(StorageUtils.GPS_FOLDER+fileName);
			ScriviHeader(uti, StorageUtils.GPS_FOLDER+fileName, "Waypoints");
			
			ArrayList<Hashtable<String, String>> arrWay = m_db.ExecuteQuery("select * from Waypoints t where t.id_wpt in (" + id_wpt + ")");
			
			Calendar cal = LibUtils.getCalendar();
			
			for(int i =0;i<arrWay.size(); i++)
			{
				Hashtable<String, String> hash = arrWay.get(i);
				
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t<wpt lat=\"" +hash.get("lat") +"\" lon=\"" + hash.get("lon")+"\">");
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t\t<ele>"+uti.FormatNumber(hash.get("ele"), 1, false)+"</ele>");
				
				cal.setTimeInMillis(Long.parseLong(hash.get("time_ts")));

				String date = "";
				date += cal.get(Calendar.YEAR) + "-"; 
				date += ((cal.get(Calendar.MONTH)+1)>9?""+(cal.get(Calendar.MONTH)+1):"0"+(cal.get(Calendar.MONTH)+1)) + "-"; 
				date += (cal.get(Calendar.DAY_OF_MONTH)>9?""+cal.get(Calendar.DAY_OF_MONTH):"0"+cal.get(Calendar.DAY_OF_MONTH)) + "T";				
				date += (cal.get(Calendar.HOUR_OF_DAY)>9?""+cal.get(Calendar.HOUR_OF_DAY):"0"+cal.get(Calendar.HOUR_OF_DAY)) + ":";
				date += (cal.get(Calendar.MINUTE)>9?""+cal.get(Calendar.MINUTE):"0"+cal.get(Calendar.MINUTE)) + ":";
				date += (cal.get(Calendar.SECOND)>9?""+cal.get(Calendar.SECOND):"0"+cal.get(Calendar.SECOND)) + "Z";
				
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t\t<time>" + date + "</time>");
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t\t<src>"+ SoftwareVersion.getAppName() + " v"
						+ SoftwareVersion.getVersion() + " - Sample Apps</src>");
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t\t<name><![CDATA["+ hash.get("name")+"]]></name>");
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t\t<desc><![CDATA["+ hash.get("desc")+"]]></desc>");
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t\t<cmt><![CDATA[" + hash.get("cmt")+"]]></cmt>");
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t\t<sym>" + hash.get("sym")+"</sym>");						
				
				uti.WritePlainFile(StorageUtils.GPS_FOLDER+fileName, "\t\t</wpt>");
			}

			ScriviFooter(uti, StorageUtils.GPS_FOLDER+fileName);
			res.setOk(true);
			res.setMessage(fileName);
		}
		catch (Exception ex)
		{
			res.setOk(false);
			res.setMessage("error generating GPX file");
			ex.printStackTrace();
		}
		finally
		{
			m_db.CloseDb();
		}
		
		return res;
	}
	
	
	/**
	 * Writes the XML declaration with XML_ENCODING, the opening gpx 1.1 element with its
	 * namespaces, and a metadata block whose name is wrapped in CDATA. It must be followed by the
	 * body and then by ScriviFooter, which closes the root element.
	 */
	private void ScriviHeader(LibUtils _uti, String _fileName, String name)
	{
		_uti.WritePlainFile(_fileName, "<?xml version=\"1.0\" encoding=\""+XML_ENCODING+"\" ?>");
		_uti.WritePlainFile(_fileName, "<gpx version=\"1.1\"");
		_uti.WritePlainFile(_fileName, " creator=\"" + SoftwareVersion.getAppName() + " v"
				+SoftwareVersion.getVersion() + " - Vialattea AR\" ");
		_uti.WritePlainFile(_fileName, " xmlns=\"http://www.topografix.com/GPX/1/1\" ");
		_uti.WritePlainFile(_fileName, " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		_uti.WritePlainFile(_fileName, " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"> ");
		
		_uti.WritePlainFile(_fileName, "\t\t<metadata> ");
		_uti.WritePlainFile(_fileName, "\t\t\t<name><![CDATA["+ name+ "]]></name>");
		_uti.WritePlainFile(_fileName, "\t\t\t<author><name></name></author>");
		_uti.WritePlainFile(_fileName, "\t\t</metadata>");
	}
	
	private void ScriviFooter(LibUtils _uti, String _fileName)
	{
		_uti.WritePlainFile(_fileName, "</gpx>");
	}
	
	
	public boolean CancellaWaypoints(String elencWaypoints)
	{
		Map<String, String> map = new HashMap<String, String>();
		// The event map records whether the list holds more than one id (any comma) and, after the
		// deletes, whether they succeeded.
		if (elencWaypoints.indexOf(",") != -1)
			map.put("multiple_tracks", "true");
		else
			map.put("multiple_tracks", "false");
		
		
		m_db.OpenDb();

		boolean ok = false;
		
		try
		{
			m_db.beginTransaction();
			
			// The link rows are deleted only after the waypoint rows are deleted successfully, and
			// the transaction is marked successful only when both deletes succeed.
			ok = m_db.ExecuteUpdate("delete from Waypoints where id_wpt in ("+elencWaypoints+")");
			
			if (ok)
				ok = m_db.ExecuteUpdate("delete from WaypointsTracks where id_wpt in ("+elencWaypoints+")");
			
			if (ok)
				m_db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			ok = false;
		}
		finally
		{
			m_db.endTransaction();
		}
		
		m_db.CloseDb();

		map.put("result", ok?"true":"false");
		FlurryUtils.flurryOnEvent(Events.TRACK_DELETED, map);
		
		return ok;
	}
	
	
	public boolean CancellaTracce(String elencoTracce)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (elencoTracce.indexOf(",") != -1)
			map.put("multiple_tracks", "true");
		else
			map.put("multiple_tracks", "false");
		
		
		m_db.OpenDb();

		boolean ok = false;
		
		try
		{
			m_db.beginTransaction();
			
			// Point rows are removed before the summary rows, and the transaction is marked
			// successful only when both deletes succeed.
			ok = m_db.ExecuteUpdate("delete from GpsTrkRighe where id_track in ("+elencoTracce+")");
			
			if (ok)
				ok = m_db.ExecuteUpdate("delete from GpsTrkTesta where id_track in ("+elencoTracce+")");
			
			// Their waypoint links go too, so a new track given a freed id lists none of them. The
			// result is not checked, since the app's own schema creates no WaypointsTracks table.
			if (ok)
				m_db.ExecuteUpdate("delete from WaypointsTracks where id_track in ("+elencoTracce+")");
			
			if (ok)
				m_db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			ok = false;
		}
		finally
		{
			m_db.endTransaction();
		}
		
		m_db.CloseDb();

		map.put("result", ok?"true":"false");
		FlurryUtils.flurryOnEvent(Events.TRACK_DELETED, map);
		
		return ok;
	}

	
	
	/**
	 * Returns one more than the highest stored id: 8 when the maximum is 7, and 1 when the query
	 * yields an empty string, as with no tracks stored.
	 */
	public int getNewIdTrack()
	{
		int id_track = 0;
		String maxid = DBUtils.getFirstValue(m_db.FastExecuteQuery("select max(id_track) as maxid from GpsTrkTesta"), "maxid");
		
		if (!(maxid.equals("")))
			id_track = Integer.valueOf(maxid);
		
		id_track++;
		
		return id_track;
	}
	
	
	public static String getDuration(long start_ts, long end_ts)
	{
		long durata = end_ts - start_ts;
		
		return getDuration(durata);
	}
	
	/**
	 * The milliseconds are truncated to whole seconds and split into hours, minutes and seconds:
	 * 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, or "01:02:05". The hours
	 * are not limited to two digits.
	 */
	public static String getDuration(long millis)
	{
		int timeInSeconds = (int) (millis / 1000);
	    int hours, minutes, seconds;
	    hours = timeInSeconds / 3600;
	    timeInSeconds = timeInSeconds - (hours * 3600);
	    minutes = timeInSeconds / 60;
	    timeInSeconds = timeInSeconds - (minutes * 60);
	    seconds = timeInSeconds;

	    String durata = "";
	    
	    durata = (hours>9?""+hours:"0"+hours) + ":";
	    durata += (minutes>9?""+minutes:"0"+minutes) + ":";
	    durata += (seconds>9?""+seconds:"0"+seconds);
	    
		return durata;
	}
	
	
	/**
	 * Returns the raw Calendar field, so for Calendar.MONTH the value is zero-based, unlike the
	 * strings built below.
	 */
	public static int getStringDatePart(long ts, int calendarPart)
	{
		Calendar cal = LibUtils.getCalendar();
		cal.setTimeInMillis(ts);
		
		return cal.get(calendarPart);
	}
	
	
	/**
	 * Formats as dd/MM/yyyy, adding one to the zero-based month: day 5 with Calendar.MONTH 2 gives
	 * "05/03/" followed by the year.
	 */
	public static String getStringDate(long ts)
	{
		Calendar cal = LibUtils.getCalendar();
		cal.setTimeInMillis(ts);
		
		String sDate = "";
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			sDate = "0"+cal.get(Calendar.DAY_OF_MONTH);
		else
			sDate = ""+cal.get(Calendar.DAY_OF_MONTH);
		
		sDate += "/";
		
		if (cal.get(Calendar.MONTH)+1 < 10)
			sDate += "0"+(cal.get(Calendar.MONTH)+1);
		else
			sDate += ""+(cal.get(Calendar.MONTH)+1);
		
		sDate += "/";
		sDate += cal.get(Calendar.YEAR);

		return sDate;
	}
	
	/**
	 * The same day/month/year layout as getStringDate, followed by a space and zero-padded
	 * HH:mm:ss.
	 */
	public static String getStringDateTime(long ts)
	{
		Calendar cal = LibUtils.getCalendar();
		cal.setTimeInMillis(ts);
		
		String sDate = "";
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			sDate = "0"+cal.get(Calendar.DAY_OF_MONTH);
		else
			sDate = ""+cal.get(Calendar.DAY_OF_MONTH);
		
		sDate += "/";
		
		if (cal.get(Calendar.MONTH)+1 < 10)
			sDate += "0"+(cal.get(Calendar.MONTH)+1);
		else
			sDate += ""+(cal.get(Calendar.MONTH)+1);
		
		sDate += "/";
		sDate += cal.get(Calendar.YEAR) + " ";
		sDate += cal.get(Calendar.HOUR_OF_DAY)<10?"0"+cal.get(Calendar.HOUR_OF_DAY):""+cal.get(Calendar.HOUR_OF_DAY);
		sDate += ":";
		sDate += cal.get(Calendar.MINUTE)<10?"0"+cal.get(Calendar.MINUTE):""+cal.get(Calendar.MINUTE);
		sDate += ":";
		sDate += cal.get(Calendar.SECOND)<10?"0"+cal.get(Calendar.SECOND):""+cal.get(Calendar.SECOND);

		return sDate;
	}
	

	/**
	 * Only the zero-padded HH:mm:ss part of getStringDateTime.
	 */
	public static String getStringTime(long ts)
	{
		Calendar cal = LibUtils.getCalendar();
		cal.setTimeInMillis(ts);
		
		String sDate = "";
		
		sDate += cal.get(Calendar.HOUR_OF_DAY)<10?"0"+cal.get(Calendar.HOUR_OF_DAY):""+cal.get(Calendar.HOUR_OF_DAY);
		sDate += ":";
		sDate += cal.get(Calendar.MINUTE)<10?"0"+cal.get(Calendar.MINUTE):""+cal.get(Calendar.MINUTE);
		sDate += ":";
		sDate += cal.get(Calendar.SECOND)<10?"0"+cal.get(Calendar.SECOND):""+cal.get(Calendar.SECOND);

		return sDate;
	}


	/**
	 * Restituisce la lista di locations per track selezionata
	 * @param id_track
	 * @return
	 */
	public ArrayList<Location> getLocationsArray( String id_track)
	{
		ArrayList<Location> ret = new ArrayList<Location>();
		// Rows are sorted by id_trkpt so the locations follow the order in which saveTrack stored
		// the points. Each stored string is parsed back into a double or a long.
		ArrayList<Hashtable<String, String>> arr = m_db.FastExecuteQuery("select time_ts, lat, lon, ele from GpsTrkRighe where id_track = "+id_track+" order by id_trkpt");
		
		for (int i = 0; i<arr.size(); i++)
		{
			Location loc = new Location("bike activity");
			loc.setLatitude(Double.valueOf(arr.get(i).get("lat")) );
			loc.setLongitude(Double.valueOf(arr.get(i).get("lon")) );
			loc.setAltitude(Double.valueOf(arr.get(i).get("ele")) );
			loc.setTime(Long.valueOf(arr.get(i).get("time_ts")));
			
			ret.add(loc);
		}
		
		return ret;
	}
	
	
	/**
	 * Restituisce la lista di waypoints per traccia selezionata
	 * @param id_track
	 * @return
	 */
	public ArrayList<Waypoint> getWaypointsArray(Resources res, String id_track)
	{
		ArrayList<Waypoint> ret = new ArrayList<Waypoint>();
		// Only waypoints linked to the track through WaypointsTracks are returned, sorted by
		// waypoint id.
		ArrayList<Hashtable<String, String>> arr = m_db.FastExecuteQuery("select time_ts, lat, lon, ele, name, desc, cmt, sym from Waypoints a, WaypointsTracks b where a.id_wpt = b.id_wpt and b.id_track = "+id_track+" order by a.id_wpt");
		
		for (int i = 0; i<arr.size(); i++)
		{
			Waypoint way = new Waypoint();
			Location loc = new Location("bike activity");
			loc.setLatitude(Double.valueOf(arr.get(i).get("lat")) );
			loc.setLongitude(Double.valueOf(arr.get(i).get("lon")) );
			loc.setAltitude(Double.valueOf(arr.get(i).get("ele")) );
			loc.setTime(Long.valueOf(arr.get(i).get("time_ts")));
			way.setLocation(loc);
			way.setName(arr.get(i).get("name"));
			way.setDescription(arr.get(i).get("desc"));
			way.setComment(arr.get(i).get("cmt"));
			// The symbol is always the fixed value, even though sym is selected from the table.
			way.setSymbol("VialatteaPOI");
			
			ret.add(way);
		}
		
		return ret;
	}
	
	/**
	 * Restituisce il waypoint trovato
	 * @param res
	 * @param id_wpt
	 * @return
	 */
	public Waypoint getWaypoint(Resources res, String id_wpt) {
		// Expects the id to exist: with no matching row, arr.get(0) throws.
		ArrayList<Hashtable<String, String>> arr = m_db.FastExecuteQuery("select time_ts, lat, lon, ele, name, desc, cmt, sym from Waypoints where id_wpt = "+id_wpt);
		
		Waypoint way = new Waypoint();
		Location loc = new Location("vialattea");
		loc.setLatitude(Double.valueOf(arr.get(0).get("lat")) );
		loc.setLongitude(Double.valueOf(arr.get(0).get("lon")) );
		loc.setAltitude(Double.valueOf(arr.get(0).get("ele")) );
		loc.setTime(Long.valueOf(arr.get(0).get("time_ts")));
		way.setLocation(loc);
		way.setName(arr.get(0).get("name"));
		way.setDescription(arr.get(0).get("desc"));
		way.setComment(arr.get(0).get("cmt"));
		way.setSymbol("VialatteaPOI");
		
		return way;
	}
	
	
	/**
	 * 
	 * @param assetName		file asset da caricare SENZA estensione (verranno caricati automaticamente name_L.txt e name_R.txt)
	 * @param trackName		nome traccia
	 * @param trackId		id traccia da ricevere in input
	 * @return
	 */
	public boolean caricaPista(String assetName, String trackName, int trackId, int trackColor)
	{
		boolean ret = true;
		
		// Reads two edge files for the same slope, assetName_L.txt and assetName_R.txt. Each line
		// is "lon,lat,ele", since column 1 goes to the latitude argument of midPoint and column 0
		// to the longitude.
		AssetUtils asset = new AssetUtils(m_db.getContext());
		
		try
		{
			String sLeft = asset.readAsset(assetName + "_L.txt");
			String sRight = asset.readAsset(assetName + "_R.txt");
			
			
			String[] pointsL = sLeft.split("\n");
			String[] pointsR = sRight.split("\n");
			
			// cerco se i due tracciati vanno nella stessa direzione
			String[] rigaL = pointsL[0].split("\\,");
			String[] rigaR = pointsR[0].split("\\,");
			String[] lastL = pointsL[pointsL.length-1].split("\\,");
			String[] lastR = pointsR[pointsR.length-1].split("\\,");
			
			double eleFirstL = Double.parseDouble(rigaL[2]);
			double eleFirstR = Double.parseDouble(rigaR[2]);
			double eleLastL = Double.parseDouble(lastL[2]);
			double eleLastR = Double.parseDouble(lastR[2]);
			
			// The two edges are compared by elevation. If one runs uphill from first to last point
			// while the other runs downhill, the right list is reversed so that points at the same
			// index face each other. For example, left 2000→1500 and right 1480→2010 reverses the
			// right list; equal end elevations reverse nothing.
			if ((eleFirstL < eleLastL && eleFirstR > eleLastR) || (eleFirstL > eleLastL && eleFirstR < eleLastR))
			{
				String[] tmp = new String[pointsR.length];
				
				int j = 0;
				for(int i = pointsR.length-1;i>=0;i--)
				{
					tmp[j] = pointsR[i];
					j++;
				}
				pointsR = tmp;
			}
			
			// Points are paired index by index up to the shorter list, and the loop stops at the
			// first failed insert. No transaction wraps these inserts.
			for(int i = 0;i<pointsL.length && i<pointsR.length && ret;i++)
			{
				rigaL = pointsL[i].split("\\,");
				rigaR = pointsR[i].split("\\,");
				
				// The elevation of the centre point is the plain average of the two edge
				// elevations.
				double midEle = (Double.parseDouble(rigaL[2].trim()) + Double.parseDouble(rigaR[2].trim()))/2;
				
				// Each centre point is stored as id_trkpt i+1, with the name quote-escaped and the
				// colour saved as text.
				Hashtable<String, String> hash = midPoint(Double.parseDouble(rigaL[1].trim()), Double.parseDouble(rigaL[0].trim()), Double.parseDouble(rigaR[1].trim()), Double.parseDouble(rigaR[0].trim()));
				
				String query = "insert into GpsPiste (id_track, id_trkpt, track_name, track_color, lat, lon, ele) values (";
				query += trackId;
				query += ","+(i+1);
				query += ",'"+trackName.replace("'", "''")+"'";
				query += ",'"+ trackColor + "'";
				query += ",'"+hash.get("midlat")+"'";
				query += ",'"+hash.get("midlon")+"'";
				query += ",'"+midEle+"')";

				ret = m_db.ExecuteUpdate(query);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			
			ret = false;
		}
		
		return ret;
	}
	
	
	public Hashtable<String, String> midPoint(double lat1, double lon1, double lat2, double lon2)
	{
		// Computes the great-circle midpoint through the vector sum of the two points. For (0,0)
		// and (0,90): dLon is π/2, Bx is 0 and By is 1, so midlat is atan2(0, √2) = 0 and midlon
		// is 0 + atan2(1, 1) = 45 degrees.
		double dLon = Math.toRadians(lon2 - lon1);
		
		//convert to radians
		double lat1r = Math.toRadians(lat1);
		double lat2r = Math.toRadians(lat2);
		double lon1r = Math.toRadians(lon1);
		
		double Bx = Math.cos(lat2r) * Math.cos(dLon);
		double By = Math.cos(lat2r) * Math.sin(dLon);
		
		Hashtable<String, String> ret = new Hashtable<String, String>();
		
		// Results are returned as decimal-degree strings under "midlat" and "midlon", ready to be
		// placed in SQL text.
		ret.put("midlat", ""+Math.toDegrees(Math.atan2(Math.sin(lat1r) + Math.sin(lat2r), Math.sqrt((Math.cos(lat1r) + Bx) * (Math.cos(lat1r) + Bx) + By * By))));
		ret.put("midlon", ""+Math.toDegrees(lon1r + Math.atan2(By, Math.cos(lat1r) + Bx)));
		
		return ret;
	}
	
	
}
