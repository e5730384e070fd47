/*
 * Each setter replaces one field in place, and getRadiusMt converts the selected kilometre value
 * on every call. Set the table before the index so that the clamp applies.
 */
package eu.fenrelix.arlib.beans;

/**
 * The observer's state, shared and updated in place: the search radius (a table of radii in km
 * and the selected index), the location, the heading of the camera (azimuth, degrees clockwise
 * from north) and the screen orientation code (0..3).
 */
public class SensorsBean {

	/** Radius used while no table has been set. */
	private static final double DEFAULT_RADIUS_MT = 10000;
	
	private double[] arrRadiusValues;
	private int radiusKMIndex;
	private int screenOrientation;
	private BeanLocation location;
	/**
	 * DrawOnTop reads this when it refreshes the grid angle.
	 */
	private float azimuth;
	
	public double[] getArrRadiusValues() {
		return arrRadiusValues;
	}
	public void setArrRadiusValues(double[] arrRadiusValues) {
		this.arrRadiusValues = arrRadiusValues;
	}
	/** Selects the radius by its index in the table of radii, clamped to the table. */
	public void setRadiusKM(int index) {
		if (arrRadiusValues != null)
		{
			// The index is clamped only when a table exists. With 4 radii, 7 becomes 3 and -2
			// becomes 0. A table set later does not re-clamp the stored index.
			index = Math.max(0, Math.min(index, arrRadiusValues.length - 1));
		}
		this.radiusKMIndex = index;
	}
	public int getRadiusKMIndex() {
		return radiusKMIndex;
	}
	/** The selected radius in metres. */
	public double getRadiusMt() {
		if (arrRadiusValues == null || arrRadiusValues.length == 0)
		{
			return DEFAULT_RADIUS_MT;
		}
		// Kilometres become metres: with table {1, 5, 10} and index 1, the result is 5000.
		return arrRadiusValues[radiusKMIndex] * 1000;
	}
	public int getScreenOrientation() {
		return screenOrientation;
	}
	public void setScreenOrientation(int screenOrientation) {
		this.screenOrientation = screenOrientation;
	}
	public BeanLocation getLocation() {
		return location;
	}
	public void setLocation(BeanLocation location) {
		this.location = location;
	}
	public float getAzimuth() {
		return azimuth;
	}
	public void setAzimuth(float azimuth) {
		this.azimuth = azimuth;
	}
}
