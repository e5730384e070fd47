/*
 * Checks how SensorsUtils turns sensor events into the azimuth held by a SensorsBean in landscape,
 * and how it reports sensor accuracy. Each test builds its own SensorsUtils and bean, feeds events
 * through SetSensorValues2 (accelerometer before magnetometer), then reads getAzimuth. Accuracy
 * changes go through TestSensorAccuracy to a listener set with setSensorAccuracyInterface.
 */
package eu.fenrelix.arlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.interfaces.SensorAccuracyChangedInterface;

/**
 * Sensor events, as MainAR.onSensorChanged passes them on, turned into the camera's azimuth in the
 * shared bean, with the screen in landscape (code 1, as MainAR.RefreshLayout sets it).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsUtilsTest {

	private static SensorEvent event(int type, float... values) {
		return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build();
	}

	private static void assertHeading(float expected, float azimuth) {
		// Compares angles on the circle. Adding 540, taking % 360 and subtracting 180 maps the
		// difference into [-180, 180). So expected 0 and azimuth 359.8 give (359.8 + 540) % 360 -
		// 180 = -0.2, within the 0.5 tolerance. The sum must stay non-negative for Java's % to
		// behave this way.
		assertEquals(0, ((azimuth - expected + 540) % 360) - 180, 0.5);
	}

	private static SensorsBean landscapeBean() {
		SensorsBean bean = new SensorsBean();
		bean.setScreenOrientation(1);
		return bean;
	}

	/**
	 * Device upright in landscape, top edge to the left: its X axis points up (gravity reads +X),
	 * the camera looks along -Z. The field points north and down.
	 */
	private static float azimuthFor(float[] magnetic) {
		SensorsUtils utils = new SensorsUtils();
		SensorsBean bean = landscapeBean();
		BeanLocation fix = new BeanLocation();
		bean.setLocation(fix);
		// SetSensorValues2 returns the bean it was given, not a new one.
		assertSame(bean, utils.SetSensorValues2(event(Sensor.TYPE_ACCELEROMETER, 9.81f, 0, 0), bean));
		assertSame(bean, utils.SetSensorValues2(event(Sensor.TYPE_MAGNETIC_FIELD, magnetic), bean));
		// the bean is the shared one, updated in place: the GPS location stays in it
		assertSame(fix, bean.getLocation());
		return bean.getAzimuth();
	}

	@Test
	public void accelerometerAndMagnetometerGiveTheCameraHeading() {
		// Every field has the same -40 on X, the downward dip. Only the Y and Z parts, which lie
		// in the horizontal plane, change the heading.
		assertHeading(0, azimuthFor(new float[] { -40, 0, -20 }));   // north ahead of the camera
		assertHeading(90, azimuthFor(new float[] { -40, 20, 0 }));   // north at the top edge: facing east
		assertHeading(180, azimuthFor(new float[] { -40, 0, 20 }));  // north behind the screen
		assertHeading(270, azimuthFor(new float[] { -40, -20, 0 })); // facing west
	}

	@Test
	public void withoutMagnetometerTheOrientationSensorIsTurnedAQuarterForLandscape() {
		SensorsUtils utils = new SensorsUtils();
		SensorsBean bean = landscapeBean();
		utils.SetSensorValues2(event(Sensor.TYPE_ORIENTATION, 30, 0, 0), bean);
		// Orientation 30 plus the landscape quarter turn gives 120; 300 gives 390, wrapped to 30.
		assertHeading(120, bean.getAzimuth());
		utils.SetSensorValues2(event(Sensor.TYPE_ORIENTATION, 300, 0, 0), bean);
		assertHeading(30, bean.getAzimuth());
		// MappaPOI turns its compass needle by Normalize0_360(360 - degree)
		assertEquals(240f, SensorsUtils.Normalize0_360(360 - 120), 0);
		assertEquals(330f, SensorsUtils.Normalize0_360(-30), 0);

		// once the fused heading exists, the orientation sensor no longer overrides it
		utils.SetSensorValues2(event(Sensor.TYPE_ACCELEROMETER, 9.81f, 0, 0), bean);
		utils.SetSensorValues2(event(Sensor.TYPE_MAGNETIC_FIELD, -40, 0, -20), bean);
		utils.SetSensorValues2(event(Sensor.TYPE_ORIENTATION, 30, 0, 0), bean);
		// Orientation 30 would give 120 here, so 0 shows that the accelerometer and magnetometer
		// heading is kept.
		assertHeading(0, bean.getAzimuth());
	}

	@Test
	public void compassAccuracyIsReportedOnlyForTheCompass() {
		final List<Boolean> reports = new ArrayList<Boolean>();
		SensorsUtils utils = new SensorsUtils();
		utils.setSensorAccuracyInterface(new SensorAccuracyChangedInterface() {
			public void AccuracyChanged(boolean _good) {
				reports.add(_good);
			}
		});
		// LOW on the magnetometer reports false and the accelerometer reports nothing. MEDIUM on
		// the orientation sensor and HIGH on the magnetometer report true, giving three entries in
		// all.
		utils.TestSensorAccuracy(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		utils.TestSensorAccuracy(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		utils.TestSensorAccuracy(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		utils.TestSensorAccuracy(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(3, reports.size());
		assertEquals(false, reports.get(0));
		assertEquals(true, reports.get(1));
		assertEquals(true, reports.get(2));
	}
}
