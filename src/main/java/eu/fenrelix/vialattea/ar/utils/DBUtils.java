/*
 * Helpers around DBClass: schema checks, reading string values out of query results held as lists
 * of hashtables, building SQL literals, timestamps in the Rome time zone, and batch UPDATE
 * statements built from hashtables. getValue and its callers turn a missing row into
 * VALORE_NON_TROVATO and a missing key or stored "null" into an empty string.
 * ExecuteComplexUpdates opens the database if needed, runs one update per hashtable, and closes it
 * afterwards only if it opened it.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import eu.fenrelix.vialattea.ar.db.DBClass;

import it.cap.java.CapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

public class DBUtils {

	// variabili statiche e keynames utilizzate negli hashtable per gli oggetti da aggiornare
	public static final String HASHTABLE_KEY_NOMETABELLA = "*TABLENAME*";
	public static final String HASHTABLE_KEY_CAMPICHIAVE = "*CAMPICHIAVE*";
	public static final String VALORE_NON_TROVATO = "NOTFOUND!";
	
	public static final String VALORE_NULL = "null";
	
	// usiamo la timezone italiana
	private static final TimeZone TimeZ = TimeZone.getTimeZone("Europe/Rome");

	/**
	 * Probes by selecting the column and closing the cursor; any SQLiteException, including one
	 * for a missing table, counts as a missing column.
	 */
	public static boolean CheckColumnExists(DBClass _db, String _nomeTabella, String _nomeColonna)
	{
		boolean ret = true;
	
		try
		{
			_db.getDatabase().rawQuery("select " + _nomeColonna + " from " + 
					_nomeTabella, null).close();
		}
		catch(SQLiteException ex)
		{
			Log.d("VialatteaAR", "la tabella "+ _nomeTabella + " non contiene la colonna " + _nomeColonna);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when the table was absent and the create statement succeeded; an existing
	 * table gives false.
	 */
	public static boolean CheckAndCreateTable(DBClass _db, String _nomeTabella, 
			String _strutturaTabella)
	{
		boolean ret = false;
		
		// il metodo fa un controllo sulla esistenza della tabella e in caso negativo la crea
		ArrayList<Hashtable<String, String>> arr = _db.ExecuteQuery("select name from sqlite_master where type='table' and name='" + 
				_nomeTabella +"'");
		
		 if(arr.size() == 0)
		 {
			ret = _db.ExecuteUpdate(_strutturaTabella);
		 }
		 
		return ret;
	}
	
	public static String getValue(ArrayList<Hashtable<String, String>> _arr, int _idx, String _Key)
	{
		String fromHash;
		
		
		if(_arr.size()>_idx)
		{
			fromHash = getFromHash(_arr.get(_idx),_Key);
			
			if(fromHash.equals(VALORE_NULL))
				fromHash = "";
		}
		else
			fromHash = VALORE_NON_TROVATO;
		
		return fromHash;
	}
	
	public static String getNumericValue(ArrayList<Hashtable<String, String>> _arr, int _idx, String _Key, 
			boolean _wantZero)
	{
		// With _wantZero false, "0", an empty value or a missing row all give ""; with it true
		// they give "0". Other text, such as "00", passes unchanged.
		String val = getValue(_arr, _idx, _Key);
		
		if(val.equals(VALORE_NON_TROVATO))
			val="";
		
		if(val.equals("0")||val.equals(""))
		{
			if(_wantZero)
				val="0";
			else
				val="";
		}
		
		return val;
	}
	
	public static String getFirstValue(ArrayList<Hashtable<String, String>> _arr, String _Key)
	{
		return getValue(_arr, 0, _Key.toLowerCase());
	}

	
	public static String getNumericFirstValue(ArrayList<Hashtable<String, String>> _arr, 
			String _Key, boolean _wantZero)
	{
		return getNumericValue(_arr, 0, _Key.toLowerCase(), _wantZero);
	}
	
	public static Hashtable<String, String> getHash(ArrayList<Hashtable<String, String>> _arr, 
			int _idx)
	{
		Hashtable<String, String> ret = null;
		
		if(_arr.size()>_idx)
			ret = _arr.get(_idx);
				
		return ret;
	}
	
	public static String getFromHash(Hashtable<String, String> _hash, String _key)
	{
		String val="";
		// The key is lowercased before lookup, so callers may pass any case; a null hash gives an
		// empty string.
		if(_hash!=null&&_hash.containsKey(_key.toLowerCase()))
			val = _hash.get(_key.toLowerCase());
		
		return val;
	}
	
	public static String prepareValueForDB(String _stIn)
	{
		return CapUtils.cambiaApici(_stIn);
	}
	
	/**
	 * Example: null, blank or "NULL" give unquoted null; " 42 " gives 42 and "-3.5" gives -3.5
	 * unquoted; "abc" is quoted after prepareValueForDB.
	 */
	private static String toSqlLiteral(String _val)
	{
		if(_val == null)
			return VALORE_NULL;
		String v = _val.trim();
		if(v.equals("") || v.equalsIgnoreCase(VALORE_NULL))
			return VALORE_NULL;
		if(v.matches("-?\\d+(\\.\\d+)?"))
			return v;
		return "'"+prepareValueForDB(v)+"'";
	}
	
	
	/**
	 * Pads each part to two digits by hand, so month 3, day 5 at 9:07:03 gives -03-05 09:07:03
	 * after the year.
	 */
	public static String getDateForDb(){
		Calendar MyCal = Calendar.getInstance(TimeZ);
		String Year =  Integer.toString(MyCal.get(Calendar.YEAR));
	    String Month = Integer.toString(MyCal.get(Calendar.MONTH) + 1);
	    String Day = Integer.toString(MyCal.get(Calendar.DAY_OF_MONTH));
	    String Hour = Integer.toString(MyCal.get(Calendar.HOUR_OF_DAY));
	    String Minute = Integer.toString(MyCal.get(Calendar.MINUTE));
	    String Second = Integer.toString(MyCal.get(Calendar.SECOND));
	    
		if(Month.length() == 1)
			Month = "0"+Month;
		if(Day.length() == 1)
			Day = "0"+Day;
		if(Hour.length() == 1)
			Hour = "0"+Hour;
		if(Minute.length() == 1)
			Minute = "0"+Minute;
		if(Second.length() == 1)
			Second = "0"+Second;
		
		return Year+"-"+Month+"-"+Day+" "+Hour+":"+Minute+":"+Second;
	}
	
	public static boolean ExecuteComplexUpdates(DBClass _db, ArrayList<Hashtable<String, String>> _arr)
	{
		boolean ret = true;
		
		// Remembers whether this call opened the database, so it closes only a connection it
		// opened.
		boolean closeAtEnd = false;
		
		if(!_db.isDataBaseOpen())
		{
			_db.OpenDb();
			closeAtEnd = true;
		}
		
		for ( int i=0 ; i < _arr.size() ; i++ )
		{
			
			Hashtable<String, String> hash = _arr.get(i);
			
			// Wrapping names in commas makes indexOf match whole key names only, keeping the table
			// name and key list out of the SET clause.
			String voidHashKeys = ","+HASHTABLE_KEY_NOMETABELLA+","+
					HASHTABLE_KEY_CAMPICHIAVE+",";
			
			String query = "update "+ hash.get(HASHTABLE_KEY_NOMETABELLA) + " set ";
			
			
			for (Enumeration<String> en = hash.keys() ; en.hasMoreElements() ;)
			{
				String key = en.nextElement();

				if(voidHashKeys.indexOf(","+key+",")==-1)
				{
					query+=key+" = ";

					
					String val = hash.get(key).trim();
					
					
					// Keys starting with id_ and empty values go through toSqlLiteral, so numeric
					// ids stay unquoted and empty values become null; every other value is quoted.
					if(key.toLowerCase().startsWith("id_") ||
							val.equals("")
							)
						query+=toSqlLiteral(val)+", ";
					else
						query+="'"+prepareValueForDB(
								val)+"', ";
					
				}
			}
			
			// Drops the trailing ", " left by the last assignment.
			query = query.substring(0,query.length()-2); // because in ultimo c'e' sempre una ', '
			
			query+=" where ";
			
			// Each comma-separated key name is looked up in the same hash for the WHERE clause; a
			// name with no entry gives toSqlLiteral(null), that is null.
			String[] chiavi = hash.get(HASHTABLE_KEY_CAMPICHIAVE).split(",");
			
			for(int j=0;j<chiavi.length;j++)
			{
				query+=chiavi[j]+" = "+ toSqlLiteral(hash.get(chiavi[j])) +" and ";
			}
			
			if(query.endsWith(" and "))
				query = query.substring(0,query.length()-" and ".length());
			
			// A failed update sets the result to false, but the loop still runs the remaining
			// hashtables.
			if(!_db.ExecuteUpdate(query))
			{
				ret = false;
			}
			
		}
		
		if(_db.isDataBaseOpen() && closeAtEnd)
		{
			_db.CloseDb();
		}
		
		
		return ret;
	}
}
