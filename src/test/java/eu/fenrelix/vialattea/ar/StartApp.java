/*
 * Runs the app's start path from the manifest's launch intent and follows every activity each
 * screen starts until none is left. Each screen gets 5 s of looper time to start its successor. It
 * then prints the front screen and any showing dialog, with title, message and visible buttons.
 * Finally it draws the screen, with the dialog dimmed and centered over it, into a PNG file.
 */
package eu.fenrelix.vialattea.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the phone would: `mvn -q test -Dtest=StartApp` (not part of the default test run).
 * It opens the launcher activity of the manifest, lets the main looper run a few seconds, brings up
 * any screen the app starts meanwhile, prints the screen in front and its dialog, and writes
 * target/startapp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This is the intent the launcher would send, so the same activity opens as on a phone.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity front = launch(intent);
		Intent next;
		// Stops when nothing more was started or when an intent has no component, which this loop
		// cannot turn into a class to build.
		while ((next = shadowOf(front).getNextStartedActivity()) != null && next.getComponent() != null) {
			front = launch(next);
		}

		System.out.println("Screen in front: " + front.getClass().getSimpleName() + (front.isFinishing() ? " (finishing)" : ""));
		// The latest dialog may belong to an earlier screen; it is reported and drawn only while
		// it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				System.out.println("Dialog title: " + shadowOf(alert).getTitle());
				System.out.println("Dialog message: " + shadowOf(alert).getMessage());
				// Only visible buttons are printed; a dialog without a neutral button leaves it
				// null or hidden.
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
					Button b = alert.getButton(which);
					if (b != null && b.getVisibility() == View.VISIBLE) {
						System.out.println("Dialog button: " + b.getText());
					}
				}
			} else {
				System.out.println("Dialog: " + dialog);
			}
		} else {
			System.out.println("No dialog");
		}

		View screen = front.getWindow().getDecorView();
		// setup has laid the window out, so the decor view's size is the screen's size.
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// The background is painted first, so transparent parts of the window come out black
		// rather than clear.
		canvas.drawColor(Color.BLACK);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// A translucent black wash over the screen, with alpha 0x99, then the dialog is drawn
			// on top.
			canvas.drawColor(0x99000000);
			// Centers the dialog: for a 480 px screen and a 400 px dialog the offset is (480 −
			// 400) / 2 = 40.
			canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		File png = new File("target/startapp.png");
		// Creates target/ if it is missing, relative to the working directory.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen image: " + png.getAbsolutePath());
	}

	private Activity launch(Intent _intent) throws Exception {
		System.out.println("Starting " + _intent.getComponent().getShortClassName());
		// The class is loaded by the name in the intent, so any activity the app starts can be
		// built without listing it here.
		Class<? extends Activity> cls = Class.forName(_intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, _intent).setup().get();
		// Moves the looper clock 5 s forward, so delayed messages such as Startup's 1.5 s hand-off
		// to MainAR fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return activity;
	}
}
