/*
 * Opens the POI card with the extras a list or the map would pass, then checks what it shows. The
 * title and the HTML text are shown as plain text. The status panel for open, closed or unknown
 * depends on both the status and the point type. The ski-area button either opens the area card or
 * closes back to it. The picture is downloaded off the main thread from the local test web server,
 * and its panel is hidden when the download fails. The picture test swaps the JVM's default
 * ProxySelector and starts the server, and it puts both back in a finally block.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POI card: title, HTML text, the status panel of a lift, the ski-area button and the picture fetched from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SchedaPOITest {

	/**
	 * An empty image URL means no download, so the picture panel stays hidden.
	 */
	private static Activity open(String _status, String _type, boolean _fromSkiArea) {
		return open(_status, _type, _fromSkiArea, "");
	}

	/**
	 * Only the status, point type, origin and image URL change between cases; the title, HTML text
	 * and ski area are the same for every card.
	 */
	private static Activity open(String _status, String _type, boolean _fromSkiArea, String _imgUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedaPOI.class)
				.putExtra("impianto", "Sises cabin lift").putExtra("dati", "Cabin lift<br>to <b>Sises</b>")
				.putExtra("status", _status).putExtra("imgurl", _imgUrl).putExtra("skiarea", "Sestriere")
				.putExtra("tipo_impianto", _type);
		// The daskiarea extra is added only for a card opened from the ski-area list, and it
		// changes what the ski-area button does.
		if (_fromSkiArea) intent.putExtra("daskiarea", "1");
		return Robolectric.buildActivity(SchedaPOI.class, intent).setup().get();
	}

	private static boolean shown(Activity _a, int _id) {
		return _a.findViewById(_id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void openAndClosedLiftsShowTheirPanelAndTheSkiAreaButtonOpensTheArea() {
		Activity open = open("Open", "1", false);
		assertEquals("Sises cabin lift", ((TextView) open.findViewById(R.id.txtImpianto)).getText().toString());
		// The HTML is rendered before display: <br> becomes a newline and the <b> tags leave only
		// their text.
		assertEquals("Cabin lift\nto Sises", ((TextView) open.findViewById(R.id.txtDati)).getText().toString());
		assertTrue(shown(open, R.id.linearLayoutOpen));
		assertFalse(shown(open, R.id.linearLayoutClose));
		assertFalse(shown(open, R.id.linearLayoutUnknown));
		assertFalse("no picture", shown(open, R.id.linearImgDetail));
		open.findViewById(R.id.btnSkiArea).performClick();
		Intent area = shadowOf(open).getNextStartedActivity();
		assertEquals(SchedaSkiArea.class.getName(), area.getComponent().getClassName());
		assertEquals("Sestriere", area.getStringExtra("skiarea"));

		// The status is matched regardless of case: "Open" and "closed" both pick a panel.
		Activity closed = open("closed", "1", false);
		assertFalse(shown(closed, R.id.linearLayoutOpen));
		assertTrue(shown(closed, R.id.linearLayoutClose));
		assertFalse(shown(closed, R.id.linearLayoutUnknown));
	}

	@Test
	public void otherStatusesAndTypesAndTheReturnToTheSkiArea() {
		Activity unknown = open("unknown", "1", true);
		assertFalse(shown(unknown, R.id.linearLayoutOpen));
		assertFalse(shown(unknown, R.id.linearLayoutClose));
		assertTrue(shown(unknown, R.id.linearLayoutUnknown));
		// When the card came from the ski area, the button finishes the card instead of starting a
		// new area card.
		unknown.findViewById(R.id.btnSkiArea).performClick();
		assertNull("closes back to the ski area", shadowOf(unknown).getNextStartedActivity());
		assertTrue(unknown.isFinishing());

		// A point of type "3" always shows the unknown panel, even when its status is open, and it
		// has no ski-area button.
		Activity hut = open("open", "3", false);
		assertFalse(shown(hut, R.id.linearLayoutOpen));
		assertFalse(shown(hut, R.id.linearLayoutClose));
		assertTrue(shown(hut, R.id.linearLayoutUnknown));
		assertFalse(shown(hut, R.id.btnSkiArea));
	}

	@Test
	public void thePictureComesFromTheServerAndItsPanelHidesWhenTheServerIsDown() throws Exception {
		// Android refuses the network on the UI thread: note the thread that connects
		final List<Thread> connecting = new ArrayList<Thread>();
		// HttpURLConnection asks the default ProxySelector for every new connection, so this
		// selector records which thread opens it; NO_PROXY keeps the connection direct.
		ProxySelector given = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI _uri) {
				connecting.add(Thread.currentThread());
				return Collections.singletonList(Proxy.NO_PROXY);
			}
			public void connectFailed(URI _uri, SocketAddress _sa, IOException _ex) {}
		});
		// The server runs on port 8765, the port the image URL names, and it serves files from the
		// stubs data directory.
		HttpServer server = ServerJobs.start(ServerJobs.DATA);
		try {
			Activity card = open("open", "1", false, "http://localhost:8765/img/sises.png");
			// Exactly one connection is made for the picture, and not on the main looper's thread.
			assertEquals(1, connecting.size());
			assertNotSame(Looper.getMainLooper().getThread(), connecting.get(0));
			assertTrue(shown(card, R.id.linearImgDetail));
			Bitmap b = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgDetail)).getDrawable()).getBitmap();
			// 160 × 120 is the size of the image file the server returns, so the bitmap is decoded
			// at full size.
			assertEquals(160, b.getWidth());
			assertEquals(120, b.getHeight());
		} finally {
			ProxySelector.setDefault(given);
			server.stop(0);
			ServerJobs.reset();
		}
		// With the server stopped the same URL fails: the panel is hidden and no drawable is set.
		Activity down = open("open", "1", false, "http://localhost:8765/img/sises.png");
		assertFalse(shown(down, R.id.linearImgDetail));
		assertNull(((ImageView) down.findViewById(R.id.imgDetail)).getDrawable());
	}
}
