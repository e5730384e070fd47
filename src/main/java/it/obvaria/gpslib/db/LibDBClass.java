package it.obvaria.gpslib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.interfaces.FlurryInterface;
import it.obvaria.gpslib.utils.LibLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Wraps one SQLiteDatabase. Methods that open it themselves close it again, so a connection the
 * caller opened stays open.
 */
public class LibDBClass {

	private LibDBOpenHelper m_openHelper = null;
	private SQLiteDatabase db;
	private Context m_context;
	// the connection handed in by the caller, which this object never closes on collection
	private SQLiteDatabase m_callerDb = null;
	private FlurryInterface flurryInterface = null;

	private static final String FOUND_LOCKED_DATABASE = "FoundLockedDataBase";
	private static final String BYPASSED_LOCKED_DATABASE = "BypassedLockedDataBase";
	
	/**
	 * With 200 ms sleeps between attempts, one doOpen waits up to about 2 seconds.
	 */
	private int MAX_OPEN_TEMPTATIVES = 10;
	
	/**
	 * Reset to 1 at the end of every doOpen, so each open starts counting from scratch.
	 */
	private int m_curTemptative = 1;


	public LibDBClass(Context _context) {
		m_context = _context;
	}

	public LibDBClass(Context _context, SQLiteDatabase _db) {
		m_context = _context;
		db = _db;
		m_callerDb = _db;
	}
	
	public void setFlurryInterface (FlurryInterface _flu) {
		
		flurryInterface = _flu;
	}
	

	// apre una transazione
	public void beginTransaction() {
		// db is null until OpenDb runs or the two-argument constructor supplies it.
		db.beginTransaction();
	}

	// conferma una transazione
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	// chiude una transazione
	public void endTransaction() {
		db.endTransaction();
	}

	public SQLiteDatabase getDatabase() {
		return db;
	}

	public boolean isDataBaseOpen() {
		return (db != null && db.isOpen());
	}

	// svuota la tabella passata
	public void EmptyTable(String _tabName) {

		boolean closeDb = false;
		if (!isDataBaseOpen()) {
			OpenDb();
			closeDb = true;
		}

		// closeDb records that this call opened the connection, so only that connection is closed.
		db.delete(_tabName, null, null);

		if (closeDb) {
			CloseDb();
		}
	}

	// metodi che eseguno query
	// ritornano un valire di tipo boolean
	public synchronized boolean ExecuteUpdate(String _query) {

		// A connection that could not be opened is reported as false.
		if (!isDataBaseOpen())
			return false;
		boolean ret = true;
		try {
			// Only SQLException is turned into false; other runtime exceptions propagate.
			db.execSQL(_query);
		} catch (SQLException ex) {
			Log.e(LibConstants.TAG, ex.getMessage());
			ex.printStackTrace();
			ret = false;
		}

		return ret;
	}

	// metodo che esegue la query di update aprendo e chiudendo la
	// connessione se non era gia aperta
	public synchronized boolean FastExecuteUpdate(String _query) {

		boolean foundOpened = false;

		if (db != null && db.isOpen())
			foundOpened = true;
		else
			OpenDb();

		boolean ret = ExecuteUpdate(_query);

		if (!foundOpened)
			CloseDb();

		return ret;
	}

	// metodo che esegue la query di select aprendo e chiudendo la
	// connessione se non era gia aperta
	public synchronized ArrayList<Hashtable<String, String>> FastExecuteQuery(
			String _query) {

		boolean foundOpened = false;

		if (db != null && db.isOpen())
			foundOpened = true;
		else
			OpenDb();

		ArrayList<Hashtable<String, String>> arr = ExecuteQuery(_query);

		if (!foundOpened)
			CloseDb();

		return arr;
	}

	// metodi che eseguno query
	// ritornano un valueo arraylist
	public synchronized ArrayList<Hashtable<String, String>> ExecuteQuery(
			String _query) {

		// Each row becomes a map from column name to trimmed text, and SQL NULL becomes "". On an
		// error the rows read so far are returned instead of an exception.
		ArrayList<Hashtable<String, String>> arr = new ArrayList<Hashtable<String, String>>();
		Cursor cur = null;

		boolean closeDb = false;
		if (db == null || !db.isOpen()) {
			
			LibLog.d("--- REOPENING DB TO PREVENT SQLITE QUERY ERROR !");
			
			OpenDb();
			closeDb = true;
		}

		
		try {

			cur = db.rawQuery(_query, null);
			if (cur != null && cur.moveToFirst()) {
				
				do {
					Hashtable<String, String> hash = new Hashtable<String, String>();

					for (int i = 0; i < cur.getColumnCount(); i++) {
						String colName = cur.getColumnName(i);
						String value = "";
						if (cur.getString(i) != null) {
							value = cur.getString(i).trim();
						}

						hash.put(colName, value);

					}
					arr.add(hash);
				} while (cur.moveToNext());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The cursor is closed even when reading rows fails.
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}

		if (closeDb) {
			CloseDb();
		}

		return arr;
	}

	// apre la connessione al db
	public void OpenDb() {

		if (m_openHelper == null) {
			m_openHelper = new LibDBOpenHelper(m_context);
		}

		if (db != null) {
			if (!db.isOpen()) {
				doOpen();
			}
		} else {
			doOpen();
		}

	}
	
	private void doOpen() {

		// getWritableDatabase can fail while the file is locked. Each failure is reported as an
		// event, followed by a 200 ms wait. databaseOpened() runs before the bound check, so up to
		// 11 opens are tried. If all of them fail, db keeps its previous value and no error is
		// raised.
		while (!databaseOpened()
				&& (m_curTemptative <= MAX_OPEN_TEMPTATIVES)) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("current_temptative", m_curTemptative + "");

			if (flurryInterface != null)
				flurryInterface.onEvent(FOUND_LOCKED_DATABASE, map);

			m_curTemptative++;
			
			// attendo prima di riprovare
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

		} // while

		// Reported only when an attempt failed and a later one succeeded within the limit. A
		// success on the attempt made after the tenth failure is not reported.
		if (m_curTemptative > 1
				&& m_curTemptative <= MAX_OPEN_TEMPTATIVES) {

			Map<String, String> map = new HashMap<String, String>();
			map.put("current_temptative", m_curTemptative + "");
			if (flurryInterface != null)
				flurryInterface.onEvent(BYPASSED_LOCKED_DATABASE, map);
		}

		m_curTemptative = 1;
	}
	
	private boolean databaseOpened() {
		boolean ret = true;
		try {
			db = m_openHelper.getWritableDatabase();
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

	// chiude la connessione al db
	public void CloseDb() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Closes a connection this object opened and left open when the object is collected; the
	 * caller's connection stays open.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (isDataBaseOpen() && db != m_callerDb) {
			CloseDb();
		}
		super.finalize();
	}
}
