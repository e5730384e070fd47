/*
 * Starts Startup several times within one test to follow the EULA gate. Shared preferences outlive
 * each activity instance, so an answer given in one start decides what the next start shows.
 * restoreStatics puts back the default exception handler and the Globals and SoftwareVersion
 * values that a started activity changes.
 */
package eu.fenrelix.vialattea.ar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;
import eu.fenrelix.vialattea.ar.Startup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The EULA gate as Startup runs it on the first start and the starts after. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

	/**
	 * Holds the default uncaught-exception handler taken before each test, so restoreStatics can
	 * put it back.
	 */
	private Thread.UncaughtExceptionHandler m_handler;

	@Before
	public void saveHandler() {
		m_handler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/** Startup and CustomActivity set these statics; they go back to their first values. */
	@After
	public void restoreStatics() {
		Thread.setDefaultUncaughtExceptionHandler(m_handler);
		Globals.setMaxMHZ(0);
		Globals.setScreenWidth(0);
		Globals.setScreenHeight(0);
		Globals.setPOILabelFontSize(15);
		Globals.setPOILabelBackgroundImageId(0);
		SoftwareVersion.setVersion("");
	}

	private Startup start() {
		return Robolectric.buildActivity(Startup.class).setup().get();
	}

	/**
	 * Fails the test unless the latest AlertDialog is showing and carries the EULA title.
	 * Otherwise it returns that dialog so the caller can press its buttons.
	 */
	private AlertDialog eulaDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.eula_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/**
	 * Reads the acceptance flag with false as the default, so nothing stored means not accepted.
	 */
	private boolean accepted() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Eula.PREFERENCES_EULA, Context.MODE_PRIVATE)
				.getBoolean(Eula.PREFERENCE_EULA_ACCEPTED, false);
	}

	@Test
	public void firstStartShowsEulaAndAcceptGoesOnToChangelogAndIsRemembered() {
		Startup first = start();
		AlertDialog eula = eulaDialog();
		assertTrue(shadowOf(eula).getMessage().toString().length() > 0);

		// Idling the looper lets the accept handler run and store the flag.
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(accepted());
		// After accepting, Startup stays open and a new dialog appears whose title is the app name
		// followed by " v ".
		assertFalse(first.isFinishing());
		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(eula, changelog);
		assertTrue(shadowOf(changelog).getTitle().toString().startsWith(first.getString(R.string.app_name) + " v "));

		// A later start skips the EULA and opens the changelog step straight away.
		Startup second = start();
		// The stored flag makes the second start skip the EULA, so the latest dialog is already a
		// new changelog dialog.
		AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(changelog, next);
		assertTrue(shadowOf(next).getTitle().toString().startsWith(second.getString(R.string.app_name) + " v "));
	}

	@Test
	public void refusingOrCancellingFinishesAndTheEulaComesBack() {
		Startup refused = start();
		// Refusing finishes Startup and leaves the flag unset.
		eulaDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused.isFinishing());
		assertFalse(accepted());

		Startup cancelled = start();
		// Cancelling the dialog, as the back key would, finishes Startup just as refusing does.
		eulaDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		assertFalse(accepted());

		// Nothing was stored, so the EULA appears again, and Startup does not finish while the
		// EULA waits for an answer.
		Startup again = start();
		eulaDialog();
		assertFalse(again.isFinishing());
	}
}
