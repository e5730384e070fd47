/*
 * Describes one point of interest. Text fields and ids describe it, the location gives its
 * position, the two drawable ids pick its images, and the remaining fields hold what is worked out
 * for the observer's current position. String fields start empty rather than null. The location
 * stays null until setLocation, so readers must check it before using coordinates.
 */
package eu.fenrelix.arlib.beans;

/**
 * A point of interest: its data, its location, its icons, and what the AR view computes for it
 * (distance and bearing from the observer, and the vertical correctors in pixels).
 */
public class POIBean {

	private String idPoint = "";
	private int idLiftType;
	private int idPointType;
	private String imgDetail = "";
	/**
	 * Stored as given; no range is enforced for either percentage.
	 */
	private double percAltitude;
	private String liftType = "";
	/**
	 * The setter accepts any value; the pixel range in the getter's comment is kept only by
	 * whoever computes it.
	 */
	private double altitudeCorrector;
	private BeanLocation location;
	private String status = "";
	private String title = "";
	private String skiArea = "";
	private String descr = "";
	private int POIdrawableId;
	private int radarMarkerdrawableId;
	private String query4Insert = "";
	/**
	 * These hold whatever was last set, because the bean computes nothing. They go stale when the
	 * observer moves until they are set again.
	 */
	private double distanceFromObserver;
	private double bearingForPOILocation;
	private double percDistance;
	private double distanceCorrector;
	
	public String getIdPoint() {
		return idPoint;
	}
	public void setIdPoint(String idPoint) {
		this.idPoint = idPoint;
	}
	public int getIdLiftType() {
		return idLiftType;
	}
	public void setIdLiftType(int idLiftType) {
		this.idLiftType = idLiftType;
	}
	public int getIdPointType() {
		return idPointType;
	}
	public void setIdPointType(int idPointType) {
		this.idPointType = idPointType;
	}
	public String getImgDetail() {
		return imgDetail;
	}
	public void setImgDetail(String imgDetail) {
		this.imgDetail = imgDetail;
	}
	public double getPercAltitude() {
		return percAltitude;
	}
	public void setPercAltitude(double percAltitude) {
		this.percAltitude = percAltitude;
	}
	public String getLiftType() {
		return liftType;
	}
	public void setLiftType(String liftType) {
		this.liftType = liftType;
	}
	/** Pixels: from -height/2 (lowest) to +height/2 (highest). */
	public double getAltitudeCorrector() {
		return altitudeCorrector;
	}
	public void setAltitudeCorrector(double altitudeCorrector) {
		this.altitudeCorrector = altitudeCorrector;
	}
	public BeanLocation getLocation() {
		return location;
	}
	public void setLocation(BeanLocation location) {
		this.location = location;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSkiArea() {
		return skiArea;
	}
	public void setSkiArea(String skiArea) {
		this.skiArea = skiArea;
	}
	public String getDescr() {
		return descr;
	}
	public void setDescr(String descr) {
		this.descr = descr;
	}
	public int getPOIdrawableId() {
		return POIdrawableId;
	}
	public void setPOIdrawableId(int POIdrawableId) {
		this.POIdrawableId = POIdrawableId;
	}
	public int getRadarMarkerdrawableId() {
		return radarMarkerdrawableId;
	}
	public void setRadarMarkerdrawableId(int radarMarkerdrawableId) {
		this.radarMarkerdrawableId = radarMarkerdrawableId;
	}
	public String getQuery4Insert() {
		return query4Insert;
	}
	public void setQuery4Insert(String query4Insert) {
		this.query4Insert = query4Insert;
	}
	/** Metres. */
	public double getDistanceFromObserver() {
		return distanceFromObserver;
	}
	public void setDistanceFromObserver(double distanceFromObserver) {
		this.distanceFromObserver = distanceFromObserver;
	}
	/** Degrees 0..360, clockwise from north. */
	public double getBearingForPOILocation() {
		return bearingForPOILocation;
	}
	public void setBearingForPOILocation(double bearingForPOILocation) {
		this.bearingForPOILocation = bearingForPOILocation;
	}
	public double getPercDistance() {
		return percDistance;
	}
	public void setPercDistance(double percDistance) {
		this.percDistance = percDistance;
	}
	/** Pixels, larger for nearer POIs: they are drawn lower. */
	public double getDistanceCorrector() {
		return distanceCorrector;
	}
	public void setDistanceCorrector(double distanceCorrector) {
		this.distanceCorrector = distanceCorrector;
	}
}
