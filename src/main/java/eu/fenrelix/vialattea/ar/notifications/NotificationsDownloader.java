/*
 * Fetches notifications as XML from an HTTP service and turns each Message element into an
 * in-memory NotificationBean, along with the data version the server reports. The URL overload
 * connects, checks for HTTP 200, and hands the open stream to the stream overload, which
 * pull-parses it. Afterwards, getNotifications and getNotificationsVersion expose what was
 * collected. Errors never propagate: each overload reports them through the
 * NotificationsRefreshResultBean it returns.
 */
package eu.fenrelix.vialattea.ar.notifications;

import android.util.Log;

import eu.fenrelix.vialattea.ar.beans.NotificationBean;
import eu.fenrelix.vialattea.ar.beans.NotificationsRefreshResultBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationsDownloader {
	/**
	 * Accumulates across calls on the same instance; the updaters create a new downloader for each
	 * task.
	 */
	private Vector<NotificationBean> vecNotifications=new Vector<NotificationBean>();
	/**
	 * Stays empty if the XML has no Version element.
	 */
	private String NotificationsVersion = "";
	
	public String getNotificationsVersion()	{
		return this.NotificationsVersion;
	}

	
	/**
	 * Each call returns a new enumeration from the start, so callers can walk the list more than
	 * once.
	 */
	public Enumeration<NotificationBean> getNotifications()
	{
		return vecNotifications.elements();
	}
	
	/**
	 * ResultOK starts true and is cleared on a non-200 status or on any exception, whose message
	 * becomes the result message.
	 */
	public NotificationsRefreshResultBean LoadVectors(String address, String lastVersion)
	{
		NotificationsRefreshResultBean ret=new NotificationsRefreshResultBean();
		ret.setResultOK(true);
		ret.setResultMessage("ok");
		HttpURLConnection httpconn = null;

		try
		{
		    // The last version goes in as a query parameter, e.g. ?version=0 for a full download.
		    URL url = new URL(address+"?version="+lastVersion);
		    httpconn = (HttpURLConnection)url.openConnection();
		    httpconn.setDoInput(true);
		    httpconn.setDoOutput(false);
		    httpconn.connect();

		    if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
		    	ret=LoadVectors(httpconn.getInputStream());
			else
			{
				ret.setResultOK(false);
				ret.setResultMessage("ko");
				ret.setNumberOfReceivedNotifications(0);			
			}
		}
		catch (Exception e)
		{
			ret.setResultOK(false);
			ret.setResultMessage(e.getMessage()); 
			ret.setNumberOfReceivedNotifications(0);
		}
		finally { if (httpconn != null){ httpconn.disconnect(); } }

		return ret;
	}
	
	/**
	 * Walks the pull-parser events once. Each child element's text is copied when its end tag is
	 * seen, and a bean is built at each Message end tag.
	 */
	public NotificationsRefreshResultBean LoadVectors(InputStream _inputStream)
	{
		NotificationsRefreshResultBean ret=new NotificationsRefreshResultBean();
		ret.setResultOK(true);
		ret.setResultMessage("ok");
	
		try
		{
			XmlPullParserFactory factory= XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(false);
	        XmlPullParser parser= factory.newPullParser();
	        
	        // Uses the platform default charset.
	        InputStreamReader isr = new InputStreamReader(_inputStream);

	        parser.setInput(isr);
	        
	        boolean parsing=true;
	        String name="";
	        // Holds the last text event, so at an end tag it is the content of the element just
	        // closed. An empty element produces no text event and leaves the earlier text here.
	        String curText="";
	        // These are not reset between messages, so a Message missing a child element keeps the
	        // previous message's value for it.
	        String idMessage="";
	        String msgHeader="";
	        String msgText="";
	        String msgDate="";
	        String msgFrom="";
	        String msgTo="";

	        NotificationBean notification=null;
	        
	        while (parsing)
	        {
		        int next=parser.next();
		        
		        
		        switch(next)
		        {
		        	case XmlPullParser.END_DOCUMENT:
		        		parsing=false;
		        		break;
		        	case XmlPullParser.START_TAG:
		        		{
		        			name=parser.getName();
		        			if (name.equals("Message"))
		        				notification=new NotificationBean();
		        			break;
		        		}
		        	case XmlPullParser.END_TAG: 
		        		{
		        			name=parser.getName();
		        			if (name.equals("Message"))
		        			{
		        				// Relies on the matching Message start tag having created
		        				// notification.
		        				notification.setIdMessage(idMessage);
		        				notification.setMsgHeader(msgHeader);
		        				notification.setMsgText(msgText);
		        				notification.setMsgDate(msgDate);
		        				notification.setMsgFrom(msgFrom);
		        				notification.setMsgTo(msgTo);
		        				
		        				vecNotifications.add(notification);
		        			}
		        			else if (name.equals("Version"))
		        				NotificationsVersion=curText;
		        			else if (name.equals("Id_Message"))
		        				idMessage = curText.trim();
		        			else if (name.equals("Msg_Header"))
		        				msgHeader = curText.trim();
		        			else if (name.equals("Msg_Text"))
		        				msgText = curText.trim();
		        			else if (name.equals("Msg_Date"))
		        				msgDate = curText.trim();
		        			else if (name.equals("Msg_From"))
		        				msgFrom = curText.trim();
		        			else if (name.equals("Msg_To"))
		        				msgTo = curText.trim();
		        			break;
		        		}
		        	case XmlPullParser.TEXT:
		        	case XmlPullParser.CDSECT:
		        		{
		        			curText=parser.getText();
		        			break;
		        		}
		        }
	        }
		}
		catch(Exception e)
		{
        	// The exception message is logged and returned; beans parsed before the error stay in
        	// vecNotifications.
        	Log.e(ProjectConstants.TAG,"Error in LoadNotificationsVectors: "+e.getMessage());
        	ret.setResultOK(false);
    		ret.setResultMessage(e.getMessage()); 
    		ret.setNumberOfReceivedNotifications(0);
		}
		
		return ret;
	}


}
