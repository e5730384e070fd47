/*
 * Sets the JVM default zone to Europe/Rome for the whole class and restores the saved zone
 * afterwards. Inside it, the tests check the yyyyMMdd-HHmmss round trip, second arithmetic across
 * midnight, a private helper reached by reflection, and that results stay the same under another
 * default zone.
 */
package it.cap.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The yyyyMMdd-HHmmss conversions that news expiry and track times rest on (a phone set to Italy's zone). */
public class CapTimerTest {

	private static TimeZone s_zone;

	@BeforeClass
	public static void italianPhone() {
		s_zone = TimeZone.getDefault();
		// The expected strings assume this zone, and every test in the class runs under it unless
		// the test changes it itself.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(s_zone);
	}

	@Test
	public void dateStringsRoundTripAndCarryAcrossMidnight() {
		CapTimer tim = new CapTimer();
		Date d = CapTimer.CastToDate("20240305-070809");
		assertEquals("20240305-070809", tim.getDateTime(d));
		// A string holding only a date is read as midnight of that day.
		assertEquals("20240305-000000", tim.getDateTime(CapTimer.CastToDate("20240305")));
		assertEquals("05/03/2024 07:08:09", tim.ITALDate("20240305-070809"));
		// 23:59:50 plus 20 s rolls into the next day at 00:00:10, and −20 s goes back across
		// midnight.
		assertEquals("20240306-000010", tim.DateAddSeconds("20240305-235950", 20));
		assertEquals("20240305-235950", tim.DateAddSeconds("20240306-000010", -20));
	}

	@Test
	public void lastSundayOfTheMonthItself() throws Exception {
		// The helper is private, so it is called through reflection. The months are passed
		// 1-based, and 1 is the day-of-week value that Calendar uses for Sunday.
		Method last = CapTimer.class.getDeclaredMethod("getLastDayOfWeekAsDate", int.class, int.class, int.class);
		last.setAccessible(true);
		assertEquals(31, last.invoke(new CapTimer(), 3, 2024, 1));
		assertEquals(27, last.invoke(new CapTimer(), 10, 2024, 1));
		assertEquals(29, last.invoke(new CapTimer(), 12, 2024, 1));
	}

	@Test
	public void aJvmOutsideRomeReadsTheSameTimes() {
		// Switches to Tokyo in try/finally, and the finally block sets Rome again, not s_zone,
		// because the other tests still expect Rome.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			CapTimer tim = new CapTimer();
			assertEquals("20240306-000010", tim.DateAddSeconds("20240305-235950", 20));
			// With bounds one second apart, the result is the lower bound.
			assertEquals("100000", tim.getRandomTime("100000", "100001"));
			assertEquals("20240305-070809", tim.getDateTime(CapTimer.CastToDate("20240305-070809")));
		} finally {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		}
	}

	@Test
	public void unreadableDateGivesNull() {
		// A string with letters in it gives null instead of throwing.
		assertNull(CapTimer.CastToDate("2024ab05-070809"));
	}
}
