/*
 * Each test enables both providers on Robolectric's shadow LocationManager and builds GPSUtils
 * over a fresh SensorsBean. A callback records every bean it receives. Fixes are pushed through
 * the shadow, and the main looper is run so the callbacks arrive before the checks. Time is moved
 * forward with the looper's idle calls to age the last GPS fix. The location source is a static
 * shared by every test, so it is reset before and after each one, and the listener is stopped
 * afterwards.
 */
package eu.fenrelix.arlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.constants.LibARConstants;
import eu.fenrelix.arlib.interfaces.LocationChangedInterface;

/**
 * Location fixes, as MainAR wires GPSUtils (shared SensorsBean, callback, StartListener with the
 * activity), reaching the shared bean, the location source and the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSUtilsTest {

	private Context m_context;
	private ShadowLocationManager m_shadowLM;
	private SensorsBean m_sensors;
	private GPSUtils m_gps;
	/**
	 * Beans passed to the callback, in arrival order; its size shows how many fixes got through.
	 */
	private final List<BeanLocation> m_received = new ArrayList<BeanLocation>();

	@Before
	public void wireAsMainAR() {
		// This is static and shared across tests, so a value left by an earlier test would change
		// where these tests start from.
		LibARConstants.CURRENT_LOCATION_SOURCE = 0;
		m_context = RuntimeEnvironment.getApplication();
		m_shadowLM = shadowOf((LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE));
		// Both providers start enabled; the last test switches them off one at a time.
		m_shadowLM.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		m_shadowLM.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		m_sensors = new SensorsBean();
		m_gps = new GPSUtils(m_sensors);
		m_gps.setOnLocationChanged(new LocationChangedInterface() {
			public void onLocationChanged(BeanLocation _location) {
				m_received.add(_location);
			}
		});
	}

	@After
	public void resetSource() {
		// Stopping here keeps a listener started by one test from receiving another test's fixes.
		m_gps.StopListener(m_context);
		LibARConstants.CURRENT_LOCATION_SOURCE = 0;
	}

	private static Location fix(String provider, double lat, double lon) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAltitude(1900);
		// Wall time and elapsed-realtime are both set to now, so each fix counts as current when
		// it is delivered.
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return loc;
	}

	private void simulate(Location loc) {
		m_shadowLM.simulateLocation(loc);
		// Delivery goes through the main looper; idling it runs the pending callbacks before the
		// next line.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aGPSFixReachesTheSharedBeanAndTheCallback() {
		m_gps.StartListener(m_context);
		// No last known location was set, so the bean stays empty until the first fix.
		assertNull(m_sensors.getLocation());
		assertFalse(m_gps.isGPSLocalizationWorking());

		simulate(fix(LocationManager.GPS_PROVIDER, 44.95, 6.88));

		assertEquals(1, m_received.size());
		BeanLocation bean = m_sensors.getLocation();
		// The callback receives the same object stored in the shared bean, not a copy.
		assertSame(bean, m_received.get(0));
		assertEquals(44.95, bean.getLatitude(), 1e-9);
		assertEquals(6.88, bean.getLongitude(), 1e-9);
		assertEquals(1900, bean.getAltitude(), 1e-9);
		// The sine and cosine of the latitude, and the longitude in radians, come back precomputed
		// with the fix.
		assertEquals(Math.sin(Math.toRadians(44.95)), bean.getSinLatitudeInRadians(), 1e-12);
		assertEquals(Math.cos(Math.toRadians(44.95)), bean.getCosLatitudeInRadians(), 1e-12);
		assertEquals(Math.toRadians(6.88), bean.getLongitudeInRadians(), 1e-12);
		assertEquals(44.95, bean.getLocation().getLatitude(), 1e-9);
		assertEquals(LibARConstants.LOCATION_SOURCE_GPS, LibARConstants.CURRENT_LOCATION_SOURCE);
		assertTrue(m_gps.isGPSLocalizationWorking());
		assertTrue(m_gps.isLocalizationWorking(false));

		// no fix for more than 10 s: GPS is no longer working
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		assertFalse(m_gps.isGPSLocalizationWorking());

		m_gps.StopListener(m_context);
		simulate(fix(LocationManager.GPS_PROVIDER, 45.0, 7.0));
		// Still one entry: after StopListener, a fix no longer reaches the callback.
		assertEquals(1, m_received.size());
	}

	@Test
	public void aNetworkFixIsIgnoredWhileGPSFixesAreRecent() {
		m_gps.StartListener(m_context);
		simulate(fix(LocationManager.GPS_PROVIDER, 44.95, 6.88));
		// A network fix right after a GPS one is dropped: there is no callback, and the bean keeps
		// the GPS latitude.
		simulate(fix(LocationManager.NETWORK_PROVIDER, 45.5, 7.5));
		assertEquals(1, m_received.size());
		assertEquals(44.95, m_sensors.getLocation().getLatitude(), 1e-9);

		// After 30 s with no GPS fix, a network fix is accepted and the source becomes network.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		simulate(fix(LocationManager.NETWORK_PROVIDER, 45.6, 7.5));
		assertEquals(2, m_received.size());
		assertEquals(45.6, m_sensors.getLocation().getLatitude(), 1e-9);
		assertEquals(LibARConstants.LOCATION_SOURCE_NETWORK, LibARConstants.CURRENT_LOCATION_SOURCE);
	}

	@Test
	public void startSeedsTheLastKnownLocationWithoutCallingBack() {
		m_shadowLM.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 45.1, 6.9));
		// With no fix yet, starting reads the network provider's last known location straight into
		// the bean.
		m_gps.StartListener(m_context);
		assertEquals(45.1, m_sensors.getLocation().getLatitude(), 1e-9);
		assertEquals(LibARConstants.LOCATION_SOURCE_NETWORK, LibARConstants.CURRENT_LOCATION_SOURCE);
		// Seeding from the last known location does not call back.
		assertTrue(m_received.isEmpty());
	}

	@Test
	public void localizationEnabledAndWorkingFollowTheProvidersAndConnectivity() {
		m_gps.StartListener(m_context);
		m_shadowLM.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, the false argument counts GPS alone and fails, while true lets the enabled
		// network provider count.
		assertFalse(m_gps.isLocalizationEnabled(false));
		assertTrue(m_gps.isLocalizationEnabled(true));
		assertFalse(m_gps.isLocalizationWorking(false));
		assertTrue(m_gps.isLocalizationWorking(true));

		m_shadowLM.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off, even the check that includes the network fails.
		assertFalse(m_gps.isLocalizationEnabled(true));
		assertFalse(m_gps.isLocalizationWorking(true));
	}
}
