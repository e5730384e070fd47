/*
 * Brings an existing database up to the current column layout by adding the columns that older
 * schemas lack. ControllaCreaColonne opens the connection and probes each column with a select
 * that fails when the column is missing. It adds any absent column with ALTER TABLE, fills the new
 * GPSConfig columns with a default, and then closes the connection.
 */
package it.obvaria.gpslib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.utils.MyLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class LibDBUtils {

	private LibDBClass db;

	public LibDBUtils(Context ctx) {
		db = new LibDBClass(ctx);

	}

	// ---------------------------------------------------------------
	// metodi usati per controllare le colonne delle tabelle
	// ---------------------------------------------------------------
	public void ControllaCreaColonne() {

		// apro la connessione al db
		db.OpenDb();

		// Controllare che il db contenga le colonne inerenti al GPS LOGGER
		if (!CheckColumnExists("TmpGpsTrk", "sent")) {
			// The column is added without a default, so existing rows hold NULL in it.
			db.ExecuteUpdate("ALTER TABLE TmpGpsTrk ADD COLUMN sent INTEGER");
		}

		if (!CheckColumnExists("GPSConfig", "low_pass_filter_level")) {
			// The default is written only when the ALTER succeeded, because ExecuteUpdate returns
			// false on an SQL error. Existing rows get 2 here, while a freshly created database
			// starts at 3.
			if (db.ExecuteUpdate("ALTER TABLE GPSConfig ADD COLUMN low_pass_filter_level INTEGER")) {
				db.ExecuteUpdate("update GPSConfig set low_pass_filter_level = 2");
			}
		}

		if (!CheckColumnExists("GPSConfig", "run_gps_on_startup")) {
			if (db.ExecuteUpdate("ALTER TABLE GPSConfig ADD COLUMN run_gps_on_startup INTEGER")) {
				db.ExecuteUpdate("update GPSConfig set run_gps_on_startup = 1");
			}
		}
		
		// chiudo la connessione al db
		db.CloseDb();
	}

	public void ControllaCreaTabelle () {

	}
	
	// -------------------------------------------------------------
	// Controlla l'esistenza della tabella e in caso negativo la crea
	// -------------------------------------------------------------
	@SuppressWarnings("unused")
	private boolean CheckAndCreateTable(String _nomeTabella,
			String _strutturaTabella) {

		boolean ret = false;

		// The table name is joined into the SQL text, so it must be a plain identifier. An empty
		// result means the table is absent.
		String query = "select name from sqlite_master where type='table' and name='"
				+ _nomeTabella + "'";

		ArrayList<Hashtable<String, String>> arr = db.ExecuteQuery(query);

		if (arr.size() == 0) {
			MyLog.d("creo tabella " + _nomeTabella);
			ret = db.ExecuteUpdate(_strutturaTabella);
		}

		return ret;
	}

	// ---------------------------------------------------------------------
	// metodo per controllare l'esistenza delle colonne
	// ---------------------------------------------------------------------
	private boolean CheckColumnExists(String _nomeTabella, String _nomeColonna) {

		boolean ret = true;

		try {
			// No rows are needed: SQLite rejects an unknown column or table when it compiles the
			// statement and throws SQLiteException, which marks the column as missing. getDatabase
			// must already be open, so OpenDb has to run first.
			Cursor cur = db.getDatabase().rawQuery("select " + _nomeColonna + " from " + _nomeTabella, null);
			if (cur != null) {
				cur.close();
			}

		} catch (SQLiteException e) {

			Log.e(LibConstants.TAG, "la tabella " + _nomeTabella
					+ " non contiene la colonna " + _nomeColonna);
			ret = false;

		}

		return ret;

	}

}
