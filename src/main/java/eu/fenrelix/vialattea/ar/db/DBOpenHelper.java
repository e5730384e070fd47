package eu.fenrelix.vialattea.ar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;

//If the database file already exists, then onCreate() is not called,so if you make changes to the database schema, you must uninstall 
//the application and reinstall it in order for the changes to take effect.
public class DBOpenHelper extends SQLiteOpenHelper
{
    private Context m_context;

    public DBOpenHelper(Context context)
    {
        // The name and version come from DBStructure. Raising DATABASE_VERSION makes
        // SQLiteOpenHelper call onUpgrade on the existing file.
        super(context, DBStructure.DATABASE_NAME, null, DBStructure.DATABASE_VERSION);
        m_context = context;
    }

  /**
   * Runs only when no database file exists, and again from onUpgrade. It creates the tables, then
   * seeds exactly one Configuration row.
   */
  public void onCreate(SQLiteDatabase db)
    {
	  	//qui creo le tabelle del database
        db.execSQL(DBStructure.Point);
        db.execSQL(DBStructure.Config);
        db.execSQL(DBStructure.PointTypeDescription);
        db.execSQL(DBStructure.Messages);
        db.execSQL(DBStructure.tabRichiesteSoccorso);

        //carico i dati iniziali per poter lavorare
        Log.d(ProjectConstants.TAG, "carico Configuration");

        String wantedPOIUrl = m_context.getString(R.string.url_download_poi_inverno);
        String wantedNotificationsUrl = m_context.getString(R.string.url_download_notifiche);

    	// numberSOS is not listed, so it starts NULL. Values match the column list by position,
    	// for example liveNotificationsUpdateEnabled 1, liveUpdateFrequency 5 and radChecked
    	// 'WTP'.
    	db.execSQL("insert into Configuration (lastPOIupdate, lastNotificationsUpdate, urlWS,urlWSNotifications,updateStartUp,liveUpdateEnabled,liveNotificationsUpdateEnabled,liveUpdateFrequency,fullPOIUpdateOnNextStartup,fullPOIUpdateOnEachStartup, liveMsgUpdateFrequency, radChecked, skipassPOS,skipassSERIE,skipassWTP,skipassWTPCRC,skipassWTPACCNUM,startDateSOS,endDateSOS ) values ('0','0','" + wantedPOIUrl + "','" + wantedNotificationsUrl + "',0,0,1,5,0,0,0,'WTP','','','','','','01-01-2024','01-01-2014')");

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(ProjectConstants.TAG, "***************************************************");
        Log.w(ProjectConstants.TAG, "CAMBIATA VERSIONE DATABASE: DROPPO E RICREO TABELLE");
        Log.w(ProjectConstants.TAG, "***************************************************");

		// Drops each table named in DBStructure.ElencoTabelle. Their rows are lost, and onCreate
		// rebuilds and reseeds them.
		for(int i = 0; i < DBStructure.ElencoTabelle.length; i++){
			db.execSQL("DROP TABLE IF EXISTS " + DBStructure.ElencoTabelle[i]);
		}
        onCreate(db);

    }


}
