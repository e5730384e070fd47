/*
 * Filters accelerometer and magnetic-field readings, fuses them into a rotation matrix remapped so
 * the camera's viewing direction is the reference axis, and writes the resulting azimuth into a
 * SensorsBean the caller supplies. Orientation-sensor events are a fallback until the first
 * magnetometer reading arrives. Filter state persists per instance between events, so one instance
 * should get the whole event stream. Accuracy changes of compass sensors reach an optional
 * listener as a yes or no.
 */
package eu.fenrelix.arlib.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.interfaces.SensorAccuracyChangedInterface;

/**
 * Turns sensor events into the heading of the camera (looking out of the back of the device), and
 * holds the timing of the sensor loop.
 */
public class SensorsUtils {

	/** Period of the loop that reads the sensors bean and redraws, in ms. */
	public static int retrieveSensorsValuesIntervalMillis = 100;
	/** Loops between two refreshes of the radar. */
	public static int loopsUntilRefreshGrid = 10;
	
	/** Weight of the previous value in the low-pass filter of the raw vectors. */
	private static final float ALPHA = 0.8f;
	
	private SensorAccuracyChangedInterface m_accuracyListener = null;
	
	/**
	 * Null until the first reading of each sensor, so fusion starts only once both have arrived.
	 */
	private float[] m_gravity = null;
	private float[] m_geomagnetic = null;
	/**
	 * Work arrays reused on every event so no allocation happens per reading; getOrientation
	 * writes radians into m_values.
	 */
	private float[] m_R = new float[9];
	private float[] m_remappedR = new float[9];
	private float[] m_values = new float[3];
	
	/**
	 * Static, so the new value applies to every user of the sensor loop.
	 */
	public static void setRetrieveSensorsValuesIntervalMillis(int _millis) {
		retrieveSensorsValuesIntervalMillis = _millis;
	}
	
	public static void setLoopsUntilRefreshGrid(int _loops) {
		loopsUntilRefreshGrid = _loops;
	}
	
	/** Brings an angle in degrees into 0..360. */
	public static float Normalize0_360(float _angle)
	{
		// The first % may be negative, adding 360 makes it positive, the second % brings it into
		// 0..360. Example: -30 gives 330; 725 gives 5.
		return ((_angle % 360) + 360) % 360;
	}
	
	public void setSensorAccuracyInterface(SensorAccuracyChangedInterface _listener) {
		m_accuracyListener = _listener;
	}
	
	/** Reports whether the compass (magnetic field or orientation sensor) is accurate enough. */
	public void TestSensorAccuracy(Sensor _sensor, int _accuracy)
	{
		if (_sensor == null || m_accuracyListener == null)
		{
			return;
		}
		if (_sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD || _sensor.getType() == Sensor.TYPE_ORIENTATION)
		{
			// MEDIUM or HIGH counts as accurate; LOW and UNRELIABLE do not.
			m_accuracyListener.AccuracyChanged(_accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		}
	}
	
	/**
	 * Updates the given bean in place from one sensor event and returns it. Accelerometer and
	 * magnetometer are filtered and fused; the orientation sensor is used only while no
	 * magnetometer reading has arrived.
	 */
	public SensorsBean SetSensorValues2(SensorEvent _evt, SensorsBean _sensors)
	{
		switch (_evt.sensor.getType())
		{
			case Sensor.TYPE_ACCELEROMETER:
				m_gravity = LowPass(_evt.values, m_gravity);
				break;
				
			case Sensor.TYPE_MAGNETIC_FIELD:
				m_geomagnetic = LowPass(_evt.values, m_geomagnetic);
				break;
				
			case Sensor.TYPE_ORIENTATION:
				// Once the magnetometer has reported, orientation events are ignored, so the two
				// sources never alternate.
				if (m_geomagnetic == null)
				{
					// the orientation sensor reports the heading of the device's top edge; in
					// landscape (code 1) the camera looks a quarter turn away from it
					float correction = (_sensors.getScreenOrientation() == 1) ? 90 : 0;
					_sensors.setAzimuth(Normalize0_360(_evt.values[0] + correction));
				}
				return _sensors;
				
			default:
				return _sensors;
		}
		
		// getRotationMatrix returns false when the readings give no usable matrix, and the azimuth
		// then keeps its last value.
		if (m_gravity != null && m_geomagnetic != null
				&& SensorManager.getRotationMatrix(m_R, null, m_gravity, m_geomagnetic))
		{
			// the new Y axis is the direction the camera looks in (out of the back); the azimuth
			// depends on that axis only, so it is the same in portrait and landscape
			SensorManager.remapCoordinateSystem(m_R, SensorManager.AXIS_X, SensorManager.AXIS_Z, m_remappedR);
			SensorManager.getOrientation(m_remappedR, m_values);
			
			// getOrientation gives the azimuth in radians, -pi..pi; conversion and normalising
			// give 0..360.
			_sensors.setAzimuth(Normalize0_360((float)Math.toDegrees(m_values[0])));
		}
		return _sensors;
	}
	
	private float[] LowPass(float[] _input, float[] _output)
	{
		if (_output == null)
		{
			// The first reading is copied instead of filtered, so the filter starts from a real
			// value; only three components are kept.
			return new float[] { _input[0], _input[1], _input[2] };
		}
		for (int i = 0; i < 3; i++)
		{
			// Each new reading weighs 0.2: a step from 0 to 10 reads 2, then 3.6, then 4.88.
			_output[i] = ALPHA * _output[i] + (1 - ALPHA) * _input[i];
		}
		return _output;
	}
}
