/*
 * Exercises the track map screen under Robolectric. setUp stores one three-point track and two
 * lift points in the fixture database, and open() starts the portrait activity with the string
 * extras it reads. Each test then inspects the MapView overlays, the balloon dialog that a tap
 * opens, the control buttons and the mailed snapshot. Every test pairs TracksFixture.prepare in
 * setUp with TracksFixture.restore in tearDown.
 */
package eu.fenrelix.vialattea.ar.tracce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.TracksFixture;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.utils.StorageUtils;
import eu.fenrelix.vialattea.ar.utils.map.MapTrackOverlay;
import eu.fenrelix.vialattea.ar.utils.map.MappaPOIOverlay;

import it.obvaria.gpslib.beans.LibPOIBean;
import it.obvaria.gpslib.mapv1.LibCustomOverlayItem;
import it.obvaria.gpslib.mapv1.LibDirectionPathOverlay;
import it.obvaria.gpslib.mapv1.LibMappaPOIOverlay;

import java.io.File;
import java.util.List;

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
public class VediTracciaSuMappaTest {

	// 10 March 2024 09:00, Italy's time
	private static final long START = 1710057600000L;
	/**
	 * Microdegree GeoPoints that match the first row (45.0, 7.0) and the last row (45.01, 7.002)
	 * of the inserted track. They are used both for the centre checks and as tap targets.
	 */
	private static final GeoPoint START_GP = new GeoPoint(45000000, 7000000);
	private static final GeoPoint END_GP = new GeoPoint(45010000, 7002000);

	private DBClass m_db;

	@Before
	public void setUp() {
		m_db = TracksFixture.prepare(RuntimeEnvironment.getApplication());
		// Runs paused AsyncTasks synchronously on the calling thread, so work the screen starts in
		// the background is done before setup() returns. Without this, the overlay counts below
		// would depend on when the looper runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Track 4 has three points two minutes apart, from START_GP to END_GP. The first point's
		// altitude of 2000 is what the start balloon shows. The 1.2 and 10 match the MILEAGE and
		// GAIN extras passed in open().
		TracksFixture.insertTrack(m_db, 4, "Morning run", "", START, START + 120000, 0, 1.2, 10, 20,
				new double[][] { { 45.0, 7.0, 2000, START, 0 }, { 45.005, 7.001, 1990, START + 60000, 0 },
						{ 45.01, 7.002, 1980, START + 120000, 0 } });
		// two lifts of one ski area (its own marker is not drawn on this map)
		m_db.OpenDb();
		// With i = 1 and 2 this inserts ids 101 and 102 at latitudes 45.003 and 45.004, all values
		// given as strings. The tests expect exactly two MappaPOIOverlay instances, one per row.
		for (int i = 1; i <= 2; i++) {
			m_db.getDatabase().execSQL("insert into Point (id_point, latitude, longitude, altitude, title, descr, id_lifttype, lifttype, "
					+ "skiarea, status, imgdetail, id_pointtype, percAltitude) values (?,?,?,?,?,'',30006,'Chair','Sestriere','open','',1,'50')",
					new Object[] { 100 + i, "" + (45.002 + i / 1000.0), "7.001", "2100", "Lift " + i });
		}
		m_db.CloseDb();
	}

	@After
	public void tearDown() {
		TracksFixture.restore();
	}

	/**
	 * Every extra is a String, the track id included. setup() drives the activity through create,
	 * start and resume, so the layout and the overlays exist once it returns.
	 */
	private VediTracciaSuMappa open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VediTracciaSuMappaPortrait.class)
				.putExtra("IdTrack", "4").putExtra("NameTrack", "Morning run")
				.putExtra("MILEAGE", "1.2 km").putExtra("GAIN", "+ 10 m").putExtra("DURATION", "00:02:00");
		return Robolectric.buildActivity(VediTracciaSuMappaPortrait.class, intent).setup().get();
	}

	/**
	 * Compares classes with ==, so subclasses are not counted. This keeps MappaPOIOverlay and
	 * LibMappaPOIOverlay in separate counts.
	 */
	private static int count(List<Overlay> overlays, Class<?> type) {
		int n = 0;
		for (Overlay o : overlays) {
			if (o.getClass() == type) n++;
		}
		return n;
	}

	/**
	 * Compares the E6 integers, so the centre must match to the microdegree.
	 */
	private static void assertCenter(GeoPoint expected, MapView map) {
		assertEquals(expected.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		assertEquals(expected.getLongitudeE6(), map.getMapCenter().getLongitudeE6());
	}

	/**
	 * The point is projected with the map's current projection, so the tap lands on the right
	 * pixel only after the map has been centred and zoomed.
	 */
	private static void tap(MapView map, GeoPoint gp) {
		// a little above the point, on the flag that stands on it
		Point p = map.getProjection().toPixels(gp, null);
		long now = SystemClock.uptimeMillis();
		// Both events share the down time `now`. The up event is stamped 50 ms later, and the pair
		// is seen as a single tap at the same pixel.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
	}

	@Test
	public void mapOpensWithThePathTheFlagsAndThePOIs() {
		VediTracciaSuMappa screen = open();
		MapView map = screen.myMapView;
		List<Overlay> overlays = map.getOverlays();

		// 9 overlays = 1 MapTrackOverlay + 4 path segments + 2 flag overlays + 2 lift overlays.
		assertEquals(9, overlays.size());
		// The track overlay has to be at index 0, so it is drawn before, and so beneath, every
		// other overlay.
		assertEquals(MapTrackOverlay.class, overlays.get(0).getClass());
		// a segment between each two points plus a point-long one at each end
		assertEquals(4, count(overlays, LibDirectionPathOverlay.class));
		assertEquals(2, count(overlays, LibMappaPOIOverlay.class));
		assertEquals(2, count(overlays, MappaPOIOverlay.class));
		assertEquals("10/03/2024 - Morning run", ((TextView) screen.findViewById(R.id.txtTraccia)).getText().toString());
		assertCenter(START_GP, map);
		assertEquals(15, map.getZoomLevel());
		assertTrue(map.isSatellite());

		// Tapping the start flag opens an AlertDialog. Its message holds the start time, then a
		// blank line, then the first point's position in degrees, minutes and seconds, then its
		// altitude.
		tap(map, START_GP);
		AlertDialog balloon = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Started at 09:00:00\n\nlatitude 45°0'0.0\"\nlongitude 7°0'0.0\"\naltitude 2000 m",
				shadowOf(balloon).getMessage().toString());
		// The negative button starts turn-by-turn navigation to the tapped point. Idling the main
		// looper lets posted work run before the started activity is read.
		balloon.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("google.navigation:ll=45.0,7.0&mode=c"), shadowOf(screen).getNextStartedActivity().getData());
	}

	@Test
	public void markerOfAnOverlayMadeWithoutAContextOpensItsBalloon() {
		VediTracciaSuMappa screen = open();
		LibMappaPOIOverlay overlay = new LibMappaPOIOverlay(screen.getResources().getDrawable(R.drawable.green_flag_128));
		LibCustomOverlayItem item = new LibCustomOverlayItem(START_GP, "", "");
		LibPOIBean poi = new LibPOIBean();
		poi.setDateTime("-");
		poi.setLatitude("lat");
		poi.setLongitude("lon");
		poi.setAltitude("alt");
		item.setPoiBean(poi);
		overlay.addOverlay(item);
		screen.myMapView.getOverlays().add(overlay);

		tap(screen.myMapView, START_GP);
		assertEquals("-\n\nlat\nlon\nalt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void buttonsToggleThePOIsTheMapTypeAndMoveAndZoom() {
		VediTracciaSuMappa screen = open();
		MapView map = screen.myMapView;

		// The first toggle removes both lift overlays (9 − 2 = 7), and the second click puts them
		// back.
		screen.findViewById(R.id.btnToggleBookmarks).performClick();
		assertEquals(0, count(map.getOverlays(), MappaPOIOverlay.class));
		assertEquals(7, map.getOverlays().size());
		screen.findViewById(R.id.btnToggleBookmarks).performClick();
		assertEquals(2, count(map.getOverlays(), MappaPOIOverlay.class));
		assertEquals(9, map.getOverlays().size());

		screen.findViewById(R.id.btnMapType).performClick();
		assertFalse(map.isSatellite());
		screen.findViewById(R.id.btnVediFine).performClick();
		assertCenter(END_GP, map);
		screen.findViewById(R.id.btnVediInizio).performClick();
		assertCenter(START_GP, map);
		// Zoom starts at 15, so one zoom-in and two zoom-outs end at 14.
		screen.findViewById(R.id.btnZoomIn).performClick();
		assertEquals(16, map.getZoomLevel());
		screen.findViewById(R.id.btnZoomOut).performClick();
		screen.findViewById(R.id.btnZoomOut).performClick();
		assertEquals(14, map.getZoomLevel());
	}

	@Test
	public void mapPictureIsSentByEmail() {
		VediTracciaSuMappa screen = open();
		// btnMore opens an options dialog, and its email button saves the map as a JPEG. The file
		// name joins the track id, the name with its space replaced by an underscore, and _sat;
		// the map is still in satellite view at this point.
		screen.findViewById(R.id.btnMore).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		options.findViewById(R.id.btnEmail).performClick();
		// Idling lets the picture save and the chooser start finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		File jpg = new File(StorageUtils.GPS_FOLDER + "4_Morning_run_sat.jpg");
		assertTrue(jpg.length() > 0);
		// The started activity is a chooser, and the ACTION_SEND intent sits inside it under
		// EXTRA_INTENT.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("image/jpeg", mail.getType());
		assertEquals(jpg.getAbsolutePath(), new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getAbsolutePath());
		assertEquals("10/03/2024 - Morning run", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// the buttons hidden for the picture are back
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.buttonLayout).getVisibility());
		// The picture is written to the real StorageUtils.GPS_FOLDER, not to a temporary folder,
		// so the test deletes it itself.
		jpg.delete();
	}
}
