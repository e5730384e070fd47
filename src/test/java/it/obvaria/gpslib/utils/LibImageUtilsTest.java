/*
 * Writes a 40 by 20 bitmap to a temporary file and decodes it back through LibImageUtils under
 * Robolectric's native graphics. It then checks that the size is kept, that a rounded form is
 * produced and that an empty file gives null.
 */
package it.obvaria.gpslib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.graphics.Bitmap;

/** Decoding picture files: at their own size, rounded, and a file that is no picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibImageUtilsTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();
	@Rule
	public Timeout m_timeout = Timeout.seconds(30);

	@Test
	public void decodesAtOriginalSizeAndGivesNullForAFileThatIsNoPicture() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The .jpg name over PNG bytes means these checks pass only when decoding goes by the
		// file's content, not by its extension.
		File pic = m_tmp.newFile("map_midi.jpg");
		FileOutputStream out = new FileOutputStream(pic);
		// Width and height differ, so a decode that swapped them would fail the size checks.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		LibImageUtils u = new LibImageUtils();
		Bitmap b = u.FileToBitmap(ctx, pic.getPath(), LibImageUtils.ORIGINAL_SIZE, LibImageUtils.ORIGINAL_SIZE);
		assertEquals(40, b.getWidth());
		assertEquals(20, b.getHeight());
		assertNotNull(u.FileToNonScaledRoundedBitmap(ctx, pic.getPath()));
		// newFile creates an empty file, so this is a zero-byte input.
		assertNull(u.FileToNonScaledRoundedBitmap(ctx, m_tmp.newFile("notes.txt").getPath()));
	}
}
