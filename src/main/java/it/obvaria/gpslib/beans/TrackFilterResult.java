/*
 * Carries the output of one filter pass: ApplyTrackFilters creates it, sets each value as it walks
 * the points, and returns it for reading. Every field defaults to 0 or an empty list, which is
 * exactly what an empty track leaves.
 */
package it.obvaria.gpslib.beans;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Result of LibTrackFilter.ApplyTrackFilters: the points kept by the filters and the data of the
 * track. Times are epoch ms (paused_ms the sum of the pauses), the distance is in km, elevations
 * and the climb (dislivello_positivo) and descent (dislivello_negativo, a positive value) in
 * metres. With no points everything stays 0.
 */
public class TrackFilterResult {

	/**
	 * Kept rows in their original order; each is the same Hashtable object as the caller's row,
	 * not a new one.
	 */
	private ArrayList<Hashtable<String, String>> arr = new ArrayList<Hashtable<String, String>>();
	/**
	 * Start and end are the times of the first and last kept point; paused_ms sums every row,
	 * including dropped ones.
	 */
	private long start_time_ts = 0;
	private long end_time_ts = 0;
	private long paused_ms = 0;
	/**
	 * Bounding box and elevation range of the kept points, seeded from the first one, so a 0 here
	 * comes from the data and not from the default.
	 */
	private double maxlat = 0;
	private double maxlon = 0;
	private double minlat = 0;
	private double minlon = 0;
	/**
	 * Sum of metres divided by 1000 and narrowed to float, so 2350 m is stored as 2.35.
	 */
	private float distance_km = 0;
	private double maxele = 0;
	private double minele = 0;
	/**
	 * Both only grow: each step adds its rise to the first, or its fall as a positive number to
	 * the second, so a drop from 100 m to 90 m adds 10 to dislivello_negativo.
	 */
	private double dislivello_positivo = 0;
	private double dislivello_negativo = 0;

	public ArrayList<Hashtable<String, String>> getArr() {
		return arr;
	}

	public void setArr(ArrayList<Hashtable<String, String>> arr) {
		this.arr = arr;
	}

	public long getStart_time_ts() {
		return start_time_ts;
	}

	public void setStart_time_ts(long start_time_ts) {
		this.start_time_ts = start_time_ts;
	}

	public long getEnd_time_ts() {
		return end_time_ts;
	}

	public void setEnd_time_ts(long end_time_ts) {
		this.end_time_ts = end_time_ts;
	}

	public long getPaused_ms() {
		return paused_ms;
	}

	public void setPaused_ms(long paused_ms) {
		this.paused_ms = paused_ms;
	}

	public double getMaxlat() {
		return maxlat;
	}

	public void setMaxlat(double maxlat) {
		this.maxlat = maxlat;
	}

	public double getMaxlon() {
		return maxlon;
	}

	public void setMaxlon(double maxlon) {
		this.maxlon = maxlon;
	}

	public double getMinlat() {
		return minlat;
	}

	public void setMinlat(double minlat) {
		this.minlat = minlat;
	}

	public double getMinlon() {
		return minlon;
	}

	public void setMinlon(double minlon) {
		this.minlon = minlon;
	}

	public float getDistance_km() {
		return distance_km;
	}

	public void setDistance_km(float distance_km) {
		this.distance_km = distance_km;
	}

	public double getMaxele() {
		return maxele;
	}

	public void setMaxele(double maxele) {
		this.maxele = maxele;
	}

	public double getMinele() {
		return minele;
	}

	public void setMinele(double minele) {
		this.minele = minele;
	}

	public double getDislivello_positivo() {
		return dislivello_positivo;
	}

	public void setDislivello_positivo(double dislivello_positivo) {
		this.dislivello_positivo = dislivello_positivo;
	}

	public double getDislivello_negativo() {
		return dislivello_negativo;
	}

	public void setDislivello_negativo(double dislivello_negativo) {
		this.dislivello_negativo = dislivello_negativo;
	}

}
