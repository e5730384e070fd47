/*
 * A container filled only through setters, one per GPX element plus the location.
 */
package it.obvaria.gpslib.beans;

import android.location.Location;

/**
 * One GPX waypoint: its location (with elevation and time) and the name, desc, cmt and sym
 * elements.
 */
public class Waypoint {

	/**
	 * Null until setLocation is called; the texts start as "", so an element that is never set
	 * stays empty.
	 */
	private Location location = null;
	private String name = "";
	private String description = "";
	private String comment = "";
	private String symbol = "";

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

}
