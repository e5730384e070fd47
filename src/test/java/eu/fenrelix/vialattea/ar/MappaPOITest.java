/*
 * Opens MappaPOI under Robolectric on the bundled POIs, with a fresh SensorsBean installed in
 * Globals as the source of the user's position. fix replaces the bean's location, and the map
 * picks it up only when the main looper runs, so each fix is followed by two seconds of idling.
 * Tests count MappaPOIOverlay markers, check the map centre in microdegrees, tap a marker for its
 * card, and press the buttons, including Back while a download is flagged.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.tracce.ElencoTracce;
import eu.fenrelix.vialattea.ar.utils.map.MappaPOIOverlay;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The POI map: markers from Point, the position from the shared SensorsBean, the compass and the buttons. */
@RunWith(RobolectricTestRunner.class)
public class MappaPOITest {

	private SensorsBean m_sensors;

	@Before
	public void setUp() {
		BundledPois.load(RuntimeEnvironment.getApplication());
		m_sensors = new SensorsBean();
		// A fresh bean is used for each test; tearDown clears it and the download flag so nothing
		// carries over.
		Globals.setSensors(m_sensors);
	}

	@After
	public void tearDown() {
		Globals.setSensors(null);
		Globals.setDownloadInProgress(false);
	}

	private void fix(double _lat, double _lon) {
		BeanLocation loc = new BeanLocation();
		loc.setLatitude(_lat);
		loc.setLongitude(_lon);
		m_sensors.setLocation(loc);
	}

	static int markers(MapView _map) {
		int n = 0;
		for (Overlay o : _map.getOverlays()) {
			// Other overlay types are not counted.
			if (o instanceof MappaPOIOverlay) n++;
		}
		return n;
	}

	@Test
	public void showsOneMarkerPerLiftCentresOnTheFirstFixAndATappedMarkerOpensItsCard() {
		MappaPOI activity = Robolectric.buildActivity(MappaPOI.class).setup().get();
		MapView map = activity.m_mapView;
		// At start there are ten lift markers from the bundled points, satellite view is on and
		// the zoom is 15.
		assertEquals(10, markers(map));
		assertTrue(map.isSatellite());
		assertEquals(15, map.getZoomLevel());

		fix(45.025, 6.86);
		// Two seconds of looper time let the map read the new location and add the own-position
		// marker.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("own position added", 11, markers(map));
		// Centres are in microdegrees: 45.025 × 1,000,000 = 45025000, and 6.86 gives 6860000.
		assertEquals(45025000, map.getMapCenter().getLatitudeE6());
		assertEquals(6860000, map.getMapCenter().getLongitudeE6());

		// The tap lands 3 px above where the Sportinia chairlift's point projects, with the down
		// and up 50 ms apart.
		Point pt = map.getProjection().toPixels(new GeoPoint(45026800, 6859800), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y - 3, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y - 3, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The marker's dialog title is the lift name after a SEG: prefix, and the positive button
		// leads to the card once the looper has run.
		assertEquals("SEG: Sportinia chairlift", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchedaPOI.class.getName(), card.getComponent().getClassName());
		assertEquals("Sportinia chairlift", card.getStringExtra("impianto"));
		assertEquals("Detachable 6-seat chairlift.", card.getStringExtra("dati"));
		assertEquals("open", card.getStringExtra("status"));
		assertEquals("Sauze d'Oulx", card.getStringExtra("skiarea"));
		assertEquals("1", card.getStringExtra("tipo_impianto"));
		assertEquals("", card.getStringExtra("imgurl"));
	}

	@Test
	public void aFailedPoiLoadLeavesAnEmptyMap() {
		// Without the Configuration row the POI load fails and no markers are added.
		new DBClass(RuntimeEnvironment.getApplication()).FastExecuteUpdate("delete from Configuration");
		MappaPOI activity = Robolectric.buildActivity(MappaPOI.class).setup().get();
		assertEquals(0, markers(activity.m_mapView));
	}

	@Test
	public void buttonsCompassAndBackWhileDownloading() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added, and the first fix set, before the activity starts.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		fix(45.025, 6.86);
		MappaPOI activity = Robolectric.buildActivity(MappaPOI.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		MapView map = activity.m_mapView;

		// later fixes move the marker only; the sight button recentres
		fix(45.03, 6.87);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(11, markers(map));
		// The centre stays on the first fix, 45.025, while the marker moves; btnMirino centres on
		// the latest fix, 45.03 and 6.87.
		assertEquals(45025000, map.getMapCenter().getLatitudeE6());
		activity.findViewById(R.id.btnMirino).performClick();
		assertEquals(45030000, map.getMapCenter().getLatitudeE6());
		assertEquals(6870000, map.getMapCenter().getLongitudeE6());

		// btnChgView toggles satellite view off and back on.
		activity.findViewById(R.id.btnChgView).performClick();
		assertFalse(map.isSatellite());
		activity.findViewById(R.id.btnChgView).performClick();
		assertTrue(map.isSatellite());

		ImageView needle = (ImageView) activity.findViewById(R.id.imgBussolaLancetta);
		// The needle has no image until the first orientation event arrives.
		assertNull(needle.getDrawable());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[] { 30f, 0f, 0f }).build());
		assertNotNull(needle.getDrawable());

		// the SOS window seeded by the app is closed
		assertFalse(activity.findViewById(R.id.btnSos).isEnabled());

		// The settings, GPS tracks and credits buttons, paired by index with the screens they
		// open.
		int[] buttons = { R.id.btnConf, R.id.btnTracceGPS, R.id.btnCredits };
		Class<?>[] screens = { SchedaOpzioniPOI.class, ElencoTracce.class, SchedaCredits.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// With a download flagged, Back leaves the screen open; once the flag is cleared, Back
		// finishes it.
		Globals.setDownloadInProgress(true);
		activity.findViewById(R.id.btnBack).performClick();
		assertFalse(activity.isFinishing());
		Globals.setDownloadInProgress(false);
		activity.findViewById(R.id.btnBack).performClick();
		assertTrue(activity.isFinishing());
	}
}
