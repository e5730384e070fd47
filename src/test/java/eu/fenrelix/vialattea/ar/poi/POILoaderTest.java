/*
 * Inserts one chairlift Point in a ski area and loads it with POILoader. The result has two
 * entries, one keyed by the point id and one by the ski-area name, each with its 2x drawable; the
 * point's altitude corrector is 0.
 */
package eu.fenrelix.vialattea.ar.poi;

import static eu.fenrelix.vialattea.ar.ServerJobs.update;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.db.DBClass;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** POILoader: stored Point rows become display POIs. */
@RunWith(RobolectricTestRunner.class)
public class POILoaderTest {

	@Test
	public void loadsPointsWithoutADisplayBeanAs2x() {
		Context ctx = RuntimeEnvironment.getApplication();
		update(ctx, "insert into Point (id_point, latitude, longitude, altitude, title, descr, id_lifttype, lifttype, skiarea, status, imgdetail, id_pointtype, percaltitude) "
				+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?)", 101, "44.9575", "6.879", "2035", "Cit Roc chairlift", "", 30006, "SES", "Sestriere", "open", "", 1, "75");
		DBClass db = new DBClass(ctx);
		db.OpenDb();
		// The caller opens the connection and loadPOIs reads through it, so it is closed only
		// afterwards.
		Hashtable<String, POIBean> pois = new POILoader(null, db).loadPOIs("1");
		db.CloseDb();

		// One stored row yields two POIs: the point itself and its ski area.
		assertEquals(2, pois.size());
		assertEquals(R.drawable.seggiovia_v_2x, pois.get("101").getPOIdrawableId());
		assertEquals(R.drawable.skiarea_2x, pois.get("Sestriere").getPOIdrawableId());
		assertEquals(0, pois.get("101").getAltitudeCorrector(), 0);
	}
}
