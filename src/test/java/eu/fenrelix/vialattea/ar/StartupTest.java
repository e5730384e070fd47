/*
 * Launches Startup and steps the main-looper clock to check the start order. The EULA dialog comes
 * first. After it is accepted, the changelog for the current version appears, and MainAR starts
 * 1.5 s after the changelog is closed. A second launch in the same test finds both already seen
 * and goes straight to MainAR. A refused EULA finishes the splash without starting anything. The
 * default uncaught-exception handler and the statics that Startup sets are restored after each
 * test.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;

/** The start sequence: splash, EULA, changelog once per version, then MainAR after 1.5 s. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Startup may install its own default handler, so the previous one is kept here and put back
	 * in resetStatics.
	 */
	private Thread.UncaughtExceptionHandler m_handler;

	@Before
	public void keepHandler() {
		m_handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void resetStatics() {
		Thread.setDefaultUncaughtExceptionHandler(m_handler);
		// Resets the statics Startup sets, so that a later test sees a first start.
		Globals.setMaxMHZ(0);
		SoftwareVersion.setVersion("");
	}

	private Startup launch() {
		// The launcher intent is what a phone sends, so Startup runs its normal first-launch path.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Startup.class, launcher).setup().get();
	}

	/**
	 * Moves the looper clock forward and runs everything that falls due within that time.
	 */
	private static void idle(long _millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
	}

	@Test
	public void firstStartGoesThroughEulaAndChangelogAndALaterStartGoesStraightToMainAR() {
		Startup splash = launch();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.eula_title), shadowOf(eula).getTitle());
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling for zero time runs the messages already posted, so the changelog can appear.
		idle(0);

		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the app name followed by " v 1.0", the version read from the package.
		assertEquals(splash.getString(R.string.app_name) + " v 1.0", shadowOf(changelog).getTitle());
		changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// At 1400 ms nothing has started yet; the next 100 ms reach the 1500 ms delay and start
		// MainAR.
		idle(1400);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(100);
		assertEquals(MainAR.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// a later start: no dialog, MainAR after the splash
		ShadowAlertDialog.reset();
		// The accepted EULA and the seen version are kept from the first launch within this test,
		// so no dialog appears.
		Startup again = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idle(1500);
		assertEquals(MainAR.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void refusedEulaClosesTheAppWithoutMainAR() {
		Startup splash = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// 2000 ms is past the 1500 ms delay, so a pending start of MainAR would have happened by
		// now.
		idle(2000);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Refusing also dismisses the EULA dialog.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
