/*
 * Stores where one POI lands on screen and what it is shown with, and carries its distance,
 * bearing and title along with it. The fields are only stored; nothing here derives one from
 * another.
 */
package eu.fenrelix.arlib.beans;

import android.graphics.Bitmap;

/**
 * Where a POI falls on the screen for the current heading: x and y in pixels (-1 and -1 when it
 * is outside the view) and its angle from the heading in degrees (-180..180).
 */
public class DisplayPOIBean {

	/**
	 * Both start at -1, so a bean whose position was never set reads as outside the view.
	 */
	private int xCoord = -1;
	private int yCoord = -1;
	private double angle;
	private Bitmap icon;
	private String idPoint;
	private double distanceFromObserver;
	private double bearingForPOILocation;
	private String title;
	private int idLiftType;
	
	public int getXCoord() {
		return xCoord;
	}
	public void setXCoord(int xCoord) {
		this.xCoord = xCoord;
	}
	public int getYCoord() {
		return yCoord;
	}
	public void setYCoord(int yCoord) {
		this.yCoord = yCoord;
	}
	public double getAngle() {
		return angle;
	}
	public void setAngle(double angle) {
		this.angle = angle;
	}
	public Bitmap getIcon() {
		return icon;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	public String getIdPoint() {
		return idPoint;
	}
	public void setIdPoint(String idPoint) {
		this.idPoint = idPoint;
	}
	public void setDistanceFromObserver(double distanceFromObserver) {
		this.distanceFromObserver = distanceFromObserver;
	}
	public void setBearingForPOILocation(double bearingForPOILocation) {
		this.bearingForPOILocation = bearingForPOILocation;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getIdLiftType() {
		return idLiftType;
	}
	public void setIdLiftType(int idLiftType) {
		this.idLiftType = idLiftType;
	}
}
