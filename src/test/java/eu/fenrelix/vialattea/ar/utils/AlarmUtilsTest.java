/*
 * Sets an alarm for NotificationService through AlarmUtils, then checks that CancelAlarm with the
 * same service class leaves no alarm scheduled in the shadow AlarmManager.
 */
package eu.fenrelix.vialattea.ar.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import eu.fenrelix.vialattea.ar.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {

	@Test
	public void cancelAlarmRemovesTheAlarmSetAlarmSet() {
		Context ctx = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		AlarmUtils alarms = new AlarmUtils(ctx);
		// After this call the shadow AlarmManager must hold a scheduled alarm.
		alarms.SetAlarm(NotificationService.class, 30000, 30000);
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());

		// Cancelling by class has to find the alarm SetAlarm created for that class, or an alarm
		// would still be pending.
		alarms.CancelAlarm(NotificationService.class);
		assertNull(shadowOf(am).peekNextScheduledAlarm());
	}
}
