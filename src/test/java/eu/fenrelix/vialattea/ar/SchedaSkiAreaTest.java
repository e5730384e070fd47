/*
 * Opens the ski-area card for an area name and checks that its list holds every bundled point
 * whose area matches. The list includes lifts, the hut and the restaurant. Each row shows the
 * status icon from POIUtils, and tapping a row starts SchedaPOI with the point's extras and
 * daskiarea "1". A name with an apostrophe still returns its points.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.utils.POIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ski-area card lists the points of its area from Point and opens the card of a tapped one. */
@RunWith(RobolectricTestRunner.class)
public class SchedaSkiAreaTest {

	@Before
	public void setUp() {
		// The list is read from the Point table, so the bundled data must be loaded before each
		// screen is built.
		BundledPois.load(RuntimeEnvironment.getApplication());
	}

	private static Activity open(String _skiArea) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedaSkiArea.class).putExtra("skiarea", _skiArea);
		return Robolectric.buildActivity(SchedaSkiArea.class, intent).setup().get();
	}

	@Test
	public void listsTheLiftsOfTheAreaAndATapOpensTheLiftCard() {
		Activity activity = open("Sestriere");
		ListView list = (ListView) activity.findViewById(R.id.listaImpianti);
		// every point of the area, lifts and the hut and restaurant there
		assertEquals(6, list.getAdapter().getCount());
		// Stays -1 if no row has that title, and then the click below finds no row.
		int sises = -1;
		for (int i = 0; i < 6; i++) {
			// getView builds a fresh row for position i, so each title and icon can be read
			// without scrolling the list.
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.txtImpianto)).getText().toString().equals("Sises cabin lift")) {
				sises = i;
				Drawable icon = ((ImageView) row.findViewById(R.id.imgImpianto)).getDrawable();
				// Sises is closed in the bundled data, so the row uses the closed icon for its id.
				assertEquals(POIUtils.getPOIDrawableId2x(30001, "closed"), shadowOf(icon).getCreatedFromResId());
			}
		}
		list.performItemClick(null, sises, 0);
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals(SchedaPOI.class.getName(), card.getComponent().getClassName());
		assertEquals("Sises cabin lift", card.getStringExtra("impianto"));
		assertEquals("closed", card.getStringExtra("status"));
		assertEquals("Cabin lift to the Sises slopes.", card.getStringExtra("dati"));
		assertEquals("Sestriere", card.getStringExtra("skiarea"));
		assertEquals("1", card.getStringExtra("tipo_impianto"));
		// daskiarea "1" makes the card's ski-area button close back to this list, as SchedaPOITest
		// checks.
		assertEquals("1", card.getStringExtra("daskiarea"));
	}

	@Test
	public void anAreaNameWithAQuoteStillFindsItsLifts() {
		// The apostrophe in the name must not break the area query; this area has 4 points.
		assertEquals(4, ((ListView) open("Sauze d'Oulx").findViewById(R.id.listaImpianti)).getAdapter().getCount());
	}
}
