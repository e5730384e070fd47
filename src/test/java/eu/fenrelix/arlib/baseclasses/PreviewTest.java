/*
 * Wires a Preview to a DrawOnTop with a listener that records each reported label name in order.
 * It then feeds DrawOnTop three labels plus a distance list and sends down/up pairs at chosen
 * pixels. The assertions check which names were recorded and how many, first with the normal touch
 * areas and then with the doubled ones.
 */
package eu.fenrelix.arlib.baseclasses;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import eu.fenrelix.arlib.beans.BitBean;
import eu.fenrelix.arlib.interfaces.CustomTouchListener;

/**
 * A touch on the camera preview against the labels DrawOnTop holds, handed over as
 * MainAR.WriteSensorValues does: labels keyed by bit name with their top-left corner, and the
 * never-cleared distance list "i" -> "distance|id", farthest first.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	private DrawOnTop m_draw;
	private Preview m_preview;
	/**
	 * Names in the order the listener received them; the tests check both the count and the order.
	 */
	private final List<String> m_touched = new ArrayList<String>();

	@Before
	public void wireAsMainAR() {
		m_draw = new DrawOnTop(RuntimeEnvironment.getApplication());
		m_preview = new Preview(RuntimeEnvironment.getApplication());
		m_preview.setDrawOnTop(m_draw);
		m_preview.setOnCustomTouchListener(new CustomTouchListener() {
			public void onTouchItem(String _itemName) {
				m_touched.add(_itemName);
			}
		});
	}

	/**
	 * The bitmap's width and height give the label's size, and x and y are its top-left corner.
	 */
	private static BitBean label(String name, int x, int y, int w, int h) {
		BitBean bit = new BitBean();
		bit.setBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		bit.setBitName(name);
		bit.setPosX(x);
		bit.setPosY(y);
		return bit;
	}

	private void handLabels() {
		Hashtable<String, BitBean> labels = new Hashtable<String, BitBean>();
		// POI7 covers x 100–140 and y 100–120; POI3 covers 120–160 and 110–130, overlapping it;
		// SKIAREALimone covers 300–360 and 200–220.
		for (BitBean bit : new BitBean[] { label("POI7", 100, 100, 40, 20), label("POI3", 120, 110, 40, 20),
				label("SKIAREALimone", 300, 200, 60, 20) }) {
			labels.put(bit.getBitName(), bit);
		}
		Hashtable<String, String> sorted = new Hashtable<String, String>();
		// Each value is a distance and an id joined by '|'; the tests expect ids 7, 3 and Limone
		// to match the labels POI7, POI3 and SKIAREALimone.
		sorted.put("0", "2500.0|7");
		sorted.put("1", "1800.0|Limone");
		sorted.put("2", "300.0|3");
		// left over from a larger visible set: an id no longer on screen, and a repeated one
		sorted.put("3", "200.0|9");
		sorted.put("4", "150.0|7");
		m_draw.setSortedVisiblePOIList(sorted);
		m_draw.setLayoutBitmapHashtable(labels);
	}

	private void tap(float x, float y) {
		// Down at time 0 and up 10 ms later at the same point: a short tap.
		m_preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		m_preview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aTapReportsTheNearestLabelUnderIt() {
		tap(130, 115); // before the first fix DrawOnTop holds no labels
		assertEquals(0, m_touched.size());

		handLabels();
		// A down on its own reports nothing; the name comes only with the up.
		m_preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 130, 115, 0));
		assertEquals(0, m_touched.size());

		// Expecting POI3 here also shows that the stale 150 m entry for id 7 must not make POI7
		// the nearer label.
		tap(130, 115); // POI3 (300 m) lies over POI7 (2500 m)
		tap(105, 105);
		tap(330, 210);
		// This point is outside every label, so nothing is recorded and three names are expected
		// in all.
		tap(10, 10);
		assertEquals(3, m_touched.size());
		assertEquals("POI3", m_touched.get(0));
		assertEquals("POI7", m_touched.get(1));
		assertEquals("SKIAREALimone", m_touched.get(2));
	}

	@Test
	public void smallScreensDoubleTheTouchAreaAroundTheLabel() {
		handLabels();
		tap(85, 95); // outside POI7's 40x20 label at (100, 100)
		assertEquals(0, m_touched.size());

		m_preview.setDoublePOIBitSizeForSmallerScreens(true);
		// Doubled, POI7's area spans x 80–160 and y 90–130, which takes in (85, 95).
		tap(85, 95); // inside the 80x40 area around the same centre (120, 110)
		// x 75 is 5 px left of that area and also outside POI3's doubled 100–180, so this tap
		// records nothing and only two names are expected.
		tap(75, 95);
		// on POI7's own label, inside the doubled area of the nearer POI3 only
		tap(105, 105);
		assertEquals(2, m_touched.size());
		assertEquals("POI7", m_touched.get(0));
		assertEquals("POI7", m_touched.get(1));
	}
}
