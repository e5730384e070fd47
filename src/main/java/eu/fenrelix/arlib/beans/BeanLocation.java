/*
 * Stores one position together with values derived from it, so readers do not recompute them. The
 * setters are independent: setting the latitude does not update the radians, sine or cosine.
 * Whoever fills the bean must therefore set them all together, as GPSUtils.ToBeanLocation does
 * from an Android Location.
 */
package eu.fenrelix.arlib.beans;

import android.location.Location;

/**
 * A position in degrees and metres, with the radians and the sine and cosine of the latitude
 * computed once by whoever builds it, and optionally the Location it came from.
 */
public class BeanLocation {

	/**
	 * Metres, as Location.getAltitude gives it, which is 0 when the fix has no altitude.
	 */
	private double altitude;
	private double latitude;
	private double longitude;
	private double latitudeInRadians;
	private double longitudeInRadians;
	private double sinLatitudeInRadians;
	private double cosLatitudeInRadians;
	/**
	 * Null unless set; GPSUtils always sets it.
	 */
	private Location location;
	
	public double getAltitude() {
		return altitude;
	}
	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public double getLatitudeInRadians() {
		return latitudeInRadians;
	}
	public void setLatitudeInRadians(double latitudeInRadians) {
		this.latitudeInRadians = latitudeInRadians;
	}
	public double getLongitudeInRadians() {
		return longitudeInRadians;
	}
	public void setLongitudeInRadians(double longitudeInRadians) {
		this.longitudeInRadians = longitudeInRadians;
	}
	public double getSinLatitudeInRadians() {
		return sinLatitudeInRadians;
	}
	public void setSinLatitudeInRadians(double sinLatitudeInRadians) {
		this.sinLatitudeInRadians = sinLatitudeInRadians;
	}
	public double getCosLatitudeInRadians() {
		return cosLatitudeInRadians;
	}
	public void setCosLatitudeInRadians(double cosLatitudeInRadians) {
		this.cosLatitudeInRadians = cosLatitudeInRadians;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
}
