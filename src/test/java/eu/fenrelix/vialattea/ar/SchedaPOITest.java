package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POI card: title, HTML text, the status panel of a lift, the ski-area button and the picture panel. */
@RunWith(RobolectricTestRunner.class)
public class SchedaPOITest {

	private static Activity open(String _status, String _type, boolean _fromSkiArea) {
		return open(_status, _type, _fromSkiArea, "");
	}

	private static Activity open(String _status, String _type, boolean _fromSkiArea, String _imgUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedaPOI.class)
				.putExtra("impianto", "Sises cabin lift").putExtra("dati", "Cabin lift<br>to <b>Sises</b>")
				.putExtra("status", _status).putExtra("imgurl", _imgUrl).putExtra("skiarea", "Sestriere")
				.putExtra("tipo_impianto", _type);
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
		assertEquals("Cabin lift\nto Sises", ((TextView) open.findViewById(R.id.txtDati)).getText().toString());
		assertTrue(shown(open, R.id.linearLayoutOpen));
		assertFalse(shown(open, R.id.linearLayoutClose));
		assertFalse(shown(open, R.id.linearLayoutUnknown));
		assertFalse("no picture", shown(open, R.id.linearImgDetail));
		open.findViewById(R.id.btnSkiArea).performClick();
		Intent area = shadowOf(open).getNextStartedActivity();
		assertEquals(SchedaSkiArea.class.getName(), area.getComponent().getClassName());
		assertEquals("Sestriere", area.getStringExtra("skiarea"));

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
		unknown.findViewById(R.id.btnSkiArea).performClick();
		assertNull("closes back to the ski area", shadowOf(unknown).getNextStartedActivity());
		assertTrue(unknown.isFinishing());

		Activity hut = open("open", "3", false);
		assertFalse(shown(hut, R.id.linearLayoutOpen));
		assertFalse(shown(hut, R.id.linearLayoutClose));
		assertTrue(shown(hut, R.id.linearLayoutUnknown));
		assertFalse(shown(hut, R.id.btnSkiArea));
	}

	@Test
	public void aServedPictureIsShownAndAFailingOneHidesItsPanel() throws Exception {
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/lift.png", new HttpHandler() {
			public void handle(HttpExchange _ex) throws IOException {
				_ex.sendResponseHeaders(200, png.length);
				_ex.getResponseBody().write(png);
				_ex.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Activity shown = open("open", "1", false, base + "/lift.png");
			assertTrue(shown(shown, R.id.linearImgDetail));
			assertNotNull(((ImageView) shown.findViewById(R.id.imgDetail)).getDrawable());
			assertFalse(shown(open("open", "1", false, base + "/missing.png"), R.id.linearImgDetail));
		} finally {
			server.stop(0);
		}
	}
}
