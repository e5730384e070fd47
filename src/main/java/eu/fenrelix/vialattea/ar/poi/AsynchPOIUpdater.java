/*
 * Synchronizes points of interest, their type descriptions and SOS settings from web services into
 * the local database on a background thread, showing a progress dialog meanwhile. AggiornaPoi
 * shows the dialog and starts a RicezionePOITask. The task reads URLs and the last version from
 * Configuration, downloads through POIDownloader, and rewrites Point, PointTypeDescription,
 * RichiesteSoccorso and Configuration inside one SQLite transaction. onPostExecute closes the
 * dialog and passes the stored POIRefreshResultBean to the listener, if one was set.
 */
package eu.fenrelix.vialattea.ar.poi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.POIRefreshResultBean;
import eu.fenrelix.vialattea.ar.beans.POITypeBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.interfaces.POIUpdateFinishedListener;
import eu.fenrelix.vialattea.ar.utils.DBUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AsynchPOIUpdater {
	private Context m_context;
	private DBClass m_db;
	/**
	 * When true, version "0" is requested and the Point table is cleared and bulk-loaded instead
	 * of being updated per id.
	 */
	private boolean m_fullUpdate=false;
	
	public AsynchPOIUpdater(Context _ctx, DBClass _db, boolean _fullUpdate)
	{
		m_context=_ctx;
		m_db=_db;
		m_fullUpdate=_fullUpdate;
	}
	
	/**
	 * Turns a value into an unquoted numeric literal: null gives null, " 12 " gives 12, and "2.50"
	 * stays 2.50. Non-numeric text throws, and the task rolls back.
	 */
	private static String sqlNumber(Object value)
	{
		if (value==null)
			return "null";
		return new BigDecimal(value.toString().trim()).toPlainString();
	}
	
	/**
	 * Doubles single quotes for a quoted SQL literal; null becomes the text null.
	 */
	private static String sqlText(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	public void AggiornaPoi()
	{
		// The dialog is closed in onPostExecute, so it stays up through the whole download and
		// database update.
		CustomActivity.StaticShowSimpleProgressDialog(m_context,"UPDATING POINTS OF INTEREST\n\n"+ (m_fullUpdate?"Full update, this may take some seconds.\n\n":"")+"Please wait ...");
		RicezionePOITask task=new RicezionePOITask(m_db, m_fullUpdate);
		task.execute(1);	
	}
	
	private class RicezionePOITask extends AsyncTask<Integer, Integer, Boolean>{
		private DBClass task_db;
		private boolean task_fullUpdate;
		private POIRefreshResultBean taskResult;
		
		public RicezionePOITask(DBClass _db, boolean _fullUpdate)
		{
			task_db=_db;
			task_fullUpdate=_fullUpdate;
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			POIDownloader poiDownloader=new POIDownloader();
			m_db.OpenDb();
			ArrayList<Hashtable<String,String>> arrDati=m_db.ExecuteQuery("select * from Configuration");
			String urlWS=DBUtils.getFirstValue(arrDati, "urlWS");
			String lastPOIUpdate;
			
			if (task_fullUpdate)
				lastPOIUpdate="0";
			else
				lastPOIUpdate=DBUtils.getFirstValue(arrDati, "lastPOIupdate");
							
			int cnt=0;
			
			// If this fails, the downloader's message is replaced below by a fixed connectivity
			// text.
			taskResult=poiDownloader.LoadVectors(urlWS, lastPOIUpdate);
			if (taskResult.isResultOK())
			{
				lastPOIUpdate=poiDownloader.getPOIVersion();
				boolean okInsert=true;
				m_db.getDatabase().beginTransaction();
				try
				{
					Enumeration<POIBean> e=poiDownloader.getPOIs();
					// Incremental path: rows whose ids appear in the download are deleted and
					// reinserted, while points not in the download are kept.
					if (!task_fullUpdate)
					{
						String wherecnd="";
						while(e.hasMoreElements())
						{
							POIBean poi=e.nextElement();
							wherecnd=wherecnd+sqlNumber(poi.getIdPoint())+",";
						}
						
						if (!wherecnd.equals(""))
						{
							//******************** DELETE POINTS
							okInsert=m_db.ExecuteUpdate("delete from Point where id_point in ("+wherecnd.substring(0, wherecnd.length()-1)+")");
							e=poiDownloader.getPOIs();
							while((e.hasMoreElements()) && (okInsert))
							{
								cnt++;
								POIBean poi=e.nextElement();
								
								if (okInsert)
									okInsert=m_db.ExecuteUpdate(poi.getQuery4Insert().replace("<perc>",poi.getPercAltitude()+""));
							}
						}						
					}
					else
					{
						//******************** DELETE POINTS
						m_db.getDatabase().delete("Point", null, null);

						// e is still unread in this branch, so the bulk insert sees every
						// downloaded point. A count of zero fails the update and rolls back the
						// table wipe.
						cnt=m_db.ExecuteMassivePOIInsert(e);
						if (cnt>0)
							okInsert=true;
						else
							okInsert=false;
					}
					
					// Type descriptions are replaced by id in both modes.
					Enumeration<POITypeBean> et=poiDownloader.getPOITypes();
					String wherecnd="";
					while(et.hasMoreElements())
					{
						POITypeBean poiType=et.nextElement();
						wherecnd=wherecnd+sqlNumber(poiType.getIdType())+",";
					}
					if (!wherecnd.equals(""))
					{
						//******************** DELETE POINTS DESCRIPTION
						okInsert=okInsert && m_db.ExecuteUpdate("delete from PointTypeDescription where id_pointtype in ("+wherecnd.substring(0, wherecnd.length()-1)+")");
						et=poiDownloader.getPOITypes();
						while((et.hasMoreElements()) && (okInsert))
						{
							POITypeBean poiType=et.nextElement();

							if (okInsert)
								okInsert=m_db.ExecuteUpdate("insert into PointTypeDescription (id_pointtype, description, sort_field) values ("+sqlNumber(poiType.getIdType())+",'"+poiType.getDescription().replace("'", "''")+"',"+sqlNumber(poiType.getOrdinamento())+")");
						}
					}

					String updateDates="";
					// SOS data is fetched only after points and types succeeded, and still inside
					// the transaction.
					if (okInsert)
					{
						//******************** AGGIORNAMENTO DATE SOS
						Hashtable<String,String> hashDate=poiDownloader.LoadSOSLimits(m_db.getContext().getString(R.string.UrlDatiSOS));
						if (hashDate!=null)
						{
							// updateDates begins with a comma so it extends the SET list of the
							// Configuration update, e.g. lastPOIupdate = 'v' , startDateSOS = 'a'
							// , endDateSOS = 'b', numberSOS = 'c'. With no limits it stays empty,
							// and only the version is written.
							updateDates +=", startDateSOS = '"+sqlText(hashDate.get("data_inizio"))+"' ,";
							updateDates +=" endDateSOS = '"+sqlText(hashDate.get("data_fine"))+"',";
							updateDates +=" numberSOS = '"+sqlText(hashDate.get("sosnumber"))+"' ";
						}
						
						//******************** AGGIORNAMENTO RICHIESTE SOCCORSO
						ArrayList<Hashtable<String,String>> arrRichieste=poiDownloader.LoadSOSRequests(m_db.getContext().getString(R.string.UrlRichiesteSOS));
						// The request table is emptied and refilled. The results of these inserts
						// are not checked, so they never change okInsert. An exception, such as
						// one from a missing descrizione, is still caught below and rolls back the
						// whole transaction.
						m_db.EmptyTable("RichiesteSoccorso");
						for (Hashtable<String,String> hash:arrRichieste)
						{
							m_db.ExecuteUpdate("insert into RichiesteSoccorso (cod_richiesta, desc_richiesta, ordinamento) "+
									"values ('"+sqlText(hash.get("codice"))+"','"+hash.get("descrizione").replace("'","''")+"',"+sqlNumber(hash.get("ordinamento"))+")");
						}						
					}
					
					if (okInsert)
					{
						// The transaction is committed only when this final update also succeeds;
						// otherwise endTransaction in finally rolls back every delete and insert
						// above.
						okInsert=m_db.ExecuteUpdate("update Configuration set lastPOIupdate = '"+sqlText(lastPOIUpdate)+"' "+updateDates);
						if (okInsert)
							m_db.getDatabase().setTransactionSuccessful();
					}
				}
				catch (Exception ex)
				{
					okInsert=false;
					Log.e(ProjectConstants.TAG,"RicezionePOITask - Exception : "+ex.getMessage());
					ex.printStackTrace();
				}
				finally
				{
					m_db.getDatabase().endTransaction();	
				}

				// cnt is the number of points written, counted per id in incremental mode or as
				// returned by the bulk insert.
				if (okInsert)
					taskResult.setReceivedPOIs(cnt);
				else
				{
					taskResult.setResultOK(false);
					taskResult.setResultMessage("Error while saving POI");
					taskResult.setReceivedPOIs(0);
				}
			}
			else
			{
				taskResult.setResultOK(false);
				taskResult.setResultMessage("Network unreachable, is connectivity enabled ?");
				taskResult.setReceivedPOIs(0);			
			}
			// Closing here covers both the success and the failure paths. onPostExecute reports
			// taskResult, not the value returned.
			m_db.CloseDb();
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean res)
		{
			CustomActivity.StaticCloseSimpleProgressDialog(m_context);
			if (myPOIUpdateFinishedListener!=null)
			{
				myPOIUpdateFinishedListener.onPOIUpdateFinished(taskResult);
			}
		}

	}
	
	
	/**
	 * Read in onPostExecute, so it must be set before the task finishes to be called.
	 */
	private POIUpdateFinishedListener myPOIUpdateFinishedListener=null;
	public void setPOIUpdateFinishedListener(POIUpdateFinishedListener l)
	{
		myPOIUpdateFinishedListener=l;
	}
}
