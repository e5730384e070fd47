package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The POI card with the picture it fetches from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SchedaPOITest {

	private HttpServer m_server;

	@Before
	public void startServer() throws Exception {
		m_server = ServerJobs.start(ServerJobs.DATA);
	}

	@After
	public void stopServer() {
		m_server.stop(0);
		ServerJobs.reset();
	}

	/** The extras MainAR and the map hand over for lift 102 of the stand-in's pois.xml. */
	private SchedaPOI open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SchedaPOI.class)
				.putExtra("impianto", "Sises cabin lift")
				.putExtra("dati", "Cabin lift to the Sises slopes.")
				.putExtra("status", "open")
				.putExtra("imgurl", "http://localhost:8765/img/sises.png")
				.putExtra("skiarea", "Sestriere")
				.putExtra("tipo_impianto", "1");
		return Robolectric.buildActivity(SchedaPOI.class, i).setup().get();
	}

	@Test
	public void cardShowsThePictureFromTheServer() {
		SchedaPOI card = open();
		assertEquals(View.VISIBLE, card.findViewById(R.id.linearImgDetail).getVisibility());
		Bitmap b = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgDetail)).getDrawable()).getBitmap();
		assertEquals(160, b.getWidth());
		assertEquals(120, b.getHeight());
	}

	@Test
	public void cardHidesThePicturePanelWhenTheServerIsDown() {
		m_server.stop(0);
		SchedaPOI card = open();
		assertEquals(View.GONE, card.findViewById(R.id.linearImgDetail).getVisibility());
		assertNull(((ImageView) card.findViewById(R.id.imgDetail)).getDrawable());
	}
}
