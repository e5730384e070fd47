package eu.fenrelix.vialattea.ar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;
import android.os.SystemClock;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.utils.ServiceUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The notification service keeps one polling ServiceUtils on the main looper while it lives. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private long m_millis;

	@Before
	public void saveStatics() {
		m_millis = Globals.getMillisRefreshPOIs();
	}

	@After
	public void restoreStatics() {
		Globals.setMinutesRefreshPOIs((int) (m_millis / 60000));
	}

	@Test
	public void buildsServiceUtilsOnceKeepsItAcrossStartsAndStopsPollingOnDestroy() {
		ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		NotificationService service = controller.get();
		ServiceUtils utils = service.m_serviceUtils;
		assertNotNull(utils);
		// The seeded Configuration polls every 5 minutes, on the main looper.
		assertEquals(SystemClock.uptimeMillis() + 5 * 60000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

		controller.startCommand(0, 2);
		assertSame(utils, service.m_serviceUtils);
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3));

		controller.destroy();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
