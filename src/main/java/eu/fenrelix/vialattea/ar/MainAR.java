/*
 * Runs a camera view with an overlay that marks nearby points of interest (POIs) on screen and on
 * a small radar. onCreate prepares folders, tables, sensors, views and the GPS listener, then
 * starts three handler loops: sensor drawing, live POI download and a localization check. POIs
 * flow from the database into m_hashAllPOIS, are filtered by radius into m_hashVisiblePOIS, turned
 * into screen and radar beans, and finally handed to m_Draw as named bitmaps. The static m_sensors
 * bean and the flags in Globals are the state shared by sensor callbacks, the loops, update
 * callbacks and other screens. onResume reacts to requests left in Globals, and onDestroy removes
 * the loops and listeners that onCreate registered.
 */
package eu.fenrelix.vialattea.ar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.DrawOnTop;
import eu.fenrelix.arlib.baseclasses.Preview;
import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.BitBean;
import eu.fenrelix.arlib.beans.DisplayPOIBean;
import eu.fenrelix.arlib.beans.DisplayRadarMarkerBean;
import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.arlib.beans.PositioningControlsBean;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.constants.LibARConstants;
import eu.fenrelix.arlib.interfaces.CustomTouchListener;
import eu.fenrelix.arlib.interfaces.LocationChangedInterface;
import eu.fenrelix.arlib.interfaces.SensorAccuracyChangedInterface;
import eu.fenrelix.arlib.utils.GPSUtils;
import eu.fenrelix.arlib.utils.SensorsUtils;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.POIRefreshResultBean;
import eu.fenrelix.vialattea.ar.beans.POITypeBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.interfaces.POIUpdateFinishedListener;
import eu.fenrelix.vialattea.ar.poi.AsynchPOIUpdater;
import eu.fenrelix.vialattea.ar.poi.POIDownloader;
import eu.fenrelix.vialattea.ar.poi.POILoader;
import eu.fenrelix.vialattea.ar.poi.POITypes;
import eu.fenrelix.vialattea.ar.service.NotificationService;
import eu.fenrelix.vialattea.ar.tracce.ElencoTracce;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;
import eu.fenrelix.vialattea.ar.utils.ImageUtils;
import eu.fenrelix.vialattea.ar.utils.SignedAppUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.db.LibDBUtils;
import it.obvaria.gpslib.service.ServiceGPSListener;
import it.obvaria.gpslib.utils.LibUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Receives raw sensor events through onSensorChanged into m_sensors, while the drawing reads that
 * bean on its own schedule in WriteSensorValues.
 */
public class MainAR extends CustomActivity implements SensorEventListener 
{
	/**
	 * Dialog code handled in DialogPressedButtonOk, where OK starts a non-silent delta download;
	 * used by the dialog offered after the first POI load.
	 */
	public static final int DIALOG_CODE_UPDATE_POIS = 100;
	public static final String updateKODialogMessage = "Vialattea AR : Error during POI update\n";
	public static final String updateNoUpdateMessageToast = "Vialattea AR : POI already up to date";
	/**
	 * The <n> placeholder is replaced with the received count, so 12 POIs give the text with "12"
	 * in its place.
	 */
	public static final String updateOKMessageToast = "Vialattea AR : <n> POI successfully updated";

	/**
	 * Registered in onCreate at a delivery rate chosen from the processor speed, and unregistered
	 * in onDestroy.
	 */
	Sensor accelerometer;
	Sensor magnetometer;
	Sensor orientationer;
	

	/**
	 * Kept as a field because the update listener runs later and reads it; DownloadPOIS starts
	 * only one download at a time, so one value is live.
	 */
	private boolean m_downloadPOISilent;
	
	/**
	 * Null until onCreate reaches it, which is why onDestroy checks it before stopping the
	 * listener.
	 */
	private GPSUtils mGPSUtils;
	
	// Return codes

	protected final int DIALOG_CODE_RICHIESTA_USCITA = 10;
	protected final int DIALOG_CODE_POIS_AGGIORNATI = 15;
	protected final int ACTIVITY_RESULT_CONFERMA_USCITA = 20;
	protected final int DIALOG_OPEN_GPS_SETTINGS = 25;
	
	protected final int DIALOG_CODE_ERROR_OCCURED = 30;
	
	private static final int SEEKBAR_ID = 17043521;

	/**
	 * Turns sensor events into the m_sensors bean and reports accuracy changes to the interface
	 * set in onCreate.
	 */
	SensorsUtils sensorsUtils = new SensorsUtils();
	
	/**
	 * Each handler drives exactly one self-reposting Runnable; callers remove callbacks before
	 * posting so a loop never runs twice in parallel.
	 */
	private Handler mHandlerOrientation = new Handler();
	private Handler mHandlerUpdatePOIs = new Handler();
	private Handler mHandlerCheckAvailabilityOfLocalizationSensors = new Handler();
	
	/**
	 * The preview becomes the content view in RefreshLayout, and m_Draw is added above it as an
	 * overlay.
	 */
	private Preview m_Preview = null;
	private DrawOnTop m_Draw = null;

	/**
	 * All loaded POIs of the wanted type; lookups use a POI id string (touch handling) and a POI's
	 * ski-area value (ski-area grouping).
	 */
	private Hashtable<String,POIBean> m_hashAllPOIS = null;
	/**
	 * Subset of m_hashAllPOIS inside the current radius, rebuilt by UpdateVisiblePOIList.
	 */
	private Hashtable<String,POIBean> m_hashVisiblePOIS = null;
	/**
	 * Keys are "0", "1", ... and values are "distance|key", for example "2350.5|17";
	 * UpdateVisiblePOIList sorts it by falling distance before m_Draw reads it.
	 */
	private Hashtable<String,String> m_hashPOIDistanceOrderedList = new Hashtable<String,String>();

	/**
	 * Rebuilt on every sensor tick by FillDisplayPOIHashTable; both tables use the POI id string
	 * as key, so entries correspond.
	 */
	private Hashtable<String,DisplayPOIBean> m_hashPOIS4Screen = null;
	private Hashtable<String,DisplayRadarMarkerBean> m_hashRadarMarkers = null;
	/**
	 * Compared with the wanted type in onResume to decide whether POIs must be reloaded.
	 */
	private String m_currentDisplayedPOIType = "1";

	/**
	 * Radar center and radius in pixels, derived from the radar bitmap in RefreshLayout and
	 * UpdateControlsPosition and used to place radar markers.
	 */
	private int m_radarCenterX;
	private int m_radarCenterY;
	private int m_radarRadiusPx;

	/**
	 * Counts sensor ticks; once it passes loopsUntilRefreshGrid it resets and m_Draw is told to
	 * store its grid.
	 */
	private int m_timeToStoreGrid = 0;

	private PositioningControlsBean m_posBean;
	private LinearLayout m_ARHolder;
	
	private boolean m_refreshingLayout = false;

	/**
	 * Sent as the "orientation" attribute of every analytics event; nothing in this class changes
	 * it.
	 */
	private String m_descOrientation = "LANDSCAPE BTN SX";
	
	/**
	 * Static, so it outlives the activity instance; replaced with the bean SetSensorValues2
	 * returns on each event and published to Globals on each drawing tick.
	 */
	private static SensorsBean m_sensors = new SensorsBean();

	/**
	 * Bound in onStart only to inspect the GPS service: it is stopped unless it is recording or
	 * paused, then the connection is dropped at once.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			try
			{
				// Assumes the service hands back its own binder type; any cast or call failure is
				// caught and only printed.
				ServiceGPSListener.ServiceGPSListenerBinder<ServiceGPSListener> binder =(ServiceGPSListener.ServiceGPSListenerBinder<ServiceGPSListener>) service;
				ServiceGPSListener gpsService = binder.getService();
				
				// il servizio GPS resta attivo solo se sta registrando o e' in pausa
				if (!gpsService.isRecording() && !gpsService.isOnPause())
				{
					gpsService.StopService();
				}

				// Unbinding immediately makes this a one-shot check per onStart; the service keeps
				// running only because onStart also started it.
				unbindService(mConnection);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Nothing is held from the service, so there is nothing to release here.
		public void onServiceDisconnected(ComponentName arg0) 
		{

		}
	};
	
	
	
	/**
	 * m_seek is non-null only while the radius seekbar is shown, which ShowRadiusSeekBar uses as a
	 * toggle; m_progress holds the last index moved to.
	 */
	LinearLayout m_linLay;
	SeekBar m_seek = null;
	int m_progress = 0;
	/**
	 * Applied to POI bitmaps in FillDisplayPOIHashTable when the positioning bean reports a
	 * rotation above zero.
	 */
	Matrix m_rotateControlsMatrix = new Matrix();
	
	
	/**
	 * True between onPause and onResume; sensor events, the drawing tick and the localization
	 * dialog are skipped while it is set.
	 */
	private boolean m_onPause = false;
	
	/**
	 * Set once in onCreate; onDestroy reads it through the getter to unregister this listener.
	 */
	SensorManager sensorMan;

    public void setSensorMan(SensorManager sensorMan) 
    {
		this.sensorMan = sensorMan;
	}
	
    public SensorManager getSensorMan() 
	{
		return sensorMan;
	}
    
    
	/**
	 * Failure to create the folders is reported as an analytics error and swallowed, so startup
	 * continues without them.
	 */
	private void ControllaCreaCartelle()
	{
		try
		{
			LibUtils dirUtils = new LibUtils();

			dirUtils.MakeDirectory(ProjectConstants.FOLDER_SDCARD+ "/VialatteaAR" + "/gps");
			dirUtils.MakeDirectory(ProjectConstants.FOLDER_SDCARD+ "/VialatteaAR" + "/tmp");
		}
		catch (Exception e) 
		{
			FlurryAgent.onError("SdCardInUse", e.getMessage(), "MainAR");
		}
	}
	
	
	
	
	
	/**
	 * Opens the database once for all checks and closes it in finally, so ControllaCreaColonne
	 * must run inside this try.
	 */
	private void ControllaCreaTabelle()
	{
		m_db.OpenDb();

		try	
		{
			// One header row per recorded track; coordinates and elevations are stored as TEXT.
			DBUtils.CheckAndCreateTable(m_db, "GpsTrkTesta", "create table GpsTrkTesta ( " +
					 " id_track INTEGER not null, " +
					 " start_time_ts INTEGER, " +
					 " end_time_ts INTEGER, " +
					 " paused_ms INTEGER, " +
					 " maxlat TEXT, " +
					 " maxlon TEXT, " +
					 " minlat TEXT, " +
					 " minlon TEXT, " +
					 " name TEXT, " +
					 " description TEXT, " +
					 " distance_km INTEGER, " +
					 " maxele TEXT, " +
					 " minele TEXT, " +
					 " elevpos TEXT, " +
					 " elevneg TEXT, " +
					 " added_mileage INTEGER, " +
					 " PRIMARY KEY (id_track)" +
					 ") ") ;
			
			
					
					// One row per track point, keyed by track and point id so points of different
					// tracks never collide.
					DBUtils.CheckAndCreateTable(m_db, "GpsTrkRighe", "create table GpsTrkRighe ( " +
							 " id_track INTEGER not null, " +
							 " id_trkpt INTEGER not null, " +
							 " time_ts INTEGER, " +
							 " paused_ms INTEGER, " +
							 " lat TEXT, " +
							 " lon TEXT, " +
							 " ele TEXT, " +
							 " acc TEXT, " +
							 " pdop TEXT," +
							 " hdop TEXT, " +
							 " vdop TEXT, " +
							 " PRIMARY KEY (id_track, id_trkpt)" + 
							 ") ") ;
					
					
					
					// Lookup table of request codes with a description and a sort order.
					DBUtils.CheckAndCreateTable(m_db, "RichiesteSoccorso", "create table RichiesteSoccorso ( " +
							 " cod_richiesta INTEGER not null  PRIMARY KEY,  desc_richiesta TEXT not null, ordinamento INTEGER not null " + 
							 ") ") ;
					
					// the red run drawn on the maps (track 1) is loaded from the assets once, when its table is created
					if (DBUtils.CheckAndCreateTable(m_db, "GpsPiste", "create table GpsPiste ( " +
							 " id_track INTEGER not null, " +
							 " id_trkpt INTEGER not null, " +
							 " track_name TEXT, " +
							 " track_color TEXT, " +
							 " lat TEXT, " +
							 " lon TEXT, " +
							 " ele TEXT, " +
							 " PRIMARY KEY (id_track, id_trkpt)" + 
							 ") "))
						new GpxUtils(m_db).caricaPista("pista_rossa", "Sises", 1, Color.RED);
					
					// Runs while the database is still open; the finally block closes it
					// afterwards.
					ControllaCreaColonne();

		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}finally
		{
			m_db.CloseDb();
		}
	}
	
	/**
	 * Adds each missing Configuration column and sets its initial value only when the ALTER
	 * succeeds, so later starts never overwrite stored values.
	 */
	private void ControllaCreaColonne()
	{
		if(!DBUtils.CheckColumnExists(m_db, "Configuration", "startDateSOS"))
		{
			if(m_db.ExecuteUpdate("ALTER TABLE Configuration ADD COLUMN startDateSOS TEXT"))
			{
				m_db.ExecuteUpdate("update Configuration set startDateSOS = '01-01-2024'");
			}
		}
		if(!DBUtils.CheckColumnExists(m_db, "Configuration", "endDateSOS"))
		{
			if(m_db.ExecuteUpdate("ALTER TABLE Configuration ADD COLUMN endDateSOS TEXT"))
			{
				m_db.ExecuteUpdate("update Configuration set endDateSOS = '01-01-2014'");
			}
		}
		if(!DBUtils.CheckColumnExists(m_db, "Configuration", "numberSOS"))
		{
			if(m_db.ExecuteUpdate("ALTER TABLE Configuration ADD COLUMN numberSOS TEXT"))
			{
				m_db.ExecuteUpdate("update Configuration set numberSOS = ''");
			}
		}
		
	}
	
	
	/**
	 * Starts the GPS service before binding so it runs independently of this connection; the
	 * connection then decides whether it should stay up.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		Intent nI = new Intent(this, ServiceGPSListener.class);
		startService(nI);
		bindService(nI, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	

	/**
	 * Ends the analytics session and calls SpegniFotocamera on the preview when one exists.
	 */
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	    if (m_Preview != null)
	    {
	    	m_Preview.SpegniFotocamera();
	    }
	}
	

	
	/**
	 * Only delegates; the layout is not rebuilt when the configuration changes.
	 */
	public void onConfigurationChanged(Configuration c)
	{
	    super.onConfigurationChanged(c);
	}
	

	/**
	 * Releases what onCreate started: the GPS listener, the sensor listeners and all three handler
	 * loops, so no Runnable fires on a destroyed activity.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		if (mGPSUtils != null)
		{
			mGPSUtils.StopListener(this);
		}
		// Sensor listeners registered in onCreate are released here, together with the GPS
		// listener and the loops that onCreate starts.
		getSensorMan().unregisterListener(this);
		// GetSensorValues and the localization check repost themselves, so without these removals
		// they would keep running.
		mHandlerOrientation.removeCallbacks( GetSensorValues );
		mHandlerCheckAvailabilityOfLocalizationSensors.removeCallbacks( checkAvailabilityOfLocalizationSensors );
		mHandlerUpdatePOIs.removeCallbacks( downloadPOIs );
	    if (m_Preview != null)
	    {
	    	m_Preview.SpegniFotocamera();
	    }
	}

	
	/**
	 * Resets the wanted POI type and the global close flags so the next launch starts clean, then
	 * finishes the activity.
	 */
	private void CloseMe()
	{
		mHandlerUpdatePOIs.removeCallbacks( downloadPOIs );
		ProjectConstants.setWantedIdPOIType("1");
		Globals.setOnCloseDialog(false);
		Globals.setForceClose(false);		
		finish();
		
	}
	
	
	/**
	 * Applies at most one pending request per resume, in this priority: download, database reload,
	 * POI type change; live updates are rescheduled afterwards.
	 */
	public void onResume()
	{
		super.onResume();
		if (!Globals.isForceClose())
		{
			m_onPause = false;
			
		
			// A request of 2 means a full update, any other non-zero value a delta one; offline,
			// the request stays pending and the later branches are tried instead.
			if (Globals.getDownloadPOIRequested() != 0 && isOnline())
			{
				DownloadPOIS(false, Globals.getDownloadPOIRequested()== 2);
				
				Globals.setDownloadPOIRequest(0);
			}
			else if (Globals.isSqlLoadPOIRequested())
			{
				// The flag is cleared before reloading so the reload happens once per request.
				Globals.setSqlLoadPOIRequest(false);
				//last poi update; reload hashtable
				LoadPOIFromDB();
				
				UpdateVisiblePOIList();
			}
			else if (!ProjectConstants.getWantedIdPOIType().equals(m_currentDisplayedPOIType))
			{
				//POI Type changed, reload hashtable
				m_currentDisplayedPOIType = ProjectConstants.getWantedIdPOIType();
				// The visible list must be rebuilt after each reload, because it holds objects
				// from the previous m_hashAllPOIS.
				LoadPOIFromDB();
				
				UpdateVisiblePOIList();
			}
			// Restarts the download timer, so returning from the options screen applies a changed
			// interval.
			CheckLiveUpdateSettings();
		}else
		{
			// The error dialog is shown only once thanks to the guard in ForceClose.
			ForceClose();
		}

	}




	/**
	 * Exceptions are only printed and m_hashAllPOIS keeps its previous content; a failing
	 * configuration query also skips the POI load, since both share one try.
	 */
	private void LoadPOIFromDB() 
	{
		m_db.OpenDb();
		
		try	
		{
			//Carica date SOS
			Hashtable<String,String> riga = m_db.ExecuteQuery("select startdatesos,enddatesos from configuration").get(0);
			// The first configuration row supplies the SOS start and end values that decide
			// whether the SOS button is shown.
			ChangeSOSVisibility(R.id.btnSos, riga.get("startdatesos"), riga.get("enddatesos"));
			
			// Needs m_display set, so onCreate obtains the display object before the first call.
			POILoader poiLoader = new POILoader(m_display, m_db);
			m_hashAllPOIS = poiLoader.loadPOIs(ProjectConstants.getWantedIdPOIType());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}finally
		{
			m_db.CloseDb();
		}
	}
	
	private void DownloadPOIS(boolean _silentMode, boolean _fullUpdate)
	{
		// The global flag blocks a second download while one runs; callers that fail this check
		// get no feedback.
		if (isOnline() && !Globals.isDownloadInProgress())
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("orientation", m_descOrientation);
			FlurryAgent.onEvent(Events.EVENT_DOWNLOAD_DELTA_POIS, attributes);
			
			// Cleared in the listener on both success and failure, so a finished update always
			// allows the next one.
			Globals.setDownloadInProgress(true);
			
			// Silent mode hides the result toast and the error dialog; the timer loop uses it,
			// user actions do not.
			m_downloadPOISilent = _silentMode;
			AsynchPOIUpdater poiUpdater = new AsynchPOIUpdater(this, m_db, _fullUpdate);
			poiUpdater.setPOIUpdateFinishedListener(new POIUpdateFinishedListener() 
			{
				public void onPOIUpdateFinished(POIRefreshResultBean result) 
				{
					if (result.isResultOK())
					{
						LoadPOIFromDB();
						UpdateVisiblePOIList();
						if (!m_downloadPOISilent)
						{
							if (result.getReceivedPOIs() == 0)
							{
								MessageToast(updateNoUpdateMessageToast);
							}
							else
							{
								MessageToast(updateOKMessageToast.replace("<n>", ""+result.getReceivedPOIs()));
							}
						}
					}
					else
					{
						// Refreshes the GPS button after a failure, using GPS or network
						// localization state.
						ChangeGPSIconVisibility(mGPSUtils.isGPSLocalizationWorking() || mGPSUtils.isNetworkLocalizationWorking(isOnline()));
						// No error dialog is stacked on top of the exit confirmation dialog.
						if (!m_downloadPOISilent && !Globals.isOnCloseDialog())
						{
							ShowOneButtonDialog(updateKODialogMessage + result.getResultMessage(), "Close", DIALOG_CODE_POIS_AGGIORNATI);
						}
					}
					Globals.setDownloadInProgress(false);
				}
			});
			poiUpdater.AggiornaPoi();
		}
	}
	
	
	
	public void onPause()
	{
		super.onPause();
		m_onPause = true;
	}
	
	
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		
		// Set before the exit dialog opens so the update and localization code does not show
		// dialogs over it.
		Globals.setOnCloseDialog(true);
		
		WriteDebugLog("BACK PRESSED!");
		
		// The display size goes along so the exit dialog can match the current screen class.
		Intent dialog = new Intent(this, DialogUscita.class);
		dialog.putExtra("displaySize", this.m_display.getDisplaySize());
		startActivityForResult(dialog, ACTIVITY_RESULT_CONFERMA_USCITA );
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Only a confirmed exit closes the activity; any other result leaves it running.
	    super.onActivityResult(requestCode, resultCode, data);
	    //Richiesta chiusura applicazione
	    if (requestCode == ACTIVITY_RESULT_CONFERMA_USCITA && resultCode == DialogUscita.CONFERMATA_USCITA_DA_PROGRAMMA) 
	    {
	    	CloseMe();
	    }
	    
	}
	
	
	public void DialogPressedButtonOk(int _dialogCode)
	{
		super.DialogPressedButtonOk(_dialogCode);
		// Routes the OK button of dialogs opened by this class by their code; codes without a case
		// just close the dialog.
		switch (_dialogCode) 
		{
			case DIALOG_CODE_RICHIESTA_USCITA:
			{
				CloseMe();
				break;
			}
			case DIALOG_OPEN_GPS_SETTINGS:
			{
				launchGPSOptions();
				break;
			}
			case DIALOG_CODE_ERROR_OCCURED:
			{
				CloseMe();
				break;
			}
			case DIALOG_CODE_UPDATE_POIS:
			{
				DownloadPOIS(false, false);
				break;
			}
			default:break;
		}
	}


	/**
	 * Logs and reports the event, then closes the activity instead of trying to free memory.
	 */
	public void onLowMemory()
	{
		super.onLowMemory();
		WriteDebugLog("closing MainAR for onLowMemory");
		
		Map<String, String> data = new HashMap<String, String>();
		data.put("form", "AR");
		data.put("orientation", m_descOrientation);
		FlurryAgent.onEvent(Events.ERROR_LOW_MEMORY, data);	
		
		CloseMe();
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Library constants and the debug flag are set first because later steps log and use them.
		super.onCreate(savedInstanceState);
		
	    LibARConstants.USES_FAKE_POIS = false;
	    LibARConstants.TAG = ProjectConstants.TAG;
	    
		// Installs SuperExceptionHandler for every thread's uncaught exceptions.
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		
		LibConstants.setTag(ProjectConstants.TAG);
		SignedAppUtils utils = new SignedAppUtils();
		LibConstants.wantDebugLog(utils.isDebuggable(getApplicationContext()));
		
		// Folders and tables must exist before TestPOIPresenceOnDB, LoadSettings and the GPS
		// library query them.
		ControllaCreaCartelle();	
		ControllaCreaTabelle();	
		
		LibDBUtils libDb = new LibDBUtils(getApplicationContext());
		libDb.ControllaCreaColonne();
		try
		{
			// Must be requested before any content view is set, which first happens in
			// RefreshLayout below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// Builds 24 radius steps in km, starting at 0.3 and growing by 25% each, rounded to
			// 0.1 km via meters.
			double [] radiusValues = new double[24];
			
			
			double start = 0.3;
			for (int cnt = 0; cnt < radiusValues.length; cnt++)
			{
				// Trace: 0.3 gives 300 m and 0.3; 0.375 gives 375 m, round(3.75)=4, so 0.4;
				// 0.46875 gives 0.5; the last step is about 50.8.
				int stepMt = (int)(start * 1000);
				radiusValues[cnt] = Math.round(stepMt / 100.0)/10.0;
				start=start*1.25;
			}
			
			// Low accuracy only shows a toast; drawing continues with the values received.
			sensorsUtils.setSensorAccuracyInterface(new SensorAccuracyChangedInterface() {
				
				public void AccuracyChanged(boolean _good) {
					if (!_good)
					{
						MessageToast("Low accuracy, gently shake your device !");
					}
					
				}
			});

			// ShowRadiusSeekBar later passes a seekbar index to the same setRadiusKM setter.
			m_sensors.setArrRadiusValues(radiusValues);
			m_sensors.setRadiusKM(10);


			// Translucent format and fullscreen are set so the camera preview fills the window
			// behind the overlay.
			getWindow().setFormat(PixelFormat.TRANSLUCENT);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                     WindowManager.LayoutParams.FLAG_FULLSCREEN);		
			
			
			setSensorMan((SensorManager)getApplicationContext().getSystemService(getApplicationContext().SENSOR_SERVICE));        
	        accelerometer = getSensorMan().getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
	        magnetometer = getSensorMan().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD); 
	        orientationer = getSensorMan().getDefaultSensor(Sensor.TYPE_ORIENTATION); 

	        // Slow processors get a 100 ms tick with grid refresh after 10 loops, faster ones 45
	        // ms and 23 loops; both store the grid about every 1.1 s (11 × 100 ms, 24 × 45 ms).
	        if (Globals.getMaxMHZ() < 1100)
	        {
	        	WriteDebugLog("Low performance processor.");
	        	
	        	SensorsUtils.setRetrieveSensorsValuesIntervalMillis(100);
	        	SensorsUtils.setLoopsUntilRefreshGrid(10);
	        	
	        	getSensorMan().registerListener(this, orientationer,  SensorManager.SENSOR_DELAY_UI);	
	    		getSensorMan().registerListener(this, accelerometer,  SensorManager.SENSOR_DELAY_UI);	
	    		getSensorMan().registerListener(this, magnetometer,  SensorManager.SENSOR_DELAY_UI);	        	
	        }
	        else
	        {
	        	WriteDebugLog("Good performance processor.");
        	
	        	SensorsUtils.setRetrieveSensorsValuesIntervalMillis(45);
	        	SensorsUtils.setLoopsUntilRefreshGrid(23);
	        	
	        	getSensorMan().registerListener(this, orientationer,  SensorManager.SENSOR_DELAY_GAME);	
	    		getSensorMan().registerListener(this, accelerometer,  SensorManager.SENSOR_DELAY_GAME);	
	    		getSensorMan().registerListener(this, magnetometer,  SensorManager.SENSOR_DELAY_GAME);	
	        }
	        

	        // m_Draw is attached to the preview before both are placed in the window.
	        m_Draw = new DrawOnTop(this);
	        m_Preview = new Preview(this);
	        m_Preview.setDrawOnTop(m_Draw);
		    
	    
			// pass the display to the drawing view
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// The drawing view receives the default display of the window service.
			m_Draw.setDisplay(display);
			
			
			m_posBean = new PositioningControlsBean();
			
			// Obtained before LoadPOIFromDB and RefreshLayout, which both read it.
			m_display = Globals.obtainDisplayObject(getApplicationContext());
			
			m_display.setCurrentOrientation(1);
			
			// With an empty Point table the load runs in the background and LoadPOIFromDB is left
			// to the task's onPostExecute.
			if (TestPOIPresenceOnDB())
			{
				LoadPOIFromDB();					
			}
						
			// Created before the GPS listener starts, since each location fix calls
			// UpdateVisiblePOIList, which fills this table.
			m_hashVisiblePOIS = new Hashtable<String,POIBean>();

			//crea il layout
			RefreshLayout(m_display.getCurrentOrientation());

			// The overlay goes on top of the preview, then the button layout on top of both.
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			addContentView(m_Draw, lp);
			
			m_ARHolder = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.include_main_buttons, null);
			addContentView(m_ARHolder, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			// The credits drawable's intrinsic size is taken as the default size of all buttons.
			ImageButton img = (ImageButton)fV(R.id.btnCredits);
			m_posBean.setDefBtnWidth(img.getDrawable().getIntrinsicWidth());
			m_posBean.setDefBtnHeight(img.getDrawable().getIntrinsicHeight());
			
			SetImagesForButtons();
			
			// Each new fix moves the observer and rebuilds the visible list.
			mGPSUtils = new GPSUtils(m_sensors);
			mGPSUtils.setOnLocationChanged(new LocationChangedInterface() {
				
				public void onLocationChanged(BeanLocation _location) {
					SetPOIDistanceFromObserver(_location);
				}
			});
			mGPSUtils.StartListener(this);		
			// If a location source is already active, the stored location is applied now instead
			// of waiting for the next fix.
			if (LibARConstants.CURRENT_LOCATION_SOURCE != LibARConstants.LOCATION_SOURCE_NONE)
			{
				SetPOIDistanceFromObserver(m_sensors.getLocation());
			}
									
			// Any download timer is cleared here; LoadSettings reschedules it through
			// CheckLiveUpdateSettings.
			mHandlerUpdatePOIs.removeCallbacks( downloadPOIs );
			
			mHandlerOrientation.removeCallbacks( GetSensorValues );
			// The first drawing tick happens after one interval and then repeats itself.
			mHandlerOrientation.postDelayed(GetSensorValues, SensorsUtils.retrieveSensorsValuesIntervalMillis);
			
			mHandlerCheckAvailabilityOfLocalizationSensors.removeCallbacks( checkAvailabilityOfLocalizationSensors );
			// The first localization check runs after 4 seconds, giving GPS and network time to
			// report.
			mHandlerCheckAvailabilityOfLocalizationSensors.postDelayed(checkAvailabilityOfLocalizationSensors, 4000);
			
			// Reads the configuration and may start a POI update at once.
			LoadSettings();

			StartServiceIfNeeded();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			
			Globals.setForceClose(true);
			
			ForceClose();
		}
	}
	
	
	private void StartServiceIfNeeded()
	{
		// The check uses the service's class name as a string, so renaming the class requires
		// updating this literal.
		boolean running = isServiceRunning("eu.fenrelix.vialattea.ar.service.NotificationService");
		if (!running)
    	{
        	Intent nI = new Intent(this, NotificationService.class);
        	startService(nI);
    	}
	}
	
	
	/**
	 * metodo utilizzato per capire se ci sono o meno i poi nel DB;
	 * se mancano, avvia il caricamento iniziale in background
	 */
	private boolean TestPOIPresenceOnDB()
	{
		// Returns true only when the Point table already has rows, letting onCreate load them
		// synchronously.
		boolean ret = true;
		
		int numRighe = Integer.parseInt(DBUtils.getFirstValue(m_db.FastExecuteQuery("select ifnull(count(id_point),0) count from Point"), "count"));
		if (numRighe == 0)
		{
			ret = false;
			//dobbiamo caricare la tabella dal default
			ShowSimpleProgressDialog("Loading POIs, please wait ...");
			// The progress dialog is closed in the task's onPostExecute, whether it succeeded or
			// failed.
			FirstLoadPOITask task = new FirstLoadPOITask(m_db, getApplicationContext());
			task.execute(0);
		}
		
		return ret;
	}
	
	
	
	
	
	private void LoadSettings()
	{

		//Controlliamo se ci sono parametri da gestire
		m_arrDati = m_db.FastExecuteQuery("select updateStartUp,liveUpdateEnabled,liveUpdateFrequency,fullPOIUpdateOnNextStartup,fullPOIUpdateOnEachStartup from Configuration"); 
		
		
		// Precedence: full update on each startup, then a one-time full update on next startup,
		// then a delta update on startup.
		boolean runDeltaUpdatePOI = false;
		boolean runFullUpdatePOI = false;
		
		// getFirstValue reads the row just stored in m_arrDati, looked up by lowercase column
		// name.
		if (getFirstValue("fullpoiupdateoneachstartup").equals("1"))
		{
			runFullUpdatePOI = true;
		}
		else
		{
			if (getFirstValue("fullpoiupdateonnextstartup").equals("1"))
			{
				runFullUpdatePOI = true;
			}
			else
			{
				if (getFirstValue("updatestartup").equals("1"))
				{
					runDeltaUpdatePOI = true;
				}
			}
		}
		
		
		// Unlike DownloadPOIS, this path sets the download flag without checking it, since it runs
		// during onCreate.
		if (isOnline() && (runDeltaUpdatePOI || runFullUpdatePOI))
		{
			AsynchPOIUpdater poiUpdater;
			Globals.setDownloadInProgress(true);
			if (runFullUpdatePOI)
			{
				 poiUpdater= new AsynchPOIUpdater(this, m_db, true);
			}else
			{
				poiUpdater= new AsynchPOIUpdater(this, m_db, false);
			}
			
			poiUpdater.setPOIUpdateFinishedListener(new POIUpdateFinishedListener() 
			{
				public void onPOIUpdateFinished(POIRefreshResultBean result) 
				{
					if (result.isResultOK())
					{
						LoadPOIFromDB();
						UpdateVisiblePOIList();
						//Settiamo il full update a 0, nel caso fosse stato uno
						m_db.FastExecuteUpdate("update Configuration set fullPOIUpdateOnNextStartup = 0 ");
						
						// Startup updates always report their result, unlike silent timer
						// downloads.
						if (result.getReceivedPOIs() == 0)
						{
							MessageToast(updateNoUpdateMessageToast);
						}
						else
						{
							MessageToast(updateOKMessageToast.replace("<n>", ""+result.getReceivedPOIs()));
						}
					}
					else
					{
						ShowOneButtonDialog(updateKODialogMessage + result.getResultMessage(), "Close", DIALOG_CODE_POIS_AGGIORNATI);
					}
					Globals.setDownloadInProgress(false);
				}
			});
			poiUpdater.AggiornaPoi();
		}
		
		
		//if liveupdate settings are set
		if (getFirstValue("liveupdateenabled").equals("1"))
		{
			//set variable in globals;
			int minutes = Integer.parseInt(getFirstValue("liveupdatefrequency"));
			// A frequency that is not a whole number throws here, and onCreate's catch then shows
			// the quit dialog.
			Globals.setMinutesRefreshPOIs( minutes );
		}else
		{
			Globals.setMinutesRefreshPOIs( 0 );
		}
		
		CheckLiveUpdateSettings();
		
		
	}
	

	
	
	
	/**
	 * Restarts the timer from zero on each call, so every resume pushes the next automatic
	 * download a full interval later.
	 */
	private void CheckLiveUpdateSettings()
	{
		mHandlerUpdatePOIs.removeCallbacks( downloadPOIs );
		
		//if liveupdate settings are set
		//launch update handler
		if (Globals.getMillisRefreshPOIs() > 0)
		{
			// With no live update set the interval is zero and no download is scheduled.
			mHandlerUpdatePOIs.postDelayed(downloadPOIs, Globals.getMillisRefreshPOIs());
		}
	}
	
	
	/**
	 * Sets the preview as content view, routes touches to detail screens, picks radar resources by
	 * display size and measures them for placement.
	 */
	private void RefreshLayout(int _orientation)
	{
		m_refreshingLayout = true;
		
		m_sensors.setScreenOrientation(_orientation);
		m_display.setCurrentOrientation(_orientation);
		
		setContentView(m_Preview);
		
		m_Preview.setOnCustomTouchListener(new CustomTouchListener() 
		{
			public void onTouchItem(String _itemName) 
			{
				// Item names are built in WriteSensorValues as a prefix plus the POI id, for
				// example "POI42" maps to key "42".
				if (_itemName.startsWith("POI"))
				{
					POIBean poi = m_hashAllPOIS.get(_itemName.substring("POI".length()));
					ApriSchedaImpianto(poi);
				}
				else if (_itemName.startsWith("SKIAREA"))
				{
					POIBean poi = m_hashAllPOIS.get(_itemName.substring("SKIAREA".length()));
					ApriSchedaSkiArea(poi);
				}
			}
		});
		
		// Display sizes 0 to 3 choose radar drawables and margins; any other size keeps the values
		// already in m_posBean.
		switch (m_display.getDisplaySize()) {
		case 0:
			m_posBean.setIdRes_Radar(R.drawable.radar_1_5x);
			m_posBean.setIdRes_RadarGrid(R.drawable.radar_grid_1_5x);
			m_posBean.setIdRes_RadarVisibleArea(R.drawable.radar_visible_area_1_5x);
			m_posBean.setBtnBorderRDistance(5);
			m_posBean.setBtnBorderBDistance(10);
			m_Preview.setDoublePOIBitSizeForSmallerScreens(true);
			break;
			
		case 1:
			m_posBean.setIdRes_Radar(R.drawable.radar_1_5x);
			m_posBean.setIdRes_RadarGrid(R.drawable.radar_grid_1_5x);
			m_posBean.setIdRes_RadarVisibleArea(R.drawable.radar_visible_area_1_5x);
			m_posBean.setBtnBorderRDistance(5);
			m_posBean.setBtnBorderBDistance(10);
			m_Preview.setDoublePOIBitSizeForSmallerScreens(true);
			break;
			
		case 2:
			m_posBean.setIdRes_Radar(R.drawable.radar_1_5x);
			m_posBean.setIdRes_RadarGrid(R.drawable.radar_grid_1_5x);
			m_posBean.setIdRes_RadarVisibleArea(R.drawable.radar_visible_area_1_5x);
			m_posBean.setBtnBorderRDistance(5);
			m_posBean.setBtnBorderBDistance(30);
			m_Preview.setDoublePOIBitSizeForSmallerScreens(false);
			break;
			
		case 3:
			m_posBean.setIdRes_Radar(R.drawable.radar_2x);
			m_posBean.setIdRes_RadarGrid(R.drawable.radar_grid_2x);
			m_posBean.setIdRes_RadarVisibleArea(R.drawable.radar_visible_area_2x);
			m_posBean.setBtnBorderRDistance(8);
			m_posBean.setBtnBorderBDistance(45);
			m_Preview.setDoublePOIBitSizeForSmallerScreens(false);
			break;
			
		default:
			break;
		}
		
		// dimensioni di default di radar, griglia e area visibile
		Bitmap bit = BitmapFactory.decodeResource(getResources(), m_posBean.getIdRes_Radar());
		// Resource bitmaps are decoded only to read their sizes; the radar radius is half the
		// width, so a 120 px radar gives 60 px.
		m_posBean.setDefRadarWidth(bit.getWidth());
		m_posBean.setDefRadarHeight(bit.getHeight());
		m_radarRadiusPx = bit.getWidth() / 2;
		
		bit = BitmapFactory.decodeResource(getResources(), m_posBean.getIdRes_RadarGrid());
		m_posBean.setDefRadarGridWidth(bit.getWidth());
		m_posBean.setDefRadarGridHeight(bit.getHeight());
		
		bit = BitmapFactory.decodeResource(getResources(), m_posBean.getIdRes_RadarVisibleArea());
		m_posBean.setDefRadarAreaWitdh(bit.getWidth());
		m_posBean.setDefRadarAreaHeight(bit.getHeight());
		
		// Must run after the sizes above are stored, since it places controls from them.
		m_posBean = UpdateControlsPosition();
		m_Draw.setPositioningBean(m_posBean);
		
		m_refreshingLayout = false;
	}
	
	
	/**
	 * Sends the POI title as the ski-area name to the ski-area screen.
	 */
	protected void ApriSchedaSkiArea(POIBean _poi)
	{
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("orientation", m_descOrientation);
		attributes.put("skiarea", _poi.getTitle());
		FlurryAgent.onEvent(Events.EVENT_SCHEDA_SKIAREA_FROM_AR, attributes);	
		
		Intent skiarea = new Intent(this, SchedaSkiArea.class);
		skiarea.putExtra("skiarea",_poi.getTitle());
		startActivity(skiarea);
	}
	
	/**
	 * Passes every field the detail screen needs as extras; the image URL is trimmed first.
	 */
	protected void ApriSchedaImpianto(POIBean _poi)
	{

		Map<String, String> attributes = new HashMap<String, String>();				
		attributes.put("orientation", m_descOrientation);
		attributes.put("poi", _poi.getTitle());
		FlurryAgent.onEvent(Events.EVENT_SCHEDA_POI_FROM_AR, attributes);
		
		Intent scheda = new Intent(this, SchedaPOI.class);
		scheda.putExtra("impianto", _poi.getTitle());
		scheda.putExtra("dati", _poi.getDescr());
		scheda.putExtra("status", _poi.getStatus());
		scheda.putExtra("imgurl", _poi.getImgDetail().trim());
		scheda.putExtra("skiarea", _poi.getSkiArea());
		scheda.putExtra("tipo_impianto",_poi.getIdPointType()+""); 
		startActivity(scheda);
	}
	

	

	private void ShowOptions()
	{
		Intent opt = new Intent(this, SchedaOpzioniPOI.class);
		startActivity(opt);
	}
	
	
	private void ShowPOIsOnMap()
	{
		Intent map = new Intent(this, MappaPOI.class);
		startActivity(map);
	}
	
	
	/**
	 * Toggles the seekbar: a second tap removes it without applying anything; the radius is
	 * applied only when a drag ends.
	 */
	protected void ShowRadiusSeekBar()
	{
		// add seekbar, ad let set radius;
		m_linLay = (LinearLayout)fV(R.id.contenitore_pulsanti);
		
		// Both the bar and its background view are removed, mirroring what the seekbar layout
		// inflates.
		if (m_seek != null)
		{
			m_linLay.removeView(fV(R.id.seekBar));
			m_linLay.removeView(fV(R.id.sfondoSeekBar));
			
			m_seek = null;
		}
		else
		{
			// Inflated straight into the button container, then found by id.
			LayoutInflater.from(getApplicationContext()).inflate(R.layout.seekbar, m_linLay);
			m_seek = (SeekBar)findViewById(R.id.seekBar);
			
		
			// The maximum is the last index, 23 for the 24 values built in onCreate, so progress
			// always indexes the radius array.
			m_seek.setMax(m_sensors.getArrRadiusValues().length-1);
			m_seek.setProgress(m_sensors.getRadiusKMIndex());
			m_progress = m_sensors.getRadiusKMIndex();
			m_seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
			{
				// Ending a drag closes the bar, applies the chosen index and rebuilds the visible
				// list for the new radius.
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					m_linLay.removeView(fV(R.id.seekBar));
					m_linLay.removeView(fV(R.id.sfondoSeekBar));
					
					m_seek = null;

					m_sensors.setRadiusKM(m_progress);
					UpdateVisiblePOIList();

				}
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
				}
				// While dragging only the radius button image changes; the visible list keeps the
				// old radius.
				public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) 
				{
					m_progress = progress;
					SetImageForRadiusButton(m_sensors.getArrRadiusValues()[progress]);
				}
			});
	    }

	}
	
	


	/**
	 * Places the radar in the bottom-left corner and the visible-area image above it, storing the
	 * positions in m_posBean.
	 */
	private PositioningControlsBean UpdateControlsPosition() 
	{// radar
	    // Example: radar 120 px, margins 5 and 10, screen height 480 give a center at (65, 410).
	    m_radarCenterX = m_posBean.getDefRadarWidth() / 2 + m_posBean.getBtnBorderRDistance();
	    m_radarCenterY = m_display.getCurrentHeight() - m_posBean.getDefRadarHeight() / 2 - m_posBean.getBtnBorderBDistance();
	    m_posBean.setPosXradarCenter(m_radarCenterX);
	    m_posBean.setPosYradarCenter(m_radarCenterY);
	    
	    // radar area
	    Bitmap radarArea = BitmapFactory.decodeResource(getResources(), m_posBean.getIdRes_RadarVisibleArea());
	    // The visible-area bitmap is kept in the bean for m_Draw to paint.
	    m_posBean.setBitmapRadarArea(radarArea);
	    
	    // Same example with a 60 px visible area: x = 120/4 + 5 = 35, y = 480 - 60 - 60 - 10 =
	    // 350.
	    int posX = m_posBean.getDefRadarWidth() / 4 +  m_posBean.getBtnBorderRDistance();

	    int posY = m_display.getCurrentHeight() - m_posBean.getDefRadarAreaHeight() -
	            m_posBean.getDefRadarHeight() / 2  - m_posBean.getBtnBorderBDistance();
	    m_posBean.setPosXradarArea(posX);
	    m_posBean.setPosYradarArea(posY);

	    return m_posBean;
	}

	
	
	/**
	 * For each visible POI builds a labelled screen icon when it falls on screen, and a radar
	 * marker in every case, under the same id key.
	 */
	private void FillDisplayPOIHashTable()
	{
		//le due hahstable per i poi sono valorizzate in modo correlato secondo le chiavi
		if (m_hashPOIS4Screen != null)
		{
			// The tables are cleared and reused rather than recreated, so WriteSensorValues always
			// reads a current set.
			m_hashPOIS4Screen.clear();
			m_hashRadarMarkers.clear();
		}
		else
		{
			m_hashPOIS4Screen = new Hashtable<String,DisplayPOIBean>();
			m_hashRadarMarkers = new Hashtable<String,DisplayRadarMarkerBean>();
		}
		
		Enumeration<String> en = m_hashVisiblePOIS.keys();
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		Paint labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(15);
		labelPaint.setAntiAlias(true);
		labelPaint.setTypeface(Typeface.MONOSPACE);
		labelPaint.setStyle(Style.FILL);

		// The label is turned by -60 degrees; the pivot does not change the size of the rotated
		// bitmap.
		Matrix matrixLbl = new Matrix();
		matrixLbl.reset();
		matrixLbl.postRotate(-60, m_display.getCurrentWidth()/2,m_display.getCurrentHeight()/2);
		
		
		
		while (en.hasMoreElements()) 
		{
			POIBean curPOI = m_hashVisiblePOIS.get(en.nextElement());

			//posizione del poi nello schermo ed eventuale non visibilita'
			DisplayPOIBean disPOI = m_mathUtils.getDisplayCoords4POI(curPOI, m_sensors);
			
			//deve essere all'interno quindi visibile
			if ((disPOI.getXCoord() != -1 && disPOI.getYCoord() != -1))
			{
				//qui devo inserire il disegno sovrapposto alla icona
				Bitmap poiBit = BitmapFactory.decodeResource(getResources(), curPOI.getPOIdrawableId());
				// The plain icon is set first and replaced below with the composite.
				disPOI.setIcon(poiBit);

				// A mutable copy is needed because Canvas can only draw onto a mutable bitmap.
				Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.poi_overlay_bg).copy(Bitmap.Config.ARGB_8888, true);	

				Canvas c = new Canvas(bit);
				// The baseline sits at the vertical center plus a third of the text size, 5 px for
				// size 15.
				c.drawText(curPOI.getTitle(), 3,bit.getHeight()/2 + (labelPaint.getTextSize() /3), labelPaint );
				
				bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(),bit.getHeight(), matrixLbl, true);	
				
				// Composite size is half the icon width plus the label width, by icon plus label
				// height; the label starts at half the icon width and the icon sits under it.
				Bitmap transp =Bitmap.createBitmap(poiBit.getWidth()/2 + bit.getWidth() , poiBit.getHeight() + bit.getHeight(),Bitmap.Config.ARGB_8888);
				Canvas transpCanvas = new Canvas(transp);

				transpCanvas.drawBitmap(bit,  poiBit.getWidth()/2, 0,paint);
				transpCanvas.drawBitmap(poiBit, 0, bit.getHeight(),paint);
	
				
				// Extra rotation is applied only when the positioning bean asks for it.
				if (m_posBean.getBtnRotation() > 0)
				{
					transp = Bitmap.createBitmap(transp, 0, 0, transp.getWidth(),transp.getHeight(), m_rotateControlsMatrix, true);
				}
				//Bitmap utilizzata per i poi sullo schermo
				disPOI.setIcon(transp);
		
				// The last composite size is what WriteSensorValues uses to offset every POI.
				m_mathUtils.setPOIBitmapWidth(transp.getWidth());
				m_mathUtils.setPOIBitmapHeight(transp.getHeight());
				
				disPOI.setIdPoint(curPOI.getIdPoint());
				disPOI.setDistanceFromObserver(curPOI.getDistanceFromObserver());
				disPOI.setBearingForPOILocation(curPOI.getBearingForPOILocation());
				disPOI.setTitle(curPOI.getTitle());
				disPOI.setIdLiftType(curPOI.getIdLiftType());
				m_hashPOIS4Screen.put(curPOI.getIdPoint() + "", disPOI);
				
			}
			
			// Markers are added even for POIs outside the camera view, so the radar shows
			// everything in range.
			DisplayRadarMarkerBean markerBean = new DisplayRadarMarkerBean();
			markerBean.setAngle(disPOI.getAngle());
			markerBean.setIdPoint(curPOI.getIdPoint());
			markerBean.setTitle(curPOI.getTitle());
			markerBean.setIcon(BitmapFactory.decodeResource(getResources(), curPOI.getRadarMarkerdrawableId()));
			markerBean.setDistanceFromObserver(curPOI.getDistanceFromObserver());
			
			
			m_hashRadarMarkers.put(curPOI.getIdPoint() + "", markerBean);		
			
			
		}

	}
	
	
	private void WriteSensorValues()
	{
		// Skipped while paused or before the overlay exists; the loop keeps rescheduling
		// regardless.
		if (m_Draw != null && !m_onPause)
		{
			// Example: with 23 loops the grid flag is set on the 24th tick and the counter
			// restarts.
			m_timeToStoreGrid++;
			if (m_timeToStoreGrid > SensorsUtils.loopsUntilRefreshGrid)
			{//ricalcola o meno la posizione sul radar dei vari poi
				m_timeToStoreGrid = 0;
				m_Draw.setTimeToStoreGrid(true);
			}
	
			// Without a location there is nothing to place, so the POI tables are not rebuilt.
			if (m_sensors.getLocation() != null)
	    	{
		        try 
		        {
		        	FillDisplayPOIHashTable();
				} 
		        catch (OutOfMemoryError e) 
		        {
					// An out-of-memory error is only logged; drawing goes on with whatever the
					// tables hold.
					WriteDebugLog("trapped out of memory error");
				}
	    	}
	
			
			// hashtable delle bitmap per i poi sullo schermo e sul radar
			Hashtable<String, BitBean> hashBitPOIs = new Hashtable<String, BitBean>();
			Hashtable<String, BitBean> hashBitMarkers = new Hashtable<String, BitBean>();
			
			// Bitmaps are keyed by name so touch handling can return the name to RefreshLayout's
			// listener.
			BitBean bitB = new BitBean();
			
			
	
	    	// Screen and radar bitmaps are sent only when a location is known; otherwise m_Draw
	    	// keeps its previous ones.
	    	if (m_sensors.getLocation() != null)
	    	{
	    		
		    	Enumeration<String>  en = m_hashPOIS4Screen.keys();
	
				while (en.hasMoreElements()) 
				{    			   
	    			DisplayPOIBean disPOI = m_hashPOIS4Screen.get(en.nextElement());
		    	
		    		//due bitmap disegnate in un singolo canvas
		    		bitB = new BitBean();
			    	bitB.setBitmap(disPOI.getIcon());		    	
			    	// Ski-area entries get their own prefix so a tap opens the ski-area screen
			    	// instead of the POI screen.
			    	if (disPOI.getIdLiftType() == POITypes.POI_TYPE_ID_SKI_AREA)
			    	{
			    		bitB.setBitName("SKIAREA" + disPOI.getIdPoint());
			    	}else
			    	{
			    		bitB.setBitName("POI" + disPOI.getIdPoint());
			    	}
			    	
		    		// The icon is shifted right by 1.5 bitmap widths and up by one height from the
		    		// computed coordinates.
		    		bitB.setPosX(disPOI.getXCoord() + (int)(m_mathUtils.getPOIBitmapWidth() * 1.5) );
		    		bitB.setPosY(disPOI.getYCoord() - m_mathUtils.getPOIBitmapHeight()); 
		    		
		    		
		    		hashBitPOIs.put(bitB.getBitName(), bitB);
				}
				// The distance-sorted list and the bitmaps are handed over together.
				m_Draw.setSortedVisiblePOIList( m_hashPOIDistanceOrderedList );
				m_Draw.setLayoutBitmapHashtable(hashBitPOIs);
				
				
				
				
				en = m_hashRadarMarkers.keys();
				
	
				while (en.hasMoreElements()) 
				{    			    
	    			DisplayRadarMarkerBean disMarker = m_hashRadarMarkers.get(en.nextElement());
					// Distance is scaled to the radar radius: 1500 m with a 3000 m radius and 60
					// px radius gives 30 px.
					int markerDistancePx = (int)((m_radarRadiusPx * disMarker.getDistanceFromObserver())/ m_sensors.getRadiusMt());
		    		
		    		Bitmap bitDot = disMarker.getIcon();
		    		
					BitBean markerBit = new BitBean();		
					markerBit.setBitmap(bitDot);
					markerBit.setPOIId(disMarker.getIdPoint()+"");
					markerBit.setBitName("RadarMarker"+disMarker.getIdPoint());

					int calcX = m_radarCenterX;
					int calcY = m_radarCenterY;
									
					// DISEGNA I POI ALL'INTERNO DEL RADAR 
					double offsetY = markerDistancePx * Math.cos(disMarker.getRadarAngle());
					// Sine gives the x offset and cosine the y offset, so angle 0 puts the marker
					// straight below the center and angle pi/2 30 px to its right.
					double offsetX = markerDistancePx * Math.sin(disMarker.getRadarAngle());
					calcX = (int)(calcX + offsetX);
					calcY = (int)(calcY + offsetY);
					
					markerBit.setPosX(calcX);
					markerBit.setPosY(calcY);
					markerBit.setRotation(0);

					hashBitMarkers.put(markerBit.getBitName(), markerBit);
				}
				
				m_Draw.setRadarMarkersBitmapHashtable(hashBitMarkers);
		
	    	}
	    	
			// Sensors are passed and a redraw requested on every tick, with or without a location.
			m_Draw.setCurrentSensors(m_sensors);
			m_Draw.invalidate();
	    	
			// Publishes the current sensor bean for code that reads it through Globals.
			Globals.setSensors(m_sensors);
			
	    	
		}
	}
	
	
	/**
	 * Runs the drawing step and reposts itself, so only onDestroy stops the loop.
	 */
	private Runnable GetSensorValues = new Runnable() 
	{
		public void run() 
		{
			WriteSensorValues();	
			mHandlerOrientation.postDelayed( GetSensorValues, SensorsUtils.retrieveSensorsValuesIntervalMillis );
		}
	};

	
	/**
	 * Timer download: silent delta update, then reposts with the current interval; offline or busy
	 * runs are skipped but the loop continues.
	 */
	private Runnable downloadPOIs = new Runnable() 
	{
		public void run() 
		{
			DownloadPOIS(true, false);	
			mHandlerUpdatePOIs.postDelayed( downloadPOIs, Globals.getMillisRefreshPOIs() );
		}
	};	
	
	
	
	
	/**
	 * Ensures the missing-localization dialog appears at most once per activity instance.
	 */
	boolean m_issuedMissingLocalizationDialog = false;
	private Runnable checkAvailabilityOfLocalizationSensors = new Runnable()
	{
		

		public void run() 
		{
			// Both checks use network state, so network localization counts when online.
			boolean workingLocalization = mGPSUtils.isLocalizationWorking(isOnline());
			boolean enabledLocalization = mGPSUtils.isLocalizationEnabled(isOnline());
			 
			// No dialog while paused or while the exit dialog is open; the next check retries
			// until it is shown once.
			if (!enabledLocalization && !m_issuedMissingLocalizationDialog && !Globals.isOnCloseDialog() && !m_onPause)
			{
				m_issuedMissingLocalizationDialog = true;
				ShowTwoButtonsDialog("Localization unavailable, tap Ok to open Localization Settings", "Ok", "Cancel", DIALOG_OPEN_GPS_SETTINGS);
			}

			// Passing true hides the GPS settings button, so it stays visible whenever
			// localization is disabled or not working.
			ChangeGPSIconVisibility(workingLocalization && enabledLocalization);			
			
			// Reposts itself every 4 seconds until onDestroy removes it.
			mHandlerCheckAvailabilityOfLocalizationSensors.postDelayed( checkAvailabilityOfLocalizationSensors, 4000 );	
		}
		
	};
	
	
	
	
	private void SetPOIDistanceFromObserver(BeanLocation _location)
	{
	    // The observer location must be set before distances are computed in UpdateVisiblePOIList.
	    m_mathUtils.setObserverLocation(_location);
	    UpdateVisiblePOIList();
	}
	
	private void UpdateVisiblePOIList()
	{
		// Does nothing until POIs are loaded, which can happen after the first location fix.
		if (m_hashAllPOIS != null)
		{
			int maxMtDistanceWOSkiareas = 0;
			// Beyond this distance, for POI type "1", individual POIs are collapsed into one entry
			// per ski area.
			if (Globals.getMaxMHZ() > 1100)
			{
				maxMtDistanceWOSkiareas = 7000;
			}else
			{
				maxMtDistanceWOSkiareas = 3000;
			}
			
			
			//Lista di supporto per tener solo una indicazione di skiarea, e non tutte quelle delle valli
			Hashtable<String, String> hashValleys = new Hashtable<String, String>();
			
			
			// Both outputs are rebuilt from scratch each call.
			m_hashVisiblePOIS.clear();
			m_hashPOIDistanceOrderedList.clear();
			float distanceMt;
			int cnt = 0;
			double bearing;
			Enumeration<String> enPOI = m_hashAllPOIS.keys();
	
			POIBean poi;
			POIBean valPoi;
			
			float highestDistance = 0;
			
			String curIdPoi; 
			while (enPOI.hasMoreElements()) 
			{
				curIdPoi = enPOI.nextElement();
				poi = m_hashAllPOIS.get(curIdPoi);
				if	(poi.getIdLiftType() != POITypes.POI_TYPE_ID_SKI_AREA)
				{
				    // Distance and radius are both in meters.
				    distanceMt = (float)m_mathUtils.getDistanceMt(poi.getLocation());
				    
				    // highestDistance is the farthest POI in range, used below to scale distance
				    // corrections.
				    if (distanceMt <= m_sensors.getRadiusMt())
				    {
				    	if (highestDistance < distanceMt)
				    	{
				    		highestDistance = distanceMt;
				    	}
				    	
				        bearing = m_mathUtils.getBearingForPOILocation(poi.getLocation());
				        
				        
				        // Only the first POI met for each ski area, in table order, supplies its
				        // distance, bearing and location.
				        if (distanceMt > maxMtDistanceWOSkiareas && ProjectConstants.getWantedIdPOIType().equals("1"))
				        {
				        	if (!hashValleys.containsKey(poi.getSkiArea()))
				        	{
				        		hashValleys.put(poi.getSkiArea(), "");
					        	
				        		//oltre la distanza massima si visualizza un solo punto per l'intera skiarea
					        	valPoi = m_hashAllPOIS.get(poi.getSkiArea());
					        	
				 		        // valPoi is the object stored in m_hashAllPOIS, so its location is
				 		        // overwritten here until the next LoadPOIFromDB.
				 		        valPoi.setDistanceFromObserver(distanceMt);
				 		        valPoi.setBearingForPOILocation(bearing);
				 		        valPoi.setLocation(poi.getLocation());
				 		        
				 		        m_hashVisiblePOIS.put(poi.getSkiArea(), valPoi);
				 				m_hashPOIDistanceOrderedList.put(cnt + "", distanceMt+"|"+poi.getSkiArea());
				 				cnt++;
				        	}
				        }
				        else
				        {
				        	
					        // Distance and bearing are stored on the POI for
					        // FillDisplayPOIHashTable and the radar.
					        poi.setDistanceFromObserver(distanceMt);
					        poi.setBearingForPOILocation(bearing);
					        
					        m_hashVisiblePOIS.put(curIdPoi, poi);
							m_hashPOIDistanceOrderedList.put(cnt + "", distanceMt+"|"+curIdPoi);
							cnt++;
				        }
				    }
				}
			}
			
			
			
			// A quarter of the screen height is the largest correction a POI can get.
			double partOfScreen = m_display.getCurrentHeight()/4;
			
			//calcoliamo la compensazione da dare nell'eventualita' che l'altezza di due icone sia minore del rapporto della distanza
			
			Enumeration<String> en = m_hashVisiblePOIS.keys();
			while (en.hasMoreElements()) 
			{   
				curIdPoi = en.nextElement();
				poi = m_hashVisiblePOIS.get(curIdPoi);
				// Example: highest 5000 m, POI at 1000 m gives 80; the farthest POI gets 0.
				poi.setPercDistance(100 - ((poi.getDistanceFromObserver() / highestDistance) * 100));
				// With a 480 px screen, 80 percent of 120 px gives a correction of 96 px.
				poi.setDistanceCorrector((poi.getPercDistance() * partOfScreen)/100);
				m_hashVisiblePOIS.put(curIdPoi, poi);
			}
			

			// Bubble sort over keys "0" to size-1: size-1 passes, each a full sweep swapping
			// neighbours when the first is nearer; with zero or one entry no pass runs.
			String entry1;
			String entry2;
			float dist1;
			float  dist2;
			
			// ordina la lista per distanza decrescente
			for (int cntAll = 0; cntAll < m_hashPOIDistanceOrderedList.size()-1; cntAll++) 
			{
				for (int cntAll2 = 0; cntAll2 < m_hashPOIDistanceOrderedList.size()-1; cntAll2++) 
				{
					entry1 = m_hashPOIDistanceOrderedList.get(cntAll2 + "");
					entry2 = m_hashPOIDistanceOrderedList.get(cntAll2 + 1 + "");
					

					// The distance is the text before the "|" separator written when the entry was
					// added.
					dist1 = Float.valueOf(entry1.substring(0, entry1.indexOf("|")));
					dist2 = Float.valueOf(entry2.substring(0, entry2.indexOf("|")));
					
					if (dist1 < dist2)
					{
						m_hashPOIDistanceOrderedList.put(cntAll2 + 1 + "", entry1);
						m_hashPOIDistanceOrderedList.put(cntAll2 + "", entry2);
					}
				}
			}
	
		}
	}



	
	
	/**
	 * Guards ForceClose so the quit dialog and its event are issued only once.
	 */
	private boolean m_forceClosing=false;	
	
	private void ForceClose()
	{
		if (!m_forceClosing)
		{
			m_forceClosing=true;
			
			Map<String, String> data = new HashMap<String, String>();
			data.put("form", "AR");
			data.put("orientation", m_descOrientation);
			FlurryAgent.onEvent(Events.ERROR_FORCE_CLOSE, data);	
		
			ShowOneButtonDialog("An error occured, press OK to quit program.", "OK", DIALOG_CODE_ERROR_OCCURED);
		}
	}
	

	/**
	 * Dispatches taps by view id after the base class handles them.
	 */
	public void ButtonClickHandler(View view) 
	{
		super.ButtonClickHandler(view);

		switch (view.getId()) 
		{	
			case R.id.btnNotifiche:
			{
				ShowNotifications();
				break;
			}
			case R.id.btnPerfCheck:	
			{
				ApriSkiPerf();
				break;
			}
			case R.id.btnMappa: 
			{
				ShowPOIsOnMap();
				break;
			}
			case R.id.btnTracceGPS:	
			{
				ApriGestoreTracce();
				break;
			}
			case R.id.btnOpt: 
			{
				ShowOptions();
				break;
			}
			case R.id.btnSos: 
			{
				InviaSOS();
				break;
			}	
			case R.id.btnGps: 
			{
				launchGPSOptions();
				break;
			}
			case R.id.btnRadius:
			{
				ShowRadiusSeekBar();
				break;
			}
			default:
				break;
		}
	}
	
	
	private void InviaSOS()
	{
		// Both the location bean and its inner location must exist; otherwise a toast reports that
		// no satellite fix is available.
		if (m_sensors.getLocation() != null && m_sensors.getLocation().getLocation() != null)
		{
			ShowSOSDialog(m_sensors.getLocation().getLocation());
		}
		else
		{
			MessageToast(getString(R.string.messagetoast_satelliti_non_agganciati));
		}
		
	}

	private void ApriGestoreTracce()
	{
        Intent intent = new Intent(getApplicationContext(), ElencoTracce.class);
        startActivity(intent);
	}
	
	private void ApriSkiPerf()
	{
		Intent intnt = new Intent(this, SchedaPreMySki.class); 
		startActivity(intnt);
	}

	
	private void ShowNotifications()
	{
		Intent intnt = new Intent(this, ElencoNotifiche.class); 
		startActivity(intnt);
	}
	
	
	
	

	
	
	private void ChangeGPSIconVisibility(boolean _hide)
	{
		LinearLayout linLayGps = (LinearLayout)fV(R.id.linearLayoutGpsOptionsButton);
		// INVISIBLE keeps the button's space in the layout, so other buttons do not move.
		linLayGps.setVisibility(_hide ? View.INVISIBLE : View.VISIBLE);
	}
	
	
	private void SetImagesForButtons()
	{
		ImageButton imgCredits = (ImageButton)fV(R.id.btnCredits);
		ImageButton imgMap = (ImageButton)fV(R.id.btnMappa);
		ImageButton imgOpt = (ImageButton)fV(R.id.btnOpt);
		ImageButton imgGps = (ImageButton)fV(R.id.btnGps);
		ImageButton imgPerfCheck = (ImageButton)fV(R.id.btnPerfCheck);
		ImageButton imgNotifiche = (ImageButton)fV(R.id.btnNotifiche);
		ImageButton imgTracceGPS = (ImageButton)fV(R.id.btnTracceGPS);
		
		
		
		Bitmap bit;
		int idInfo = 0;
		int idMap = 0;
		int idOpt = 0;
		int idGps = 0;
		int idPrfChk = 0;
		int idNotifiche = 0;
		int idTracceGPS = 0;
		
		// Every size from 0 to 3 uses the same 1.5x icons; each is rotated by 0 degrees.
		switch (m_display.getDisplaySize()) {
		case 0:
		case 1:
		case 2:
		case 3:
			idInfo = R.drawable.icona_info_1_5x;
			idMap = R.drawable.icona_maps_1_5x;
			idOpt = R.drawable.icona_conf_1_5x;
			idGps = R.drawable.icona_nogps_1_5x;
			idPrfChk = R.drawable.icona_myski_1_5x;
			idNotifiche = R.drawable.icona_newsw_1_5x;
			idTracceGPS = R.drawable.gps_tracks_1_5x;
			
			break;
		}
		
		bit = BitmapFactory.decodeResource(getResources(), idInfo);
		bit = ImageUtils.RotateBitmap(bit, 0);		
		imgCredits.setImageBitmap(bit);
		
		
		bit = BitmapFactory.decodeResource(getResources(), idMap);
		bit = ImageUtils.RotateBitmap(bit, 0);
		imgMap.setImageBitmap(bit);
		
		
		bit =BitmapFactory.decodeResource(getResources(), idOpt);
		bit = ImageUtils.RotateBitmap(bit, 0);
		imgOpt.setImageBitmap(bit);
		
		
		bit =BitmapFactory.decodeResource(getResources(), idGps);
		bit = ImageUtils.RotateBitmap(bit, 0);
		imgGps.setImageBitmap(bit);
		
		bit =BitmapFactory.decodeResource(getResources(), idPrfChk);
		bit = ImageUtils.RotateBitmap(bit, 0);
		imgPerfCheck.setImageBitmap(bit);
		
		bit =BitmapFactory.decodeResource(getResources(), idNotifiche);
		bit = ImageUtils.RotateBitmap(bit, 0);
		imgNotifiche.setImageBitmap(bit);
		
		bit =BitmapFactory.decodeResource(getResources(), idTracceGPS);
		bit = ImageUtils.RotateBitmap(bit, 0);
		imgTracceGPS.setImageBitmap(bit);		
		
		// The radius button shows the current radius in km, for example 2800 m as 2.8.
		SetImageForRadiusButton(m_sensors.getRadiusMt()/1000.0);

	}
	
	
	private void SetImageForRadiusButton(double _radius)
	{
		int idRad = 0;
		// Text size is chosen per display size below: 10 for size 0, 12 for sizes 1 and 3, 11 for
		// size 2.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.DKGRAY);
		

		
		switch (m_display.getDisplaySize()) {
		case 0:			
			paint.setTextSize(10);
			idRad = R.drawable.icona_dist_1_5x;
			
			break;
			
		case 1:
		case 3:
			paint.setTextSize(12);
			idRad = R.drawable.icona_dist_1_5x;
			
			break;
			
		case 2:
			paint.setTextSize(11);
			
			idRad = R.drawable.icona_dist_1_5x;
			break;
		}
		
		
		// A mutable copy is required before drawing the text with a Canvas.
		Bitmap bit = BitmapFactory.decodeResource(getResources(), idRad).copy(Bitmap.Config.ARGB_4444, true);
		
		Canvas c = new Canvas(bit);
		Rect rect = new Rect();
		// The text is measured so it can be centered horizontally.
		paint.getTextBounds((_radius + "Km"), 0,(_radius +"Km").length(), rect);
		
		// Example: 60 px bitmap and 30 px text give x = 15; y is the text height plus a fifth of
		// the width.
		c.drawText(_radius + "Km", (bit.getWidth()- rect.width())/2, rect.height() + bit.getWidth()/5, paint);
		
		bit = ImageUtils.RotateBitmap(bit, 0);	

		ImageButton imgRad = (ImageButton)fV(R.id.btnRadius);
		imgRad.setImageBitmap(bit);
	}

	
	
		
	private void launchGPSOptions() 
	{
		
		Map<String, String> attributes = new HashMap<String, String>();				
		attributes.put("orientation", m_descOrientation);
		FlurryAgent.onEvent(Events.EVENT_POSITION_OPTIONS, attributes);
		
		
        // Opens the system location source settings screen.
        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ); 
        startActivity(myIntent);
	}
	



	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		// Delegates to SensorsUtils, which calls back the interface set in onCreate to show the
		// low-accuracy toast.
		sensorsUtils.TestSensorAccuracy(sensor, accuracy);
	}




	public void onSensorChanged(SensorEvent evt) {
		// Events arriving while paused are dropped, so m_sensors keeps its last values until
		// resume.
		if (!m_onPause)
		{
			m_sensors = sensorsUtils.SetSensorValues2(evt, m_sensors);
		}
	}

	
	
    /**
     * Loads the bundled POI file into the database on first start, all inside one transaction.
     */
    private class FirstLoadPOITask extends AsyncTask<Integer, Integer, Boolean>
    {
    	/**
    	 * Carries the result from the worker thread to onPostExecute.
    	 */
    	private POIRefreshResultBean taskResult;
    	private Context m_Context;
    	

    	/**
    	 * The database argument is not stored; the task uses the activity's own database object.
    	 */
    	public FirstLoadPOITask(DBClass _db, Context _ctx)
    	{
    		super();
    		m_Context = _ctx;
    		
    	}
    	

		@Override
		protected Boolean doInBackground(Integer... params) 
		{
			// i ends as the number of POIs inserted plus the number of type rows processed, which
			// becomes the reported count.
			boolean okInsert = true;
			int i = 0;
			
			// Reads POIs, types and version from the assets stream in one pass.
			POIDownloader poiDownloader = new POIDownloader();
			taskResult = poiDownloader.LoadVectors(getInputStreamAssetsPOIs(m_Context));
			if (taskResult.isResultOK())
			{
				String lastPOIUpdate = poiDownloader.getPOIVersion();
				
				Enumeration<POIBean> e = poiDownloader.getPOIs();
					
				
				// The database is opened here and closed after the transaction ends, on the worker
				// thread.
				m_db.OpenDb();
				
			    // Nothing is committed unless setTransactionSuccessful is reached; endTransaction
			    // in finally otherwise rolls everything back.
			    m_db.getDatabase().beginTransaction();
				
				try
				{
					// A count of zero is treated as a failed insert.
					i = m_db.ExecuteMassivePOIInsert(e);
					if (i > 0)
					{
						okInsert = true;
					}else
					{
						okInsert = false;
					}
					
					
			    	
					Enumeration<POITypeBean> et = poiDownloader.getPOITypes();
					
					// Collects type ids such as "3,5," and strips the last comma, so types are
					// deleted before reinsertion and a rerun does not duplicate them.
					String wherecnd = "";
					
					POITypeBean typeBean;
					while (et.hasMoreElements())
					{
						typeBean = et.nextElement();
						wherecnd += typeBean.getIdType()+",";
					}
					
					if (!wherecnd.equals(""))
					{
						okInsert = okInsert && m_db.ExecuteUpdate("delete from PointTypeDescription where id_pointtype in (" + wherecnd.substring(0, wherecnd.length()-1)  + ")");
					}
					
					et = poiDownloader.getPOITypes();
			    	POITypeBean poiType;
					// Stops at the first failed insert.
					while (et.hasMoreElements() && okInsert)
					{
						i++;
						poiType = et.nextElement();
						if (okInsert)
						{
							// Single quotes in descriptions are doubled to keep the SQL literal
							// valid.
							okInsert = m_db.ExecuteUpdate("insert into PointTypeDescription (id_pointtype, description, sort_field) values ("
	                                      + poiType.getIdType() + ",'"
	                                      + poiType.getDescription().replace("'", "''") + "',"
	                                      + poiType.getOrdinamento() + ")");
						}
					}
					if (okInsert)
					{
						// The POI version is recorded only after all inserts succeeded.
						okInsert = m_db.ExecuteUpdate("update Configuration set lastPOIupdate = '" + lastPOIUpdate + "'");
					}
					if (okInsert)
					{
						m_db.getDatabase().setTransactionSuccessful();
					}
				}catch (Exception e1)
				{
					taskResult.setResultOK(false);
					taskResult.setResultMessage("Error during initial POI loading");
					taskResult.setReceivedPOIs(0);
				}finally
				{
					// Runs whether or not an exception occurred, ending the transaction before the
					// database is closed.
					m_db.getDatabase().endTransaction();
				}
				
				m_db.CloseDb();
				
				if (okInsert)
				{
					taskResult.setReceivedPOIs(i);
				}
				else
				{
					taskResult.setResultOK(false);
					taskResult.setResultMessage("Error while saving POI");
					taskResult.setReceivedPOIs(0);
				}
			}
			else
			{
				taskResult.setResultOK(false);
				taskResult.setResultMessage("Error during initial POI loading");
				taskResult.setReceivedPOIs(0);
			}
				
			return taskResult.isResultOK();
    	}
    	
    	
    	
    
        
          @Override
          protected void onPostExecute(Boolean res) 
          {
        	  // Runs on the UI thread, so the dialog can be closed and views updated here.
        	  CloseSimpleProgressDialog();
        	  if (res)
        	  {
	              // Turns on the startup delta update, so later launches check for new POIs
	              // through LoadSettings.
	              m_db.FastExecuteUpdate("update configuration set updateStartUp = 1 ");
	          	  
		  			LoadPOIFromDB();
					UpdateVisiblePOIList();
					
					
					// The update offer is skipped offline or while the exit dialog is open.
					if (!Globals.isOnCloseDialog() && isOnline())
					{ 
						ShowTwoButtonsDialog("Initial POIs setup completed.\n\nDo you want to download POIs update? ", "Update", "Cancel", DIALOG_CODE_UPDATE_POIS);
					}
          }else
          {
        	  MessageToast("Error while inserting POIs");
          }
        }
    }
	
	
	
}
