/*
 * Downloads notifications on a background thread, mirrors them into the Messages table, and then
 * reports the outcome to an optional listener on the UI thread. AggiornaNotifiche starts a
 * RicezioneNotificationsTask. The task reads the service URL and last version from Configuration,
 * asks NotificationsDownloader for newer messages, and rewrites the matching rows and the stored
 * version inside one SQLite transaction. It keeps its NotificationsRefreshResultBean in a field,
 * so onPostExecute can hand that bean to the listener.
 */
package eu.fenrelix.vialattea.ar.notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import eu.fenrelix.vialattea.ar.beans.NotificationBean;
import eu.fenrelix.vialattea.ar.beans.NotificationsRefreshResultBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.interfaces.NotificationsUpdateFinishedListener;
import eu.fenrelix.vialattea.ar.utils.DBUtils;

import it.cap.java.CapTimer;
import it.cap.java.CapUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AsynchNotificationsUpdater {
	private Context m_context;
	private DBClass m_db;
	/**
	 * When true, the download asks for version "0" and the Messages table is emptied before new
	 * rows are written.
	 */
	private boolean m_fullUpdate=false;
	
	public AsynchNotificationsUpdater(Context _ctx, DBClass _db, boolean _fullUpdate)
	{
		m_context=_ctx;
		m_db=_db;
		m_fullUpdate=_fullUpdate;
	}
	
	/**
	 * Renders a value as a bare SQL numeric literal. Null becomes the word null; otherwise the
	 * trimmed text is parsed, so " 0042 " gives 42 and "1E+3" gives 1000. Non-numeric text throws
	 * NumberFormatException, which the task's catch turns into a rollback.
	 */
	private static String sqlNumber(Object value)
	{
		if (value==null)
			return "null";
		return new BigDecimal(value.toString().trim()).toPlainString();
	}
	
	/**
	 * Doubles single quotes for use inside a quoted SQL literal, e.g. l'ora becomes l''ora. A null
	 * value yields the text null.
	 */
	private static String sqlText(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}
	
	public void AggiornaNotifiche()
	{
		RicezioneNotificationsTask task=new RicezioneNotificationsTask(m_db, m_fullUpdate);
		// A new task is built on each call because an AsyncTask can be executed only once.
		// doInBackground ignores the argument.
		task.execute(1);	
	}
	
	private class RicezioneNotificationsTask extends AsyncTask<Integer, Integer, Boolean>{
		private DBClass task_db;
		private boolean task_fullUpdate;
		/**
		 * Written on the worker thread and read in onPostExecute; AsyncTask makes this hand-off
		 * visible to the UI thread.
		 */
		private NotificationsRefreshResultBean taskResult;
		
		public RicezioneNotificationsTask(DBClass _db, boolean _fullUpdate)
		{
			task_db=_db;
			task_fullUpdate=_fullUpdate;

		}
		
		protected Boolean doInBackground(Integer... params) {
			NotificationsDownloader msgDownloader=new NotificationsDownloader();
			// The database stays open for the whole task and is closed at the end of both the
			// success and the failure paths.
			m_db.OpenDb();
			ArrayList<Hashtable<String,String>> arrDati=m_db.ExecuteQuery("select * from Configuration");
			String urlWSNotifications=DBUtils.getFirstValue(arrDati, "urlWSNotifications");
			String lastNotificationUpdate;
			
			if (task_fullUpdate)
				lastNotificationUpdate="0";
			else
				lastNotificationUpdate=DBUtils.getFirstValue(arrDati, "lastNotificationsUpdate");
							
			int cnt=0;
			
			// If this fails, the downloader's own message is overwritten below with a fixed
			// connectivity text.
			taskResult=msgDownloader.LoadVectors(urlWSNotifications, lastNotificationUpdate);
			if (taskResult.isResultOK())
			{
				// The version reported by the server is the one saved, so the next incremental
				// call asks only for later changes.
				lastNotificationUpdate=msgDownloader.getNotificationsVersion();
				boolean okInsert=true;
				m_db.getDatabase().beginTransaction();
				try
				{
					// Today's date with hyphens stripped, compared numerically with msg_to to
					// purge expired messages.
					String curDate=(new CapTimer()).getDateTime().replace("-", "");
					Enumeration<NotificationBean> e=msgDownloader.getNotifications();
					
					if (task_fullUpdate)
					{
						//******************** DELETE MESSAGE
						m_db.getDatabase().delete("Messages", null, null);
					}
					
					// Builds a comma-separated id list, e.g. ids 5 and 7 give "5,7,", whose
					// trailing comma is cut off below.
					String wherecnd="";
					while(e.hasMoreElements())
					{
						NotificationBean bean=e.nextElement();
						wherecnd=wherecnd+sqlNumber(bean.getIdMessage())+",";
					}
									
					if (!wherecnd.equals(""))
					{
						//******************** DELETE MESSAGES
						okInsert=m_db.ExecuteUpdate("delete from Messages where id_message in ("+wherecnd.substring(0, wherecnd.length()-1)+") or msg_to < "+curDate+" or issued=1");
						
						CapUtils uti=new CapUtils();
						CapTimer tim=new CapTimer();
						
						// A fresh enumeration is needed because the first loop consumed the
						// previous one.
						e=msgDownloader.getNotifications();
						while((e.hasMoreElements()) && (okInsert))
						{
							cnt++;
							NotificationBean bean=e.nextElement();
							
							if (okInsert)
							{
								String query=" insert into Messages (id_message,msg_header,msg_text,msg_date,msg_from, msg_to, issued) values (";
								query+=sqlNumber(bean.getIdMessage())+",";
								query+="'"+uti.PrepString(bean.getMsgHeader())+"',";
								query+="'"+uti.PrepString(bean.getMsgText())+"',";
								// msg_date is split after its eighth character before conversion,
								// e.g. "12345678ab" becomes "12345678-ab". Shorter text throws,
								// and everything rolls back.
								query+="'"+sqlText(tim.ITALDate(bean.getMsgDate().substring(0, 8)+"-"+bean.getMsgDate().substring(8)))+"',";
								query+=sqlNumber(bean.getMsgFrom())+",";
								query+=sqlNumber(bean.getMsgTo())+",0";
								query+=")";

								// A false result stops the loop and prevents the commit below.
								okInsert=m_db.ExecuteUpdate(query);
							}
						}
					}
					
					if (okInsert)
					{
						// The transaction is marked successful only after every step returned
						// true. Otherwise endTransaction rolls back the deletes and inserts
						// together.
						okInsert=m_db.ExecuteUpdate("update Configuration set lastNotificationsUpdate = '"+sqlText(lastNotificationUpdate)+"'");
						if (okInsert)
							m_db.getDatabase().setTransactionSuccessful();
					}
				}
				catch (Exception ex)
				{
					okInsert=false;
					Log.e(ProjectConstants.TAG,"RicezioneNotificationsTask - Exception : "+ex.getMessage());
					ex.printStackTrace();
				}
				finally
				{
					m_db.getDatabase().endTransaction();	
				}

				// cnt counts the messages processed, so it equals the number inserted when all of
				// them succeeded.
				if (okInsert)
					taskResult.setNumberOfReceivedNotifications(cnt);
				else
				{
					taskResult.setResultOK(false);
					taskResult.setResultMessage("Error while saving Notifications");
					taskResult.setNumberOfReceivedNotifications(0);
				}
			}
			else
			{
				taskResult.setResultOK(false);
				taskResult.setResultMessage("Network unreachable, is connectivity enabled ?");
				taskResult.setNumberOfReceivedNotifications(0);			
			}
			m_db.CloseDb();
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean res)
		{
			if (myNotificationsUpdateFinishedListener!=null)
			{
				myNotificationsUpdateFinishedListener.onNotificationsUpdateFinished(taskResult);
			}
		}

	}
	
	
	private NotificationsUpdateFinishedListener myNotificationsUpdateFinishedListener=null;
	public void setNotificationsUpdateFinishedListener(NotificationsUpdateFinishedListener l)
	{
		myNotificationsUpdateFinishedListener=l;
	}
}
