/*
 * Keeps the observer's position, cached as longitude in radians and the sine and cosine of
 * latitude, and uses it to give great-circle distances and initial bearings to points on a sphere
 * of mean earth radius. getDisplayCoords4POI turns a POI's stored bearing and the sensors' azimuth
 * into a signed angle, then into screen coordinates using the screen size read at construction and
 * the bitmap size set through the setters. setObserverLocation must run first; until then
 * distances and bearings fall back to fixed values.
 */
package eu.fenrelix.arlib.utils;

import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.beans.DisplayPOIBean;
import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.constants.LibARConstants;

/**
 * Distances and bearings from the observer, and the screen position of a POI for the current
 * heading.
 */
public class MathUtils {

	/** Mean earth radius in metres. */
	private static final double EARTH_RADIUS_MT = 6371000;
	
	/**
	 * Read only in the constructor, so a later rotation or resize is not picked up.
	 */
	private int m_width;
	private int m_height;
	
	/**
	 * Null until setObserverLocation; the cached values below count only while it is non-null.
	 */
	private BeanLocation m_observer = null;
	private double m_obsLonRad;
	private double m_obsSinLat;
	private double m_obsCosLat;
	
	/**
	 * Left at zero, placement reserves no room for the label and uses the whole screen width.
	 */
	private int m_POIBitmapWidth = 0;
	private int m_POIBitmapHeight = 0;
	
	public MathUtils(DisplayInfosBean _display)
	{
		m_width = _display.getCurrentWidth();
		m_height = _display.getCurrentHeight();
	}
	
	public void setObserverLocation(BeanLocation _location)
	{
		// A null location clears the observer but leaves the cached values as they were; the null
		// checks on m_observer keep them from being used.
		m_observer = _location;
		if (_location != null)
		{
			double latRad = Math.toRadians(_location.getLatitude());
			m_obsLonRad = Math.toRadians(_location.getLongitude());
			m_obsSinLat = Math.sin(latRad);
			m_obsCosLat = Math.cos(latRad);
		}
	}
	
	/**
	 * Great-circle distance in metres from the observer (spherical law of cosines), or
	 * Double.MAX_VALUE while there is no observer.
	 */
	public double getDistanceMt(BeanLocation _poi)
	{
		if (m_observer == null)
		{
			return Double.MAX_VALUE;
		}
		// Cosine of the central angle: sin lat1 sin lat2 + cos lat1 cos lat2 cos(dLon).
		double cosC = m_obsSinLat * _poi.getSinLatitudeInRadians()
				+ m_obsCosLat * _poi.getCosLatitudeInRadians() * Math.cos(_poi.getLongitudeInRadians() - m_obsLonRad);
		// Rounding can push cosC just past 1 or -1, where acos gives NaN, so it is clamped first.
		// Two points at the same place give cosC of 1, acos 0, distance 0.
		return EARTH_RADIUS_MT * Math.acos(Math.max(-1, Math.min(1, cosC)));
	}
	
	/** Initial bearing from the observer to the point, degrees 0..360 clockwise from north. */
	public double getBearingForPOILocation(BeanLocation _poi)
	{
		if (m_observer == null)
		{
			return 0;
		}
		double dLon = _poi.getLongitudeInRadians() - m_obsLonRad;
		double y = Math.sin(dLon) * _poi.getCosLatitudeInRadians();
		double x = m_obsCosLat * _poi.getSinLatitudeInRadians() - m_obsSinLat * _poi.getCosLatitudeInRadians() * Math.cos(dLon);
		// atan2 gives -180..180; adding 360 and taking the remainder maps it to 0..360, so -90
		// (due west) becomes 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
	
	/**
	 * A new bean with the POI's angle from the heading (-180..180, always set) and its screen
	 * position, for the label that MainAR draws 1.5 POI bitmap widths right of x and one POI
	 * bitmap height above y. The angle over the camera's horizontal view angle gives 0..width,
	 * scaled so that the label's left edge runs from 0 to width less the bitmap width. The screen
	 * middle raised by the altitude corrector (-height/2..height/2) and lowered by the distance
	 * corrector (0..height/4) gives 0..5/4 of the height, scaled so that y runs from the bitmap
	 * height to the height: higher POIs are still drawn higher and nearer ones lower. So the
	 * label lies within the screen. The position is -1, -1 when the POI falls outside the
	 * camera's view angle; -1 is never the x of a POI in view.
	 */
	public DisplayPOIBean getDisplayCoords4POI(POIBean _poi, SensorsBean _sensors)
	{
		DisplayPOIBean bean = new DisplayPOIBean();
		
		// Java's % keeps the dividend's sign, so the result lies in -360..360 and the branches
		// fold it into -180..180. Bearing 10 with azimuth 350 gives -340, plus 360 is 20.
		double angle = (_poi.getBearingForPOILocation() - _sensors.getAzimuth()) % 360;
		if (angle > 180)
		{
			angle -= 360;
		}
		else if (angle < -180)
		{
			angle += 360;
		}
		bean.setAngle(angle);
		
		float viewAngle = LibARConstants.CAMERA_HORIZONTAL_VIEW_ANGLE;
		int x = -1;
		int y = -1;
		if (Math.abs(angle) <= viewAngle / 2)
		{
			// Worked case: width 480, bitmap width 32, angle 0 gives xOfAngle 240, scaled to 240 *
			// 448 / 480 = 224, minus 48 gives x = 176.
			double xOfAngle = m_width / 2 + angle * m_width / viewAngle;
			x = (int)(xOfAngle * (m_width - m_POIBitmapWidth) / m_width) - (int)(m_POIBitmapWidth * 1.5);
			if (x == -1)
			{
				x = -2;
			}
			// Worked case: height 800, bitmap height 32, both correctors 0 give 400, and y = 32 +
			// 400 * 768 / 1000 = 339.
			double yOfCorrectors = m_height / 2 - _poi.getAltitudeCorrector() + _poi.getDistanceCorrector();
			y = (int)(m_POIBitmapHeight + yOfCorrectors * (m_height - m_POIBitmapHeight) / (m_height * 1.25));
		}
		bean.setXCoord(x);
		bean.setYCoord(y);
		return bean;
	}
	
	public int getPOIBitmapWidth() {
		return m_POIBitmapWidth;
	}
	/**
	 * Must be set before getDisplayCoords4POI, or the right edge reserves no room for the label.
	 */
	public void setPOIBitmapWidth(int _width) {
		m_POIBitmapWidth = _width;
	}
	public int getPOIBitmapHeight() {
		return m_POIBitmapHeight;
	}
	public void setPOIBitmapHeight(int _height) {
		m_POIBitmapHeight = _height;
	}
}
