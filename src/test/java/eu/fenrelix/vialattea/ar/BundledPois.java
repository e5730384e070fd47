/*
 * Parses the bundled POI stream with POIDownloader and writes its points, point types and version
 * through one open DBClass connection. The connection is closed before the startup flag is set.
 * MappaPOITest and OrientationListenerTest call it so their screens find data.
 */
package eu.fenrelix.vialattea.ar;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.POITypeBean;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.poi.POIDownloader;

import java.util.Enumeration;

/** Fills Point, PointTypeDescription and lastPOIupdate from assets/all_pois.xml, as MainAR's first load does. */
final class BundledPois {

	static void load(Context _ctx) {
		POIDownloader downloader = new POIDownloader();
		// A parse failure fails the calling test here, before anything is written.
		assertTrue(downloader.LoadVectors(CustomActivity.getInputStreamAssetsPOIs(_ctx)).isResultOK());
		DBClass db = new DBClass(_ctx);
		db.OpenDb();
		db.ExecuteMassivePOIInsert(downloader.getPOIs());
		Enumeration<POITypeBean> types = downloader.getPOITypes();
		while (types.hasMoreElements()) {
			POITypeBean type = types.nextElement();
			// sort_field takes each type's getOrdinamento value, which orders the types when they
			// are read back.
			db.getDatabase().execSQL("insert into PointTypeDescription (id_pointtype, description, sort_field) values (?, ?, ?)",
					new Object[] { type.getIdType(), type.getDescription(), type.getOrdinamento() });
		}
		db.getDatabase().execSQL("update Configuration set lastPOIupdate = ?", new Object[] { downloader.getPOIVersion() });
		db.CloseDb();
		db.FastExecuteUpdate("update configuration set updateStartUp = 1 ");
	}
}
