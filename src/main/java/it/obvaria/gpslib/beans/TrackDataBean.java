/*
 * Holds a finished track as display-ready values: name and description, a start date text, four
 * numeric bounds, and measures already formatted as strings. Everything is set field by field and
 * read back, with no conversion here. The empty-string defaults are what an unset field returns.
 */
package it.obvaria.gpslib.beans;

/**
 * A saved track ready for display: the texts are already converted to the chosen units and carry
 * their labels; the start date is "-" when the track has no timing.
 */
public class TrackDataBean {

	/**
	 * Texts default to "", so a getter returns an empty string, not null, until its setter is
	 * called.
	 */
	private String nome = "";
	private String descrizione = "";
	private String dataInizio = "";
	/**
	 * The bounds stay as raw degrees, unlike the formatted measures below.
	 */
	private double maxLatitude = 0;
	private double maxLongitude = 0;
	private double minLatitude = 0;
	private double minLongitude = 0;
	/**
	 * Distance, times, average and vertical gains are already formatted texts, so no arithmetic is
	 * done on them here.
	 */
	private String distance = "";
	private String duration = "";
	private String runningTime = "";
	private String idleTime = "";
	private String average = "";
	private String vertGainUp = "";
	private String vertGainDown = "";

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getDataInizio() {
		return dataInizio;
	}

	public void setDataInizio(String dataInizio) {
		this.dataInizio = dataInizio;
	}

	public void setMaxLatitude(double maxLatitude) {
		this.maxLatitude = maxLatitude;
	}

	public void setMaxLongitude(double maxLongitude) {
		this.maxLongitude = maxLongitude;
	}

	public void setMinLatitude(double minLatitude) {
		this.minLatitude = minLatitude;
	}

	public void setMinLongitude(double minLongitude) {
		this.minLongitude = minLongitude;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(String runningTime) {
		this.runningTime = runningTime;
	}

	public String getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(String idleTime) {
		this.idleTime = idleTime;
	}

	public String getAverage() {
		return average;
	}

	public void setAverage(String average) {
		this.average = average;
	}

	public void setVertGainUp(String vertGainUp) {
		this.vertGainUp = vertGainUp;
	}

	public String getVertGainDown() {
		return vertGainDown;
	}

	public void setVertGainDown(String vertGainDown) {
		this.vertGainDown = vertGainDown;
	}

}
