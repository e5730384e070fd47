/*
 * Holds the popup's values as ready-made strings, filled by setters and read back unchanged.
 */
package it.obvaria.gpslib.beans;

/**
 * Texts shown in the popup of a map marker.
 */
public class LibPOIBean {

	/**
	 * Every field starts as "", so a getter on an unset field returns an empty string rather than
	 * null; the coordinates are kept as text and shown as given.
	 */
	private String label = "";
	private String dateTime = "";
	private String latitude = "";
	private String longitude = "";
	private String altitude = "";

	public String getLabel() {
		return label;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

}
