/*
 * Opens each card activity that listens to the accelerometer and counts the SensorManager's
 * registered listeners through its lifecycle. check builds the card from the given intent,
 * retargeted to the card class. It expects one listener after setup and after restart, and none
 * after stop and after destroy, so a card stopped behind another screen no longer receives
 * readings.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/** The cards that follow the device's orientation listen to the accelerometer only while they are started. */
@RunWith(RobolectricTestRunner.class)
public class OrientationListenerTest {

	private final Context m_app = RuntimeEnvironment.getApplication();
	private final SensorManager m_sm = (SensorManager) m_app.getSystemService(Context.SENSOR_SERVICE);

	private void check(Class<? extends Activity> _card, Intent _intent) {
		ActivityController<? extends Activity> card = Robolectric.buildActivity(_card, _intent.setClass(m_app, _card)).setup();
		assertEquals(_card.getSimpleName(), 1, shadowOf(m_sm).getListeners().size());
		card.pause().stop(); // Home, or another screen on top
		assertEquals(_card.getSimpleName() + " stopped", 0, shadowOf(m_sm).getListeners().size());
		card.restart().resume();
		assertEquals(_card.getSimpleName() + " back", 1, shadowOf(m_sm).getListeners().size());
		// Each card ends with no listener, so the next check starts from zero.
		card.pause().stop().destroy();
		assertEquals(_card.getSimpleName() + " destroyed", 0, shadowOf(m_sm).getListeners().size());
	}

	@Test
	public void eachCardListensOnlyWhileStarted() {
		// The accelerometer and the bundled POIs are in place before any card opens; SchedaSkiArea
		// and SchedaPOI open on Sestriere entries.
		shadowOf(m_sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		BundledPois.load(m_app);
		check(SchedaCredits.class, new Intent());
		check(SchedaSkiArea.class, new Intent().putExtra("skiarea", "Sestriere"));
		check(SchedaPOI.class, new Intent().putExtra("impianto", "Sises cabin lift").putExtra("dati", "").putExtra("status", "open")
				.putExtra("imgurl", "").putExtra("skiarea", "Sestriere").putExtra("tipo_impianto", "1"));
		check(ElencoNotifiche.class, new Intent());
		check(DialogUscita.class, new Intent().putExtra("displaySize", 2));
		check(SchedaOpzioniPOI.class, new Intent());
	}
}
