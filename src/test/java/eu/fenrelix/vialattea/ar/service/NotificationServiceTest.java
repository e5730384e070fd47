/*
 * Tests NotificationService against the local server. The service builds one ServiceUtils on its
 * first start, keeps a poll scheduled on the main looper every liveUpdateFrequency minutes, and
 * leaves nothing scheduled once it is destroyed or the frequency is 0. Polled news is stored in
 * Messages, announced by a notification unless that is disabled, listed in ElencoNotifiche and
 * marked issued once read. stop destroys any service still running, then stops the server and
 * resets ServerJobs; tests that destroy the service themselves null m_service first.
 */
package eu.fenrelix.vialattea.ar.service;

import static eu.fenrelix.vialattea.ar.ServerJobs.idleUntilTasksEnd;
import static eu.fenrelix.vialattea.ar.ServerJobs.update;
import static eu.fenrelix.vialattea.ar.ServerJobs.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import eu.fenrelix.vialattea.ar.ElencoNotifiche;
import eu.fenrelix.vialattea.ar.MainAR;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.ServerJobs;
import eu.fenrelix.vialattea.ar.broadcastreceiver.BootCompleteReceiver;
import eu.fenrelix.vialattea.ar.utils.ServiceUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** News: NotificationService keeps one polling ServiceUtils while it lives; news polled from the server stand-in, announced, listed and removed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private HttpServer m_server;
	private ServiceController<NotificationService> m_service;
	private final Application m_app = RuntimeEnvironment.getApplication();
	private final NotificationManager m_nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void startServer() throws Exception {
		m_server = ServerJobs.start(ServerJobs.DATA);
	}

	@After
	public void stop() {
		if (m_service != null)
			m_service.destroy();
		m_server.stop(0);
		ServerJobs.reset();
	}

	@Test
	public void buildsServiceUtilsOnceKeepsItAcrossStartsAndStopsPollingOnDestroy() {
		// create() runs onCreate, then startCommand delivers the first start.
		m_service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		NotificationService service = m_service.get();
		ServiceUtils utils = service.m_serviceUtils;
		assertNotNull(utils);
		// The seeded Configuration polls every 5 minutes, on the main looper.
		assertEquals(SystemClock.uptimeMillis() + 5 * 60000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

		m_service.startCommand(0, 2);
		assertSame(utils, service.m_serviceUtils);
		// Calling onStartCommand with a null intent still returns START_STICKY.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3));

		m_service.destroy();
		m_service = null;
		// Duration.ZERO means no task is queued, so destroying the service removed its poll.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void frequencySetToZeroStopsPolling() {
		m_service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		update(m_app, "update Configuration set liveUpdateFrequency = ?", 0);
		// Runs the next queued task, the scheduled poll; having read a frequency of 0, it
		// schedules nothing further.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** Starts the service as on boot and lets its first poll (after liveUpdateFrequency minutes) end. */
	private void bootAndPoll() throws Exception {
		// The receiver only asks for the service to start; Robolectric records the intent, and the
		// service is then built from that intent.
		new BootCompleteReceiver().onReceive(m_app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		m_service = Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);

		// Four minutes is short of the five-minute interval, so nothing has been polled yet; the
		// next minute triggers the poll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertEquals("0", value(m_app, "select count(*) from Messages"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		// Waits for the poll's background download to end before its results are read.
		assertTrue(idleUntilTasksEnd());
		// lastNotificationsUpdate takes the server's timestamp, so later polls ask only for newer
		// news.
		assertEquals("201301161300", value(m_app, "select lastNotificationsUpdate from Configuration"));
	}

	@Test
	public void newsArePolledAnnouncedListedAndRemoved() throws Exception {
		bootAndPoll();
		// All three messages arrive unread, with issued set to 0.
		assertEquals("3", value(m_app, "select count(*) from Messages where issued = 0"));
		assertEquals("16/01/2013 13:00:00", value(m_app, "select msg_date from Messages where id_message = ?", "3"));

		Notification n = shadowOf(m_nm).getNotification(3434);
		assertEquals("New messages", shadowOf(n).getContentTitle());
		// The content intent opens a stack of activities; the last intent is the one shown on top.
		Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
		Intent open = stack[stack.length - 1];
		assertEquals(ElencoNotifiche.class.getName(), open.getComponent().getClassName());

		ElencoNotifiche list = Robolectric.buildActivity(ElencoNotifiche.class, open).setup().get();
		ListView lv = list.findViewById(R.id.listaNotifiche);
		assertEquals(3, lv.getAdapter().getCount());
		// The first list item is message 3, as the issued check below shows.
		lv.performItemClick(null, 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wind\n\nStrong wind: the Sportinia chairlift is closed this afternoon.", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle lets the OK handler mark the message and refresh the list.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("1", value(m_app, "select issued from Messages where id_message = ?", "3"));
		// The list shows only unread messages, so it shrinks from 3 to 2.
		lv = list.findViewById(R.id.listaNotifiche);
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void mainARStartsTheService() {
		Robolectric.buildActivity(MainAR.class).setup();
		// Building MainAR is enough to start the service.
		assertEquals(NotificationService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void newsAreStoredButNotAnnouncedWhenDisabled() throws Exception {
		// With announcements off, the poll still stores the news but posts no notification.
		update(m_app, "update Configuration set liveNotificationsUpdateEnabled = ?", 0);
		bootAndPoll();
		assertEquals("3", value(m_app, "select count(*) from Messages"));
		assertNull(shadowOf(m_nm).getNotification(3434));
	}
}
