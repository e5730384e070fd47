/*
 * Tests sharing a picture of a track map. setUp prepares the track tables, inserts track 4 with
 * two points, makes AsyncTasks run inline and records which post folders already exist in PHOTOS.
 * The test opens the map screen, triggers Share from the More dialog, starts the share dialog with
 * the resulting intent, edits the caption, posts, and checks that the new post folder holds the
 * same picture bytes and the caption. tearDown deletes only the folders created during the test
 * and the picture, then restores the fixture's static state.
 */
package eu.fenrelix.vialattea.ar.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.TracksFixture;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.tracce.VediTracciaSuMappaPortrait;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DialogFacebookShareMapTest {

	// 10 March 2024 09:00, Italy's time
	private static final long START = 1710057600000L;
	/** Where the Facebook stand-in keeps the photos it is sent. */
	private static final File PHOTOS = new File(System.getProperty("java.io.tmpdir"), "facebook-standin/me/photos");

	/**
	 * Post folder names present before the test; used both to find the new post and to delete only
	 * folders added by the test.
	 */
	private Set<String> m_before;
	/**
	 * Picture file named in the share intent; tearDown deletes it when it was set.
	 */
	private File m_picture;

	@Before
	public void setUp() {
		DBClass db = TracksFixture.prepare(RuntimeEnvironment.getApplication());
		// AsyncTasks run on the calling thread as soon as they are executed, so their results
		// exist before the next line.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Two points two minutes apart; the header gets 1.2 km, 10 m up and 20 m down, with no
		// pause.
		TracksFixture.insertTrack(db, 4, "Morning run", "", START, START + 120000, 0, 1.2, 10, 20,
				new double[][] { { 45.0, 7.0, 2000, START, 0 }, { 45.01, 7.002, 1980, START + 120000, 0 } });
		String[] names = PHOTOS.list();
		// list returns null when the folder does not exist yet, which is treated as no earlier
		// posts.
		m_before = new HashSet<String>(names == null ? Arrays.<String>asList() : Arrays.asList(names));
	}

	@After
	public void tearDown() {
		String[] names = PHOTOS.list();
		for (String name : names == null ? new String[0] : names) {
			if (!m_before.contains(name)) {
				File post = new File(PHOTOS, name);
				// Files first, then the folder, because File.delete fails on a folder that is not
				// empty.
				for (File f : post.listFiles()) f.delete();
				post.delete();
			}
		}
		if (m_picture != null) m_picture.delete();
		TracksFixture.restore();
	}

	/** The map screen takes its picture and opens the share dialog with it. */
	private Intent shareFromMap() {
		// The extras are strings; "4" matches the id given to insertTrack.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VediTracciaSuMappaPortrait.class)
				.putExtra("IdTrack", "4").putExtra("NameTrack", "Morning run");
		VediTracciaSuMappaPortrait map = Robolectric.buildActivity(VediTracciaSuMappaPortrait.class, intent).setup().get();
		map.findViewById(R.id.btnMore).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnShare).performClick();
		// The idle lets the picture be saved and the share activity be started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(map).getNextStartedActivity();
	}

	@Test
	public void editedCaptionIsPostedWithThePicture() throws Exception {
		Intent share = shareFromMap();
		assertEquals(DialogFacebookShareMapPortrait.class.getName(), share.getComponent().getClassName());
		m_picture = new File(share.getStringExtra("filePath"));
		// The description is passed as the failure message, so a failing run shows the actual
		// text.
		assertTrue(share.getStringExtra("trackDesc"), share.getStringExtra("trackDesc").startsWith("Track details\n"));

		DialogFacebookShareMap dialog = Robolectric.buildActivity(DialogFacebookShareMapPortrait.class, share).setup().get();
		dialog.findViewById(R.id.btnText).performClick();
		// Back drops an edit and the photo tab can be chosen again
		dialog.findViewById(R.id.labelCaption).performClick();
		// Back while the caption is being edited drops the edit, shows the label again and
		// re-enables the photo tab.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.labelCaption).getVisibility());
		assertTrue(dialog.findViewById(R.id.btnPhoto).isEnabled());
		dialog.findViewById(R.id.labelCaption).performClick();
		((EditText) dialog.findViewById(R.id.txtCaption)).setText("Sestriere at dawn");
		// the first press keeps the edited caption, the second posts it
		dialog.findViewById(R.id.btnCondividi).performClick();
		dialog.findViewById(R.id.btnCondividi).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String[] names = PHOTOS.list();
		File post = null;
		// The new post is the one name not in m_before; if several are new, the last one listed
		// wins.
		for (String name : names) {
			if (!m_before.contains(name)) post = new File(PHOTOS, name);
		}
		// The posted picture must be byte-for-byte the file the map screen saved.
		assertArrayEquals(Files.readAllBytes(m_picture.toPath()), Files.readAllBytes(new File(post, "picture.jpg").toPath()));
		assertEquals("Sestriere at dawn", new String(Files.readAllBytes(new File(post, "caption.txt").toPath()), StandardCharsets.UTF_8));

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getString(R.string.message_toast_foto_pubblicata), shadowOf(done).getMessage().toString());
		// Confirming the success dialog closes the share screen.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isFinishing());
	}
}
