/*
 * Builds display-ready POI beans of one point type from the local Point table. Each row's strings
 * are parsed into a POIBean whose BeanLocation also carries precomputed radians, the latitude sine
 * and cosine, and an android Location. Icon and radar-marker drawables are chosen from the status
 * and from the lift or point type, in 1x or 2x variants depending on display size. Besides the
 * rows, it adds one synthetic ski-area POI per distinct ski area, and returns everything keyed by
 * id.
 */
package eu.fenrelix.vialattea.ar.poi;

import android.location.Location;

import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.utils.POIUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class POILoader {

    private DisplayInfosBean m_displayInfoBean;
    private DBClass m_db;

    /**
     * A null display bean is accepted; it selects 2x drawables and leaves the altitude correction
     * unset.
     */
    public POILoader(DisplayInfosBean _displayInfoBean, DBClass _db)
    {
        m_displayInfoBean = _displayInfoBean;
        m_db = _db;
    }

    public Hashtable<String, POIBean> loadPOIs(String _wantedPoiType)
    {
    	Hashtable<String, POIBean> pois = new Hashtable<String, POIBean>();
    	Hashtable<String, POIBean> hashValleys = new Hashtable<String, POIBean>();
        
    	// The type is inserted unquoted, so it must be numeric text; for example, "1" gives ...
    	// where id_pointtype = 1.
    	ArrayList<Hashtable<String, String>> arr = m_db.ExecuteQuery("select * from Point where id_pointtype = " + _wantedPoiType);

        // A displaySize of 0 selects 1x drawables; any other size, or no display bean, selects 2x.
        boolean display1x = false;
        if ((m_displayInfoBean != null) && (m_displayInfoBean.getDisplaySize() == 0))
        {
            display1x = true;
        }

        for (int i = 0; i < arr.size(); i++)
        {
        	Hashtable<String, String> hash = arr.get(i);
        	POIBean poi = new POIBean();
        	
        	// Columns arrive as strings and are parsed here; a missing or non-numeric value throws
        	// out of this method, since nothing catches it.
        	poi.setIdLiftType(Integer.parseInt(hash.get("id_lifttype")));
        	poi.setIdPoint(hash.get("id_point"));
        	poi.setIdPointType(Integer.parseInt(hash.get("id_pointtype")));
        	poi.setImgDetail(hash.get("imgdetail"));
        	poi.setPercAltitude(Double.parseDouble(hash.get("percaltitude")));
        	poi.setLiftType(hash.get("lifttype"));
        	
        	BeanLocation beanLoc = new BeanLocation();
        	
        	beanLoc.setAltitude(Double.parseDouble(hash.get("altitude")));
	        beanLoc.setLongitude(Double.parseDouble(hash.get("longitude")));
	        beanLoc.setLatitude(Double.parseDouble(hash.get("latitude")));
	        		
	        beanLoc.setLatitudeInRadians(Math.toRadians(beanLoc.getLatitude()));
	        beanLoc.setLongitudeInRadians(Math.toRadians(beanLoc.getLongitude()));
	        beanLoc.setSinLatitudeInRadians(Math.sin(beanLoc.getLatitudeInRadians()));
	        beanLoc.setCosLatitudeInRadians(Math.cos(beanLoc.getLatitudeInRadians()));
	        		
        	Location loc = new Location("poi");
        	loc.setAltitude(beanLoc.getAltitude());
        	loc.setLatitude(beanLoc.getLatitude());
        	loc.setLongitude(beanLoc.getLongitude());
        	
        	beanLoc.setLocation(loc);
	        
        	// Maps percAltitude 0..100 to an offset from -height/2 to +height/2. Example: height
        	// 800 at 75% gives 600 - 400 = 200, and 50% gives 0. Without a display bean it stays 0.
        	if (m_displayInfoBean != null)
        		poi.setAltitudeCorrector((m_displayInfoBean.getCurrentHeight() * poi.getPercAltitude()/100) - (m_displayInfoBean.getCurrentHeight()/2));
        	
        	poi.setLocation(beanLoc);
        	
        	poi.setStatus(hash.get("status").toLowerCase());
        	poi.setTitle(hash.get("title"));
        	
        	poi.setSkiArea(hash.get("skiarea"));
        	
        	// Lift and mountain points pick their icon by lift type id; every other type picks it
        	// by point type id.
        	switch (poi.getIdPointType()){
        	
	        	case POITypes.POI_TYPE_ID_IMPIANTO:
	        	{
	        		poi.setDescr(hash.get("descr"));
		        	if (display1x){
		        		poi.setPOIdrawableId(POIUtils.getPOIDrawableId1x(poi.getIdLiftType(), poi.getStatus()));  
		        		poi.setRadarMarkerdrawableId(getRadarMarkerDrawableId1x(poi.getStatus()));
		        	}
		        	else{
		        		poi.setPOIdrawableId(POIUtils.getPOIDrawableId2x(poi.getIdLiftType(), poi.getStatus()));
		        		poi.setRadarMarkerdrawableId(getRadarMarkerDrawableId2x(poi.getStatus()));
		        	} 
		        	break;
	        	}
	        	case POITypes.POI_TYPE_ID_MONTAGNA:
	        	{
	        		// Mountain points ignore the stored descr and show their coordinates instead,
	        		// e.g. "Latitude: 46.1<br>Longitude: 10.5<br>Altitude: 3000.0m".
	        		poi.setDescr("Latitude: " + beanLoc.getLatitude() + "<br>Longitude: " + beanLoc.getLongitude() + "<br>Altitude: " + beanLoc.getAltitude() + "m");
	        		if (display1x){
		        		poi.setPOIdrawableId(POIUtils.getPOIDrawableId1x(poi.getIdLiftType(), poi.getStatus()));  
		        		poi.setRadarMarkerdrawableId(getRadarMarkerDrawableId1x(poi.getStatus()));
		        	}
		        	else{
		        		poi.setPOIdrawableId(POIUtils.getPOIDrawableId2x(poi.getIdLiftType(), poi.getStatus()));
		        		poi.setRadarMarkerdrawableId(getRadarMarkerDrawableId2x(poi.getStatus()));
		        	} 
	        		break;
	        	}
	        	default:
	        	{
	        		poi.setDescr(hash.get("descr"));
	        		if (display1x){
		        		poi.setPOIdrawableId(POIUtils.getPOIDrawableId1x(poi.getIdPointType(), poi.getStatus()));  
		        		poi.setRadarMarkerdrawableId(getRadarMarkerDrawableId1x(poi.getStatus()));
	        		}
	        		else{
		        		poi.setPOIdrawableId(POIUtils.getPOIDrawableId2x(poi.getIdPointType(), poi.getStatus()));
		        		poi.setRadarMarkerdrawableId(getRadarMarkerDrawableId2x(poi.getStatus()));
	        		}
	        	}
        	}
        	
        	// The first row of each ski area seeds its synthetic POI. That POI copies the row's
        	// location, image and percAltitude, and uses the area name as id, title and
        	// description.
        	if (!hashValleys.containsKey(poi.getSkiArea())){
        		POIBean poiValley = new POIBean();
        		poiValley.setDescr(poi.getSkiArea());
        		// -1 is stored as the lift type, marking the entry as a ski area.
        		poiValley.setIdLiftType(POITypes.POI_TYPE_ID_SKI_AREA);
        		poiValley.setIdPoint(poi.getSkiArea());
        		poiValley.setIdPointType(poi.getIdPointType());
        		poiValley.setImgDetail(poi.getImgDetail());
        		poiValley.setLiftType("Ski Area");
        		poiValley.setStatus("");
        		poiValley.setTitle(poi.getSkiArea());
        		poiValley.setSkiArea(poi.getSkiArea());
        		poiValley.setLocation(poi.getLocation());
        		poiValley.setPercAltitude(poi.getPercAltitude());
        		
        		if (display1x){
	        		poiValley.setPOIdrawableId(getSKIAreaDrawableId1x());  
	        		poiValley.setRadarMarkerdrawableId(getSKIAreaRadarMarkerDrawableId1x());
        		}
	        	else{
	        		poiValley.setPOIdrawableId(getSKIAreaDrawableId2x());
	        		poiValley.setRadarMarkerdrawableId(getSKIAreaRadarMarkerDrawableId2x());
	        	}
        		hashValleys.put(poi.getSkiArea(), poiValley);
			}
        	// Rows sharing an id_point overwrite one another, so the last one wins.
        	pois.put(hash.get("id_point"), poi);
        }
        
        // Ski-area entries are added after all rows and keyed by area name, so an area named like
        // some id_point replaces that POI.
        Enumeration<String> en = hashValleys.keys();
        while (en.hasMoreElements()){
        	String key = en.nextElement();
        	pois.put(key, hashValleys.get(key));
        }

        return pois;
    }
    
    /**
     * "open" and "closed", compared ignoring case, each get their own marker; any other status
     * falls back to the _w marker.
     */
    private int getRadarMarkerDrawableId1x(String _status){
        int drawableId = R.drawable.radar_marker_w;
        if (_status.equalsIgnoreCase("open"))
        {
            drawableId = R.drawable.radar_marker_g;
        }
        else if (_status.equalsIgnoreCase("closed"))
        {
            drawableId = R.drawable.radar_marker_r;
        }
        return drawableId;
    }
    
    /**
     * Same choice as the 1x helper, using the _2x drawables.
     */
    private int getRadarMarkerDrawableId2x(String _status){
        int drawableId = R.drawable.radar_marker_w_2x;
        if (_status.equalsIgnoreCase("open"))
        {
            drawableId = R.drawable.radar_marker_g_2x;
        }
        else if (_status.equalsIgnoreCase("closed"))
        {
            drawableId = R.drawable.radar_marker_r_2x;
        }
        return drawableId;
    }
    
    /**
     * Ski-area entries use fixed drawables, whatever their status.
     */
    private int getSKIAreaDrawableId1x(){
    	return R.drawable.skiarea;
    }
    
    private int getSKIAreaRadarMarkerDrawableId1x(){
    	return R.drawable.radar_marker_o;
    }
    
    private int getSKIAreaDrawableId2x(){
    	return R.drawable.skiarea_2x;
    }
    
    private int getSKIAreaRadarMarkerDrawableId2x(){
    	return R.drawable.radar_marker_o_2x;
    }
}
