/*
 * Keeps a marker's angle relative to the heading and converts it for a round radar on a screen
 * whose y axis grows downward.
 */
package eu.fenrelix.arlib.beans;

import android.graphics.Bitmap;

/**
 * A POI's marker on the radar: its angle from the heading and its distance.
 */
public class DisplayRadarMarkerBean {

	private double angle;
	private String idPoint;
	private String title;
	private Bitmap icon;
	private double distanceFromObserver;
	
	/** Degrees from the heading, -180..180, positive to the right. */
	public void setAngle(double angle) {
		this.angle = angle;
	}
	/**
	 * Radians for a heading-up radar whose markers are placed at (cx + d*sin, cy + d*cos):
	 * angle 0 is straight up, +90 to the right, 180 straight down.
	 */
	public double getRadarAngle() {
		// Angle 0 gives pi, so sin is 0 and cos is -1, placing the marker at (cx, cy - d), above
		// the centre. Angle 90 gives pi/2, placing it at (cx + d, cy).
		return Math.toRadians(180 - angle);
	}
	public String getIdPoint() {
		return idPoint;
	}
	public void setIdPoint(String idPoint) {
		this.idPoint = idPoint;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public Bitmap getIcon() {
		return icon;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	/** Metres. */
	public double getDistanceFromObserver() {
		return distanceFromObserver;
	}
	public void setDistanceFromObserver(double distanceFromObserver) {
		this.distanceFromObserver = distanceFromObserver;
	}
}
