/*
 * Opens the library's SQLite database through Android's SQLiteOpenHelper, which calls onCreate on
 * the first open and onUpgrade when the stored version is older than
 * LibDBStructure.DATABASE_VERSION. Creation builds the three tables and inserts one default
 * configuration row. An upgrade drops every table in ElencoTabelle and rebuilds them, so saved
 * track points and settings are lost.
 */
package it.obvaria.gpslib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import it.obvaria.gpslib.constants.LibConstants;

public class LibDBOpenHelper extends SQLiteOpenHelper {

	Context m_context;

	LibDBOpenHelper(Context context) {
		super(context, LibDBStructure.DATABASE_NAME, null,
				LibDBStructure.DATABASE_VERSION);

		m_context = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.w(LibConstants.TAG, "********************************");
		Log.w(LibConstants.TAG, "CREATO DATABASE: CREO LE TABELLE");
		Log.w(LibConstants.TAG, "********************************");

		CreateDBTask task = new CreateDBTask(db);
		// doInBackground is called directly rather than through execute, so the tables are created
		// synchronously on the calling thread while the helper is still opening the database.
		task.doInBackground(1);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Log.w(LibConstants.TAG, "***************************************************");
		Log.w(LibConstants.TAG, "CAMBIATA VERSIONE DATABASE: DROPPO LE TABELLE");
		Log.w(LibConstants.TAG, "***************************************************");
		
		for (int i = 0; i < LibDBStructure.ElencoTabelle.length; i++) {
			// IF EXISTS keeps the drop from failing on a table that was never created.
			db.execSQL("DROP TABLE IF EXISTS " + LibDBStructure.ElencoTabelle[i]);
		}

		onCreate(db);

	}

	/**
	 * Crea le tabelle e inserisce la configurazione di default
	 */
	private class CreateDBTask extends AsyncTask<Integer, Integer, Boolean> {
		SQLiteDatabase m_db;

		public CreateDBTask(SQLiteDatabase _db) {
			m_db = _db;

		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean ret = true;

			m_db.execSQL(LibDBStructure.tabTmpGpsTrk);
			m_db.execSQL(LibDBStructure.tabTmpGpsWpt);
			m_db.execSQL(LibDBStructure.tabGPSConfig);
			// Inserts the single default settings row. The tabs and spaces inside the string are
			// only whitespace between the SQL values.
			m_db.execSQL("insert into GPSConfig (sound_effects, auto_pause, auto_pause_level, detail_level, use_geoid , low_pass_filter_level, run_gps_on_startup) "
					+ "values("+ 
					"1"+		    		// sound_effects
					",\t\t\t    1"+		  	// auto_pause
					",\t\t\t2"+			// auto_pause_level
					",\t\t\t\t  5"+		// detail_level
					",\t\t\t1 " + 			// use_geoid
					", \t\t3" +  			// low_pass_filter_level
					", \t\t\t\t\t   1" + 	// run_gps_on_startup
					")");

			return ret;
		}

	}
}
