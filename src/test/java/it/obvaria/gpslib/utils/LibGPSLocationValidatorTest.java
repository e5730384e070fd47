/*
 * Calls the static CanSaveLocation with the last saved time fixed at LAST and min_time at 3000 ms.
 * It varies the current time, the distance and the fix accuracy to find where each rule starts to
 * refuse a fix.
 */
package it.obvaria.gpslib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.location.Location;

import it.obvaria.gpslib.beans.DOPBean;

/**
 * Which fixes the recorder keeps, called as ServiceGPSListener.onLocationChanged calls it: the fix, now, the time of
 * the last saved fix, the distance from it in metres, the DOP, min_time (3000 ms at the default detail level).
 */
@RunWith(RobolectricTestRunner.class)
public class LibGPSLocationValidatorTest {

	/**
	 * A non-zero last time counts as a saved fix. A last time of 0 means no fix has been saved
	 * yet.
	 */
	private static final long LAST = 100000L;
	private static final long MIN_TIME = 3000L;

	private static Location fix(float accuracy) {
		// Only the accuracy is set, because the distance is passed to the validator separately.
		Location loc = new Location("gps");
		loc.setAccuracy(accuracy);
		return loc;
	}

	@Test
	public void laterFixNeedsMinTimeAndASpeedFrom01To140KmH() {
		// An accuracy of 0.1 m is far below three times any distance used here, so only the time
		// and speed rules can refuse.
		Location loc = fix(0.1f);
		DOPBean dop = new DOPBean();
		// 20 m: too soon after 2999 ms, kept after 3000 ms (24 km/h)
		assertFalse(LibGPSLocationValidator.CanSaveLocation(loc, LAST + 2999, LAST, 20f, dop, MIN_TIME));
		// 20 m in 3 s is 6.67 m/s.
		assertTrue(LibGPSLocationValidator.CanSaveLocation(loc, LAST + 3000, LAST, 20f, dop, MIN_TIME));
		// 120 m in 3 s is 144 km/h; 5 cm in 3 s is 0.06 km/h
		assertFalse(LibGPSLocationValidator.CanSaveLocation(loc, LAST + 3000, LAST, 120f, dop, MIN_TIME));
		// 0.06 km/h is below the 0.1 km/h floor.
		assertFalse(LibGPSLocationValidator.CanSaveLocation(loc, LAST + 3000, LAST, 0.05f, dop, MIN_TIME));
	}

	@Test
	public void accuracyMustBeWithinThreeTimesTheDistanceAlsoOnTheFirstFix() {
		DOPBean dop = new DOPBean();
		// 60 m is exactly 3 × 20 m and passes, while 61 m fails, so the limit includes its bound.
		assertTrue(LibGPSLocationValidator.CanSaveLocation(fix(60f), LAST + 3000, LAST, 20f, dop, MIN_TIME));
		assertFalse(LibGPSLocationValidator.CanSaveLocation(fix(61f), LAST + 3000, LAST, 20f, dop, MIN_TIME));
		// no fix saved yet (time 0): neither the 1000 ms nor the 360 km/h of 100 m in 1 s refuse it, accuracy still does
		assertTrue(LibGPSLocationValidator.CanSaveLocation(fix(5f), 1000, 0, 100f, dop, MIN_TIME));
		// 301 m is just over 3 × 100 m.
		assertFalse(LibGPSLocationValidator.CanSaveLocation(fix(301f), 1000, 0, 100f, dop, MIN_TIME));
	}
}
