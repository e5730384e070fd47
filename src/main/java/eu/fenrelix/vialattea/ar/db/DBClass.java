package eu.fenrelix.vialattea.ar.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.flurry.Events;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Class DBClass, used for access to the SQLite database. The connection is
 * opened explicitly with OpenDb() or on demand by the Fast* methods and
 * EmptyTable(); transactions must be managed by the callers.
 * 
 */
public class DBClass {

	/**
	 * db stays null until OpenDb runs. beginTransaction, setTransactionSuccessful, endTransaction
	 * and ExecuteUpdate need it already open.
	 */
	private SQLiteDatabase db = null;
	// Context_activity int of Context allows to access application specific
	// resources
	private Context context = null;

	private DBOpenHelper m_openHelper;
	
	/**
	 * Costruttore di base, riceve il contesto dell'esecuzione.
	 * 
	 * @param _context
	 *            the context
	 */
	public DBClass(Context _context) {
		this.context = _context;
	}

	public Context getContext() {
		return this.context;
	}

	public SQLiteDatabase getDatabase() {
		return this.db;
	}

	public void beginTransaction() {
		this.db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		this.db.setTransactionSuccessful();
	}

	public void endTransaction() {
		this.db.endTransaction();
	}

	public boolean isDataBaseOpen() {
		if (this.db != null)
			return this.db.isOpen();
		else
			return false;
	}

	/*
	 * Svuota la tabella scelta
	 */
	public void EmptyTable(String _tabName) {
		boolean closeDb = false;

		// se il db non e' aperto lo apro e poi lo richiudo
		if (isDataBaseOpen() == false) {
			this.OpenDb();
			closeDb = true;
		}
		// A null where clause deletes every row of the table.
		this.db.delete(_tabName, null, null);
		// Closes only a connection this call opened, so one the caller holds stays open.
		if (closeDb)
			this.CloseDb();

	}

	/*
	 * Esegue la insert di ogni POI dell'enumerazione e torna quanti ne ha inseriti
	 */
	public int ExecuteMassivePOIInsert(Enumeration<POIBean> e)
			throws SQLException {
		// Needs an open db. count includes each POI as it is taken, and an SQLException stops the
		// loop. Earlier inserts are undone only if the caller's transaction is not marked
		// successful.
		int count = 0;
		String query = "";
		while (e.hasMoreElements()) {
			count++;
			POIBean poi = e.nextElement();
			query = poi.getQuery4Insert();
			// The insert text carries a "<perc>" placeholder that is filled with the altitude
			// percentage.
			query = query.replace("<perc>",
					String.valueOf(poi.getPercAltitude()));
			db.execSQL(query);
		}
		return count;
	}

	/*
	 * Esegue la query di aggiornamento, torna false in caso di errore
	 */
	public synchronized boolean ExecuteUpdate(String _query) {
		// Only SQLException is caught; it is logged and returned as false.
		boolean ret = true;
		try {
			db.execSQL(_query);
		} catch (SQLException ex) {

			Log.e(ProjectConstants.TAG,
					"DBClass - ExecuteUpdate : " + ex.getMessage());
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public synchronized boolean FastExecuteUpdate(String _query) {
		boolean ret = true;
		boolean foundOpened = false;

		// Same ownership rule as EmptyTable: close only what this call opened.
		if (isDataBaseOpen())
			foundOpened = true;
		else
			this.OpenDb();

		ret = this.ExecuteUpdate(_query);

		if (!foundOpened)
			this.CloseDb();

		return ret;
	}

	/*
	 * Nelle righe in cui la chiave ha il valore indicato, sostituisce il valore
	 * del campo da aggiornare
	 */
	public ArrayList<Hashtable<String, String>> UpdateArraySingleColumn(
			ArrayList<Hashtable<String, String>> _arrDati, String _nomeChiave,
			String _valoreChiave, String _nomeCampoAggiornare,
			String _nuovoValoreCampoAggiornare) {

		Hashtable<String, String> hash;

		for (int i = 0; i < _arrDati.size(); i++) {

			// ora ho la riga corrente
			hash = _arrDati.get(i);

			// _nomeChiave is used as given. The key value is compared against _valoreChiave in
			// lower case, and the field name is lowercased to match ExecuteQuery's lowercase
			// column names.
			if (hash.containsKey(_nomeChiave) && hash.get(_nomeChiave).equals(
					_valoreChiave.toLowerCase())
					&& hash.containsKey(_nomeCampoAggiornare.toLowerCase())) {
				// sotituisco l'elemento
				hash.remove(_nomeCampoAggiornare.toLowerCase());
				hash.put(_nomeCampoAggiornare.toLowerCase(),
						_nuovoValoreCampoAggiornare);
				// The same table goes back at the same index, so order, size and i stay unchanged.
				// The list passed in is modified and then returned.
				_arrDati.remove(i);
				_arrDati.add(i, hash);
			}

		}
		return _arrDati;
	}

	/*
	 * Apre il db se necessario, esegue la query con ExecuteQuery e chiude il db se lo ha aperto
	 */
	public synchronized ArrayList<Hashtable<String, String>> FastExecuteQuery(
			String _query) {
		ArrayList<Hashtable<String, String>> arr;
		boolean foundOpened = isDataBaseOpen();

		if (!foundOpened)
			this.OpenDb();

		arr = this.ExecuteQuery(_query);

		// Same ownership rule as FastExecuteUpdate: a connection the caller already had open stays
		// open.
		if (!foundOpened)
			this.CloseDb();

		return arr;
	}

	/*
	 * Data una query da effettuare, torna un arraylist di hashtable, una per
	 * riga, con i nomi di colonna in minuscolo
	 */
	public synchronized ArrayList<Hashtable<String, String>> ExecuteQuery(
			String _query) {

		Cursor cur;
		Hashtable<String, String> hash;
		String tmpColumnName;
		ArrayList<Hashtable<String, String>> arr = new ArrayList<Hashtable<String, String>>();

		try {
			// Any exception is logged and the rows gathered so far are returned, so a failure can
			// look like an empty result.
			cur = db.rawQuery(_query, null);
			if (cur.moveToFirst()) {
				do {

					hash = new Hashtable<String, String>();

					for (int i = 0; i < cur.getColumnCount(); i++) {
						// Column names are lowercased. Two columns that differ only in case keep
						// the later value.
						tmpColumnName = cur.getColumnName(i).toLowerCase();
						// NULL becomes an empty string. Other values are trimmed.
						String value = "";
						if (cur.getString(i) != null)
							value = cur.getString(i).trim();
						hash.put(tmpColumnName, value);

					}
					arr.add(hash);

				} while (cur.moveToNext()); // END BIG WHILE
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		} catch (Exception ex) {

			Log.e(ProjectConstants.TAG,
					"DBClass - ExecuteQuery : " + ex.getMessage());
			ex.printStackTrace();

		}

		return arr;
	}

	public void OpenDb() {
		
		//Inizializzo l'oggetto la prima volta che e' necessario
		if(m_openHelper==null)
			m_openHelper = new DBOpenHelper(this.getContext());
		
		if (this.db != null) {
			if (this.db.isOpen() == false)
				doOpen();
		} else
			doOpen();
	}
	
	/**
	 * Up to 5 attempts, 200 ms apart, so a locked database delays the caller by about one second.
	 */
	private int MAX_OPEN_TEMPTATIVES = 5;
	private int m_curTemptative = 1;
	
	private void doOpen(){
		//logica per evitare il problema del db locked
		while( (!databaseOpened()) && (m_curTemptative <= MAX_OPEN_TEMPTATIVES) ){
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("current_temptative", String.valueOf(m_curTemptative));
			FlurryAgent.onEvent(Events.FOUND_LOCKED_DATABASE,map);
			
			m_curTemptative++;
			try {
				// An interrupt is only printed; the retries carry on.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if( (m_curTemptative > 1) && (m_curTemptative <= MAX_OPEN_TEMPTATIVES) ){
			Map<String, String> map = new HashMap<String, String>();
			map.put("current_temptative", String.valueOf(m_curTemptative));
			FlurryAgent.onEvent(Events.BYPASSED_LOCKED_DATABASE,map);
		}
		
		//resetto la variabile ad ogni termine della procedura
		m_curTemptative = 1;
	}

	private boolean databaseOpened(){
		boolean ret = true;
		try {
			// On first open this runs DBOpenHelper.onCreate, or onUpgrade after a version change.
			this.db = m_openHelper.getWritableDatabase();
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Does nothing when db is null or already closed.
	 */
	public void CloseDb() {
		//mi assicuro di chiudere se ancora aperto
		if (this.db != null)
			if(this.db.isOpen())
				this.db.close();
	}

}// End classe
