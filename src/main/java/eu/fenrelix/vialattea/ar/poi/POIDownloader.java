/*
 * Fetches point-of-interest data over HTTP as XML and turns it into beans held by the instance.
 * The URL overload requests address?version=lastVersion and, on HTTP 200, hands the response
 * stream to the stream overload. That overload pull-parses Point and Type elements into two
 * vectors, records the Version text, then rescales every stored POI's altitude as a percentage of
 * the highest altitude seen. The vectors and the highest altitude persist across calls, so
 * repeated loads append rather than replace, and the getters read whatever has been gathered so
 * far. Two further methods fetch small XML documents into string tables and return null on any
 * non-200 reply or exception.
 */
package eu.fenrelix.vialattea.ar.poi;

import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.vialattea.ar.beans.POIRefreshResultBean;
import eu.fenrelix.vialattea.ar.beans.POITypeBean;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class POIDownloader {

    
    /**
     * Running maximum of every Altitude element parsed by this instance; it starts at 0, only ever
     * rises, and is the divisor for each POI's percAltitude.
     */
    private double highestAltitude = 0;
    /**
     * POIs from all loads; nothing here clears it, so the received count of a load is the size
     * difference before and after that load.
     */
    private Vector<POIBean> vecPOI = new Vector<POIBean>();
    /**
     * One entry is appended per closed Type element, across all loads.
     */
    private Vector<POITypeBean> vecPOITypes = new Vector<POITypeBean>(); 
    /**
     * Text of the last Version element parsed; stays empty until a load has seen one.
     */
    private String POIVersion = "";

    public POIDownloader(){ }

    public String getPOIVersion(){ return this.POIVersion; }

    /**
     * Walks the live vector, so POIs from every load so far are included.
     */
    public Enumeration<POIBean> getPOIs(){
        return vecPOI.elements();
    }

    public Enumeration<POITypeBean> getPOITypes(){
        return vecPOITypes.elements();
    }

    /**
     * Load POIs vector.
     * @param address the address where download the pois
     * @param lastVersion the last version of pois in dataBase
     * @return the result of the refresh
     */
    public POIRefreshResultBean LoadVectors(String address, String lastVersion){
    	
    	// Starts as success; each failure path below overwrites the flag, the message and the
    	// count.
    	POIRefreshResultBean ret = new POIRefreshResultBean();
    	ret.setResultOK(true);
    	ret.setResultMessage("ok");
    	HttpURLConnection httpconn = null;
    	
        try
        {
            // Example: lastVersion "12" requests address?version=12; lastVersion is appended as
            // given, without encoding.
            URL url = new URL(address+"?version="+lastVersion);
            // The connection is disconnected in the finally block, but only after the stream
            // overload has read the whole document.
            httpconn = (HttpURLConnection) url.openConnection();
            httpconn.setDoInput(true);
            httpconn.setDoOutput(false);
            httpconn.connect();      

            // Only status 200 counts as success; any other status yields the "ko" result with zero
            // POIs.
            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
            	// Replaces ret entirely with the stream parser's result, which carries its own
            	// flag, message and count.
            	ret = LoadVectors(httpconn.getInputStream());
            }
            else{
            	ret.setResultOK(false);
            	ret.setResultMessage("ko");
            	ret.setReceivedPOIs(0);
            }
        }                       
        catch (Exception e)
        {
        	// Malformed addresses, I/O errors and parse failures all land here; the message is the
        	// exception's own and may be null.
        	ret.setResultOK(false);
        	ret.setResultMessage(e.getMessage());
        	ret.setReceivedPOIs(0);
        }
        finally { if (httpconn != null){ httpconn.disconnect(); } }
        
        return ret;
    }

    /**
     * Reads the stream to its end before returning and does not close it. New POIs are counted by
     * comparing vector sizes: 10 before and 25 after gives 15.
     */
    public POIRefreshResultBean LoadVectors(InputStream _inputStream){
    	
    	POIRefreshResultBean ret = new POIRefreshResultBean();
    	ret.setResultOK(true);
    	ret.setResultMessage("ok");
    	int pointsBefore = vecPOI.size();

    	try{
    	
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser(); 
            // With no charset given, InputStreamReader decodes with the platform default encoding.
            InputStreamReader isr = new InputStreamReader(_inputStream);
            parser.setInput(isr ); 

            boolean parsing = true; 
            // Holds the latest TEXT or CDSECT content, and each END_TAG reads it, so an element's
            // value is the text event seen just before its close tag.
            String curText = "";
            
            // These values live outside the loop and are not reset at each Point start tag. A
            // Point lacking a child element therefore keeps the previous Point's value, or these
            // defaults for the first one: lat and lon -1, alt 0.
            String idPoint = "";
            double lat = -1;
            double lon = -1;
            double alt = 0;
            String title = "";
            String descr = "";
            int idLiftType = 0;
            String liftType = "";
            String skiArea = "";
            String status = "";
            String imgDetail = "";
            int idPointType = 0;
            // Prefix of an SQL insert whose 13 columns match the values appended for each Point;
            // the last column is filled by the <perc> token.
            String query4Insert = "insert into Point ( id_point, latitude, longitude, altitude, title, descr, id_lifttype, lifttype, skiarea, status, imgdetail, id_pointtype, percaltitude) values (";
            
            // Type values are likewise carried from one Type to the next; ordinamento defaults to
            // "0".
            int idType = 0;
            String descType = "";
            String ordinamento = "0";
            
            POIBean poi = null; 
            POITypeBean poiType = null; 
            
            
            while(parsing)  
            { 
                switch(parser.next()) 
                { 
                	case XmlPullParser.START_TAG:
                	{ 
                		String name = parser.getName(); 
                		
                		// A new bean is created at each start tag, but its fields are filled only
                		// at the matching end tag, from the collected values.
                		if (name.equals("Point")) 
                		{ 
                			poi = new POIBean();
                		}
                		else if (name.equals("Type"))
                		{
                			poiType = new POITypeBean();
                		}
                		
                		break; 
                	} 
                   
                	case XmlPullParser.END_TAG:
                	{ 
                		String name = parser.getName(); 
                		
                		if (name.equals("Point")){
                			poi.setIdPoint(idPoint);
                			BeanLocation loc = new BeanLocation();
                			
                			loc.setAltitude(alt);
                			loc.setLongitude(lon);
                			loc.setLatitude(lat);
        	        		
        	        		// Radians and the sine and cosine of latitude are computed once here.
        	        		// For example, latitude 45 gives about 0.785 rad, with sine and cosine
        	        		// both about 0.707.
        	        		loc.setLatitudeInRadians(Math.toRadians(loc.getLatitude()));
        	        		loc.setLongitudeInRadians(Math.toRadians(loc.getLongitude()));
        	        		loc.setSinLatitudeInRadians(Math.sin(loc.getLatitudeInRadians()));
        	        		loc.setCosLatitudeInRadians(Math.cos(loc.getLatitudeInRadians()));
        	        		
                			poi.setLocation(loc);
        	        		
                			poi.setTitle(title);
                			poi.setDescr(descr);
                			
                			poi.setIdLiftType(idLiftType);
                			poi.setLiftType(liftType);
                			
                			poi.setSkiArea(skiArea);
        	        		// Only the bean's status is lowercased; the insert text built below
        	        		// keeps the original case.
        	        		poi.setStatus(status.toLowerCase());
        	        		poi.setImgDetail(imgDetail);
        	        		poi.setIdPointType(idPointType);
        	        		
        	        		// Placeholder 0; adjustPercAltitude sets the real value once the whole
        	        		// document, and so the final highest altitude, is known.
        	        		poi.setPercAltitude(0);
        	        		
        	        		// Each text value is wrapped in single quotes with inner quotes
        	        		// doubled, so title A'B becomes 'A''B'. The two integer ids go in
        	        		// unquoted, and the last value is the literal token <perc> rather than
        	        		// a number.
        	        		String query = "'" + idPoint.replace("'", "''") + "','" + lat + "','" + lon + "','" + alt + "','" + title.replace("'", "''") + "','" + descr.replace("'", "''") + "'," + idLiftType + ",'" + liftType.replace("'", "''") + "','" + skiArea.replace("'", "''") + "','" + status.replace("'", "''") + "','" + imgDetail.replace("'", "''") + "'," + idPointType + ",<perc>)";
        	        		poi.setQuery4Insert(query4Insert + query);
        	        		
                			vecPOI.add(poi); 
                		}
                		else if (name.equals("Type"))
                		{
                			poiType.setIdType(idType);
                			poiType.setDescription(descType);
                			poiType.setOrdinamento(ordinamento);
                			vecPOITypes.add(poiType);
                		}
            		 	else if (name.equals("Version"))
            		 	{
            		 		// Version is stored untrimmed, unlike Id_Point.
            		 		POIVersion = curText;
            		 	}
            		 	else if (name.equals("Id_Point"))
            		 	{
            		 		idPoint = curText.trim();
            		 	}
            		 	else if (name.equals("Latitude"))
            		 	{
            		 		// A decimal comma is accepted, so "45,82" becomes 45.82; unparsable
            		 		// text throws and ends the whole parse through the catch.
            		 		lat = Double.parseDouble(curText.replace(',', '.'));
            		 	}
            		 	else if (name.equals("Longitude"))
            		 	{
            		 		lon = Double.parseDouble(curText.replace(',', '.'));
            		 	}
            		 	else if (name.equals("Altitude"))
            		 	{
            		 		alt = Double.parseDouble(curText.replace(',', '.'));
            		 		// Raises the shared maximum as each Altitude arrives, before its
            		 		// enclosing Point has closed.
            		 		if (alt > highestAltitude){ highestAltitude = alt; } 
            		 	}
            		 	else if (name.equals("Title"))
            		 	{
            		 		title = curText;
            		 	}
            		 	else if (name.equals("Descr"))
            		 	{
            		 		descr = curText;
            		 	}
            		 	else if (name.equals("Id_LiftType"))
            		 	{
            		 		// Integer.parseInt does not trim, so digits surrounded by whitespace
            		 		// throw and fail the whole load.
            		 		idLiftType = Integer.parseInt(curText);
            		 	}
            		 	else if (name.equals("LiftType"))
            		 	{
            		 		liftType = curText;
            		 	}
            		 	else if (name.equals("SkiArea"))
            		 	{
            		 		skiArea = curText;
            		 	}
            		 	else if (name.equals("Status"))
            		 	{
            		 		status = curText;
            		 	}
            		 	else if (name.equals("ImgDetail"))
            		 	{
            		 		imgDetail = curText;
            		 	}
            		 	else if (name.equals("Id_PointType"))
            		 	{
            		 		idPointType = Integer.parseInt(curText);
            		 	}
            		 	else if (name.equals("Id_Type"))
            		 	{
            		 		idType = Integer.parseInt(curText);
            		 	}
            		 	else if (name.equals("DescType"))
            		 	{
            		 		descType = curText;
            		 	}
            		 	else if (name.equals("ImgIcon"))
            		 	{
            		 		// ignored
            		 	}
            		 	else if (name.equals("Ordinamento"))
            		 	{
            		 		ordinamento = curText;
            		 	}
            		 	break;
                	} 
                	
                    case XmlPullParser.TEXT:
                    case XmlPullParser.CDSECT:
                    {
                    	// Every text node, including whitespace between tags, replaces curText.
                    	curText = parser.getText(); 
                    	break;
                    }
                   
                    // The loop stops only at END_DOCUMENT; other event types are ignored.
                    case XmlPullParser.END_DOCUMENT:{ parsing = false; break; } 
                } 
            }
            
            // Runs over every stored POI, including those from earlier loads, so their percentages
            // are recomputed against a possibly higher maximum.
            adjustPercAltitude();
            ret.setReceivedPOIs(vecPOI.size() - pointsBefore);
    	}
        catch (Exception e)
        {
        	// POIs added before the failure stay in the vector but are not counted in this result.
        	ret.setResultOK(false);
        	ret.setResultMessage(e.getMessage());
        	ret.setReceivedPOIs(0);
        }
        
        return ret;
    }

    
    /**
     * Example: a highest altitude of 3000 and a POI at 1500 give 1500 / 3000 * 100 = 50.
     */
    private void adjustPercAltitude(){
    	Enumeration<POIBean> e = vecPOI.elements();
    	while (e.hasMoreElements()){
    		POIBean poi = e.nextElement();
    		poi.setPercAltitude(poi.getLocation().getAltitude() / highestAltitude *100);
    	}
    }
    
    
    /**
     * Returns a table with up to three trimmed entries, keyed by the tag names data_inizio,
     * data_fine and sosnumber. A missing tag leaves its key out, and a repeated tag keeps its last
     * value. Returns null on a non-200 reply or any exception.
     */
    public Hashtable<String, String> LoadSOSLimits(String address){
    	
    	HttpURLConnection httpconn = null;
        try
        {
        	URL url = new URL(address);
        	
            httpconn = (HttpURLConnection) url.openConnection();
            httpconn.setDoInput(true);
            httpconn.setDoOutput(false);
            httpconn.connect();      

            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK){

            	XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
                factory.setNamespaceAware(false);
                XmlPullParser parser = factory.newPullParser(); 
                InputStreamReader isr = new InputStreamReader(httpconn.getInputStream());
                parser.setInput(isr ); 
    
                boolean parsing = true; 
                String curText = "";
               
                Hashtable<String, String> hash = new Hashtable<String,String>();
                
                
                while(parsing){ 
                    switch(parser.next()){ 
                    	case XmlPullParser.START_TAG:
                    	{ 
                    		// Start tags carry no data here; the name is read and dropped.
                    		parser.getName(); 
                    		break; 
                    	} 
                       
                    	case XmlPullParser.END_TAG:
                    	{ 
                    		String name = parser.getName(); 
                    		
                    		if (name.equals("data_inizio")){
                    			hash.put("data_inizio", curText.trim());
    	        	        } 
                    		else if (name.equals("data_fine")){
    	        	        	hash.put("data_fine", curText.trim());
    	        	        } 
                    		else if (name.equals("sosnumber")){
    	        	        	hash.put("sosnumber", curText.trim());
    	        	        }
                    		
                    		break;
                    	} 
                    	
                        case XmlPullParser.TEXT:
                        case XmlPullParser.CDSECT:
                        {
                        	curText = parser.getText(); 
                        	break;
                        }
                       
                        case XmlPullParser.END_DOCUMENT:{ parsing = false; break; } 
                    } 
                }
                return hash;
            }
            else{ 
            	return null; 
            }
        }                       
        catch (Exception e)
        {
        	return null; 
        }
        finally
        {
        	if (httpconn != null){ httpconn.disconnect(); }
        }
    }
    
    /**
     * Each richiesta element becomes one table of trimmed codice, descrizione and ordinamento
     * values, appended in document order when it closes. Returns null on a non-200 reply or on any
     * exception, including a value tag met before any richiesta has started, while hash is still
     * null.
     */
    public ArrayList<Hashtable<String, String>> LoadSOSRequests(String address){
    	
    	HttpURLConnection httpconn = null;
        try
        {
        	URL url = new URL(address);
        	
            httpconn = (HttpURLConnection) url.openConnection();
            httpconn.setDoInput(true);
            httpconn.setDoOutput(false);
            httpconn.connect();      

            if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK){

            	XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 
                factory.setNamespaceAware(false);
                XmlPullParser parser = factory.newPullParser(); 
                InputStreamReader isr = new InputStreamReader(httpconn.getInputStream());
                parser.setInput(isr ); 
    
                boolean parsing = true; 
                String curText = "";
               
                ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
                Hashtable<String, String> hash = null;
                
                
                while(parsing){ 
                    switch(parser.next()){ 
                    	case XmlPullParser.START_TAG:
                    	{ 
                    		String name = parser.getName();
                    		
                    		if (name.equals("richiesta")){
                    			// A fresh table per richiesta, so values from one request never
                    			// carry into the next.
                    			hash = new Hashtable<String,String>();
                    		}
                    		
                    		break; 
                    	} 
                       
                    	case XmlPullParser.END_TAG:
                    	{ 
                    		String name = parser.getName();
                    		if (name.equals("codice")){
                    			hash.put("codice", curText.trim());
    	        	        } 
                    		else if (name.equals("descrizione")){
                    			hash.put("descrizione", curText.trim());
    	        	        } 
                    		else if (name.equals("ordinamento")){
                    			hash.put("ordinamento", curText.trim());
    	        	        }
                    		else if (name.equals("richiesta")){
                    			// The list gets its own copy of the table; the cast is unchecked
                    			// because clone returns Object.
                    			list.add((Hashtable<String, String>)hash.clone());
                    		}
                    		
                    		break;
                    	} 
                    	
                        case XmlPullParser.TEXT:
                        case XmlPullParser.CDSECT:
                        {
                        	curText = parser.getText(); 
                        	break;
                        }
                       
                        case XmlPullParser.END_DOCUMENT:{ parsing = false; break; } 
                    } 
                }
                return list;
            }
            else{ 
            	return null; 
            }
        }                       
        catch (Exception e)
        {
        	return null; 
        }
        finally
        {
        	if (httpconn != null){ httpconn.disconnect(); }
        }
    }
}
