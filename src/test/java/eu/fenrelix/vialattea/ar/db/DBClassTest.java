/*
 * Checks that FastExecuteQuery reuses the caller's open connection inside a transaction and leaves
 * it open, so the update and commit that follow still work. After CloseDb, the same helper opens
 * its own connection, reads the committed value and closes that connection again.
 */
package eu.fenrelix.vialattea.ar.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.fenrelix.vialattea.ar.utils.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DBClass: the Fast* helpers close only the connection they opened. */
@RunWith(RobolectricTestRunner.class)
public class DBClassTest {

	private static String frequency(DBClass _db) {
		return DBUtils.getFirstValue(_db.FastExecuteQuery("select liveUpdateFrequency from Configuration"), "liveUpdateFrequency");
	}

	@Test
	public void fastQueryKeepsTheCallersConnectionAndTransaction() {
		DBClass db = new DBClass(RuntimeEnvironment.getApplication());
		db.OpenDb();
		db.beginTransaction();
		// The seeded frequency, read through the caller's open connection.
		assertEquals("5", frequency(db));
		assertTrue(db.isDataBaseOpen());
		assertTrue(db.ExecuteUpdate("update Configuration set liveUpdateFrequency = 10"));
		db.setTransactionSuccessful();
		db.endTransaction();
		db.CloseDb();

		// With no caller connection, the helper opens one, sees the committed 10 and closes it
		// again.
		assertEquals("10", frequency(db));
		assertFalse(db.isDataBaseOpen());
	}
}
