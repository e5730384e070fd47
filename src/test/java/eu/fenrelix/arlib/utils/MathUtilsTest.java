/*
 * Runs MathUtils over a 480 x 320 display with the static camera view angle set to 60 degrees, so
 * POIs within 30 degrees either side of the heading land on screen. The angle is saved before each
 * test and restored after it. Locations are built with the same precomputed radian and trig fields
 * the point loader sets. POI beans get their bearing and correctors set directly, so the screen
 * maths is checked apart from the distance maths. Radar offsets are worked out the way the display
 * code does, from the angle each result carries.
 */
package eu.fenrelix.arlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.beans.DisplayPOIBean;
import eu.fenrelix.arlib.beans.DisplayRadarMarkerBean;
import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.constants.LibARConstants;

/**
 * Distances and bearings from the observer as MainAR.UpdateVisiblePOIList asks for them, and the
 * screen and radar positions MainAR.FillDisplayPOIHashTable / WriteSensorValues build from them.
 */
public class MathUtilsTest {

	/**
	 * Metres per degree of latitude on a sphere of 6 371 000 m, about 111 195 m.
	 */
	private static final double MT_PER_DEG = 6371000 * Math.PI / 180;

	private float m_savedViewAngle;
	private MathUtils m_math;

	@Before
	public void landscapeScreen() {
		m_savedViewAngle = LibARConstants.CAMERA_HORIZONTAL_VIEW_ANGLE;
		LibARConstants.CAMERA_HORIZONTAL_VIEW_ANGLE = 60f;
		DisplayInfosBean display = new DisplayInfosBean();
		display.setCurrentWidth(480);
		display.setCurrentHeight(320);
		// The expected coordinates below are worked out from this 480 x 320 size.
		m_math = new MathUtils(display);
	}

	@After
	public void restoreViewAngle() {
		LibARConstants.CAMERA_HORIZONTAL_VIEW_ANGLE = m_savedViewAngle;
	}

	/** Built the way POILoader builds a point. */
	private static BeanLocation at(double lat, double lon) {
		BeanLocation loc = new BeanLocation();
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// The derived fields are filled from the same lat and lon, so they always agree with them.
		loc.setLatitudeInRadians(Math.toRadians(lat));
		loc.setLongitudeInRadians(Math.toRadians(lon));
		loc.setSinLatitudeInRadians(Math.sin(loc.getLatitudeInRadians()));
		loc.setCosLatitudeInRadians(Math.cos(loc.getLatitudeInRadians()));
		return loc;
	}

	@Test
	public void distancesInMetresAndNoneBeforeTheFirstFix() {
		// 1000 m north is 1000 / 111 195 ≈ 0.008993 degrees of latitude.
		BeanLocation north1km = at(45 + 1000 / MT_PER_DEG, 7);
		// before any fix MainAR must find no POI inside the radius (its float cast is +Infinity)
		assertFalse((float)m_math.getDistanceMt(north1km) <= 50800);

		m_math.setObserverLocation(at(45, 7));
		assertEquals(1000, m_math.getDistanceMt(north1km), 0.5);
		// East-west degrees shrink by cos 45° ≈ 0.7071, so 2000 m east is about 0.02544 degrees of
		// longitude.
		assertEquals(2000, m_math.getDistanceMt(at(45, 7 + 2000 / (MT_PER_DEG * Math.cos(Math.toRadians(45))))), 1);
		assertEquals(0, m_math.getDistanceMt(at(45, 7)), 0.5);

		// Clearing the observer brings back the no-fix behaviour.
		m_math.setObserverLocation(null);
		assertFalse((float)m_math.getDistanceMt(north1km) <= 50800);
	}

	@Test
	public void bearingsClockwiseFromNorth() {
		m_math.setObserverLocation(at(45, 7));
		assertEquals(0, m_math.getBearingForPOILocation(at(45.01, 7)), 0.01);
		assertEquals(90, m_math.getBearingForPOILocation(at(45, 7.01)), 0.01);
		assertEquals(180, m_math.getBearingForPOILocation(at(44.99, 7)), 0.01);
		// West comes back as 270, not −90, so bearings run clockwise from 0 to 360.
		assertEquals(270, m_math.getBearingForPOILocation(at(45, 6.99)), 0.01);
	}

	/**
	 * Bearing and correctors are set directly, which bypasses the location maths.
	 */
	private static POIBean poi(double bearing, double altitudeCorrector, double distanceCorrector) {
		POIBean poi = new POIBean();
		poi.setBearingForPOILocation(bearing);
		poi.setAltitudeCorrector(altitudeCorrector);
		poi.setDistanceCorrector(distanceCorrector);
		return poi;
	}

	private static SensorsBean heading(float azimuth) {
		SensorsBean sensors = new SensorsBean();
		sensors.setAzimuth(azimuth);
		return sensors;
	}

	/** The marker's offset from the radar centre for a 100 px distance, as WriteSensorValues computes it. */
	private static int[] radarOffset(DisplayPOIBean dis) {
		DisplayRadarMarkerBean marker = new DisplayRadarMarkerBean();
		marker.setAngle(dis.getAngle());
		return new int[] { (int)Math.round(100 * Math.sin(marker.getRadarAngle())),
				(int)Math.round(100 * Math.cos(marker.getRadarAngle())) };
	}

	@Test
	public void POIsAheadAndAsideLandAcrossTheScreenAndTheRadar() {
		SensorsBean east = heading(90);
		// labels 40 x 80 px, drawn 60 px right of x and 80 px above y: the angle's 0..480 gives
		// x from -60 to 380, the correctors' 0..400 gives y from 80 to 320
		m_math.setPOIBitmapWidth(40);
		m_math.setPOIBitmapHeight(80);

		DisplayPOIBean ahead = m_math.getDisplayCoords4POI(poi(90, 80, 40), east);
		// Straight ahead the angle is 0, the middle of the 60 degree view, so pos is 240 and x is
		// 240·440/480 − 60 = 160; y is 80 + (160 − 80 + 40)·240/400 = 152.
		assertEquals(240 * 440 / 480 - 60, ahead.getXCoord());
		assertEquals(80 + (160 - 80 + 40) * 240 / 400, ahead.getYCoord());
		assertEquals(0, radarOffset(ahead)[0]);
		// (0, −100) is straight up from the radar centre; the asserted offsets fit a radar angle
		// of 180 degrees minus the POI's angle.
		assertEquals(-100, radarOffset(ahead)[1]);

		DisplayPOIBean right = m_math.getDisplayCoords4POI(poi(105, 0, 0), east);
		// Each call returns a new bean, so the earlier result keeps its x of 160.
		assertNotSame(ahead, right);
		assertEquals(160, ahead.getXCoord());
		assertEquals(15, right.getAngle(), 1e-9);
		// 15 degrees to the right puts pos at 360, so x is 360·440/480 − 60 = 270; with zero
		// correctors y is 80 + 160·240/400 = 176.
		assertEquals(360 * 440 / 480 - 60, right.getXCoord());
		assertEquals(80 + 160 * 240 / 400, right.getYCoord());
		// The radar angle is 165 degrees: 100·sin 165° ≈ 26 and 100·cos 165° ≈ −97.
		assertEquals(26, radarOffset(right)[0]);
		assertEquals(-97, radarOffset(right)[1]);

		DisplayPOIBean left = m_math.getDisplayCoords4POI(poi(75, 0, 0), east);
		// −15 degrees gives pos 120 and x = 110 − 60 = 50, the mirror of the right-hand POI, and
		// the radar x flips to −26.
		assertEquals(120 * 440 / 480 - 60, left.getXCoord());
		assertEquals(-26, radarOffset(left)[0]);

		// across north: heading 350, POI at 10 is 20 degrees to the right
		DisplayPOIBean acrossNorth = m_math.getDisplayCoords4POI(poi(10, 0, 0), heading(350));
		assertEquals(20, acrossNorth.getAngle(), 1e-4);
		// pos is 50/60·480 = 400, and 400·440/480 = 366.67 truncates to 366, so the division is
		// integer.
		assertEquals(366 - 60, acrossNorth.getXCoord());

		// the labels at the view's edges touch the screen's, and x = -1 is kept for POIs out of view
		assertEquals(-60, m_math.getDisplayCoords4POI(poi(60, 0, 0), east).getXCoord());
		assertEquals(380, m_math.getDisplayCoords4POI(poi(120, 0, 0), east).getXCoord());
		// −21.875 degrees gives pos 65; 65·440/480 truncates to 59, and 59 − 60 = −1 would read as
		// out of view, so −2 is expected instead.
		assertEquals(-2, m_math.getDisplayCoords4POI(poi(90 - 21.875, 0, 0), east).getXCoord());
		// the highest and farthest POI's label touches the top edge, the lowest and nearest one's the bottom
		assertEquals(80, m_math.getDisplayCoords4POI(poi(90, 160, 0), east).getYCoord());
		assertEquals(320, m_math.getDisplayCoords4POI(poi(90, -160, 80), east).getYCoord());
	}

	@Test
	public void POIsOutsideTheViewOrBehindAreOffScreenButKeepTheirRadarPlace() {
		SensorsBean east = heading(90);

		DisplayPOIBean wide = m_math.getDisplayCoords4POI(poi(131, 0, 0), east);
		// 131 is 41 degrees to the right, past the 30 degree half-view, so both coordinates are −1
		// but the angle is kept for the radar.
		assertEquals(-1, wide.getXCoord());
		assertEquals(-1, wide.getYCoord());
		assertEquals(41, wide.getAngle(), 1e-9);

		DisplayPOIBean sideways = m_math.getDisplayCoords4POI(poi(0, 0, 0), east);
		assertEquals(-1, sideways.getXCoord());
		// A POI due north while facing east is at −90, left of the heading, so angles run from
		// −180 to 180; its radar marker sits 100 px left of the centre.
		assertEquals(-90, sideways.getAngle(), 1e-9);
		assertEquals(-100, radarOffset(sideways)[0]);
		assertEquals(0, radarOffset(sideways)[1]);

		DisplayPOIBean behind = m_math.getDisplayCoords4POI(poi(270, 0, 0), east);
		assertEquals(-1, behind.getXCoord());
		assertEquals(-1, behind.getYCoord());
		// Behind may come back as 180 or −180; either way the marker lies straight below the
		// centre.
		assertEquals(180, Math.abs(behind.getAngle()), 1e-9);
		assertEquals(0, radarOffset(behind)[0]);
		assertEquals(100, radarOffset(behind)[1]);
	}
}
