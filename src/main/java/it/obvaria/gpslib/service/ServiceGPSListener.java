/*
 * Runs an Android service that listens to GPS fixes, NMEA sentences and satellite status, filters
 * each fix, and drives track recording with manual pause, auto-pause and resume. onLocationChanged
 * checks each raw fix for accuracy, passes it to LibGPSLocationValidator and updates an idle-range
 * counter. It then routes the fix to saving through LibGpxUtils, to speed averaging, and to the
 * client through the LinkToGPSServiceInterfaces link. GGA and GSA sentences supply the altitude,
 * geoid and DOP values that later fixes use. A 30-second watchdog mirrors track state into
 * preferences, so CaricaDati can resume a recording written less than 15 minutes ago.
 * StartListener must run before StartRecording for fixes to arrive, and settings go to and from
 * the GPSConfig table.
 */
package it.obvaria.gpslib.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import it.obvaria.gpslib.beans.AveragedValuesBean;
import it.obvaria.gpslib.beans.DOPBean;
import it.obvaria.gpslib.beans.TempTableDataBean;
import it.obvaria.gpslib.beans.TrackFilterResult;
import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.db.LibDBClass;
import it.obvaria.gpslib.interfaces.CurrentTrackDataTimerInterface;
import it.obvaria.gpslib.interfaces.FlurryInterface;
import it.obvaria.gpslib.interfaces.HandleMessageInterface;
import it.obvaria.gpslib.interfaces.LinkToGPSServiceInterfaces;
import it.obvaria.gpslib.interfaces.LiveTrackingTimerInterface;
import it.obvaria.gpslib.interfaces.ServiceEventsInterface;
import it.obvaria.gpslib.tasks.CurrentTrackDataTimerTask;
import it.obvaria.gpslib.tasks.LiveTrackingTimerTask;
import it.obvaria.gpslib.utils.AlarmUtils;
import it.obvaria.gpslib.utils.HandleMessage;
import it.obvaria.gpslib.utils.JsonUtils;
import it.obvaria.gpslib.utils.LibGPSLocationValidator;
import it.obvaria.gpslib.utils.LibGPSUtils;
import it.obvaria.gpslib.utils.LibGpxUtils;
import it.obvaria.gpslib.utils.LibLog;
import it.obvaria.gpslib.utils.LibSuperExceptionHandler;
import it.obvaria.gpslib.utils.LibUtils;
import it.obvaria.gpslib.utils.MiscUtils;
import it.obvaria.gpslib.utils.MyLog;
import it.obvaria.gpslib.utils.NotificationUtils;
import it.obvaria.gpslib.utils.PreferencesUtils;
import it.obvaria.gpslibrary.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceGPSListener extends Service implements LocationListener, GpsStatus.NmeaListener, GpsStatus.Listener {

	// ELEMENTS IDS FOR NMEA_GGA: $GPGGA,1355.977,4556.234,N,01202.685,E,1,07,1.3,522.5,M,44.5,M,,*66
	// ELEMENTS IDS FOR NMEA_GSA: $GPGSA,A,3,07,05,06,13,15,23,24,28,,,,,2.6,1.3,2.3*30

    private static final int altitude_element_id 	= 9;
    /**
     * Indices into the comma-split sentence, with index 0 being the $GPGGA tag itself: in the GGA
     * example above, index 9 is the altitude 522.5 and index 11 is the geoid separation 44.5.
     */
    private static final int geoid_element_id 	= 11;
    /**
     * For GSA, indices 3 to 14 hold up to twelve satellite ids, so 15, 16 and 17 land on PDOP 2.6,
     * HDOP 1.3 and the VDOP field 2.3*30, whose checksum suffix onNmeaReceived strips.
     */
    private static final int hdop_element_id 	= 16;
    private static final int pdop_element_id 	= 15;	
    private static final int vdop_element_id 	= 17;

    /**
     * Matched with startsWith, so any other sentence type is ignored apart from setting foundSats.
     */
    private static final String NMEA_GGA 		= "$GPGGA";
    private static final String NMEA_GSA 		= "$GPGSA";

	/**
	 * Id passed to startForeground, so each start replaces the same notification.
	 */
	static final int mServiceNotificationID = 1234;				
	
	/**
	 * Keys shared by GetSettings and SetParameters; they also match the GPSConfig column names
	 * written in SaveSettings.
	 */
	public static final String PARAMETER_SOUND_EFFECTS 			= "sound_effects"; 
	public static final String PARAMETER_AUTO_PAUSE 			= "auto_pause"; 
	public static final String PARAMETER_AUTO_PAUSE_LEVEL 		= "auto_pause_level"; 
	public static final String PARAMETER_DETAIL_LEVEL 			= "detail_level"; 
	public static final String PARAMETER_USE_GEOID 				= "use_geoid"; 
	public static final String PARAMETER_RUN_GPS_ON_STARTUP 	= "run_gps_on_startup"; 
	public static final String PARAMETER_LOW_PASS_FILTER_LEVEL 	= "low_pass_filter_level"; 
	
	/**
	 * Boolean options travel as 1 or 0; SetParameters treats any other integer as off.
	 */
	public static final int PARAMETER_ON = 1; 
	public static final int PARAMETER_OFF = 0;

	/**
	 * Action of the local broadcast that SendLiveTrack sends on each live-tracking tick.
	 */
	public static String LIVE_TRACKING_LOCAL_BROADCAST_MESSAGE = "LiveTrackingLocalBroadcastMessage";
	
	//*******************************
	// HANDLER MESSAGES
	//*******************************

	private static final int MSG_START_GPS_LISTENER = 0;
	/**
	 * MSG_LIVE_TRACKING_OK carries last_sent_id_track as a string in its data bundle;
	 * _handleMessage parses it.
	 */
	public static final int MSG_LIVE_TRACKING_OK =  1;
	public static final int MSG_LIVE_TRACKING_KO =  2;
	private static final int MSG_LIVE_TRACKING_SEND = 3;
	
	/**
	 * Number of consecutive near-identical fixes that triggers auto-pause; SetParameters
	 * overwrites it from autoPauseLevels, e.g. level 3 gives 20.
	 */
	public static int MAX_LOCATIONS_IN_RANGE = 10;

    /**
     * In metres: a new fix closer than this to the last saved fix counts toward the idle counter
     * and is not used for speed.
     */
    public static final float MIN_DISTANCE_PAUSE = 2.78f;
    
    /**
     * On a satellite-status event, the fix flag stays true only if the last location arrived
     * within this many milliseconds.
     */
    private static final int INACTIVITY_MAX_MILLISECONDS = 10000; 

    // DEFAULTS
    public static final int[] autoPauseLevels 		= new int [] {60,  45,  30,  20,  10, 5};
    /**
     * autoPauseLevels is indexed by currAutoPauseLevel. detailLevelsTime and detailLevelsDist
     * share the index currDetailLevel: the default 5 gives min_time 3000 ms and min_distance 4 m.
     */
    public static final long[] detailLevelsTime  	= new long [] {20000, 15000, 12000, 8000, 5000, 3000, 2000, 1000};
  	public static final float[] detailLevelsDist 	= new float[] { 25f,   20f,   15f,  8f,   6f,  4f,  2f,   1f};
  	/**
  	 * Indexed by currLowPassFilterLevel; the default 2 yields 10, which is passed to
  	 * getCurrentTrackDatas.
  	 */
  	public static final double[] lowPassFilterLevels= new double[] { 2f,    5f,   10f, 15f,  30f}; // the third is the default

  	/**
  	 * Key in soundsMap, alongside LOOSE_SIGNAL and GAIN_SIGNAL; SoundEffect compares these keys to
  	 * avoid playing the same sound twice in a row.
  	 */
  	private static final int LOW_BATTERY = 2;

  	/**
  	 * Delay after setHasSatellitesCheck before the no-satellites callback may fire.
  	 */
  	private static final int CHECK_FOUND_SATS_INTERVAL = 5 * 1000;

  	//*******************************
	// STATIC ACCURACY FILTER STUFF
  	//*******************************
	
	public static boolean 	isAccuracyFiltered = true;
	/**
	 * Fixes whose reported accuracy in metres exceeds this are never saved, but they still update
	 * the last location and the display.
	 */
	public static float 	max_accuracy_allowed = 128;
	public static boolean 	use_geoid_correction = true; 
	/**
	 * onNmeaReceived sets this once a GGA altitude parses; while it is true, onLocationChanged
	 * replaces the fix altitude with GGA_ALTITUDE. FinallyStartListener resets it on each start.
	 */
	public static boolean 	IS_NMEA_ALTITUDE = false; 
	
	/**
	 * Set from the BOOT_COMPLETED extra; when there is no recent recording to resume, CaricaDati
	 * then stops the service.
	 */
	private static boolean IS_ON_REBOOT = false;

	private static final int LOOSE_SIGNAL = 0;
	private static final int GAIN_SIGNAL = 1;

    private static final String STOP_LISTENING = "StopListening";
    private static final String START_RECORDING = "StartRecording";
    private static final String STOP_RECORDING = "StopRecording";
    private static final String PAUSE_RECORDING = "PauseRecording";
    private static final String RESUMED_RECORDING = "ResumedRecording";
    private static final String KILLED_SERVICE_WHILE_RECORDING = "KilledServiceWhileRecording";

	/**
	 * Optional analytics sink; every event call checks it for null, so it may be set at any time.
	 */
	FlurryInterface flurryInterface = null; 
	
	/**
	 * Notification icon and message resource ids, -1 until set; they are persisted in resume
	 * preferences so a restarted service can rebuild its foreground notification.
	 */
	int notifDrawableIcon = -1;
	int notifMessage = -1;

	//*******************************
	// OBJECTS
	//*******************************
	
	private Handler m_HandlerCheckHasSatellites;
	/**
	 * Smooths the speed values sent to onCurrentSpeed; cleared along with the other recording
	 * variables.
	 */
	private AveragedValuesBean m_averageValues;
	private SoundPool soundPool;
	/**
	 * Maps the sound keys to SoundPool sample ids.
	 */
	private HashMap<Integer, Integer> soundsMap;
	JSONObject settingsObject = null;
	private Runnable checkHasSatellites;
	private Handler mHandler;
	/**
	 * Daemon timers that run the live-tracking and current-track-data tasks; both are created once
	 * in CaricaDati.
	 */
	private Timer mLiveTrackingTimer, mCurrentTrackDataTimer; 
	private PowerManager.WakeLock mWakeLock;
	
	ServiceEventsInterface serviceEventInterface = null; 
	
	private LibDBClass m_db = null;
	private LibGpxUtils m_gpx = null;

	//*******************************
	// VARS
	//*******************************
	
	private boolean m_isLiveTracking = false;

	/**
	 * Owner id and description, stored with the resume preferences and restored on resume.
	 */
	private String m_idOwner = "";
	private String m_descOwner = "";
	
	// alarm to resume recording
	AlarmUtils alarmUtils = null;
	
	// current track data task		
	private CurrentTrackDataTimerTask mCurrentDataTask = null;
	
	// last current track result 
	TrackFilterResult m_trackResult = null;

	// live tracking task
	private LiveTrackingTimerTask mLiveTracking = null;
	// last point sent 
	private int m_LastSentLiveIdTrack = 0;   
	/**
	 * Offset added to m_LastSentLiveIdTrack when the last sent point is reported, e.g. 40 previous
	 * points plus 12 sent gives 52.
	 */
	private int m_previousLiveTrackingPoints = 0;

	/**
	 * Returned by onBind; clients call getService on it to reach this instance.
	 */
	private final IBinder mBinder = new ServiceGPSListenerBinder<ServiceGPSListener>(this);
	
	/**
	 * Recording and paused are separate flags. StartRecording sets recording and clears pause. A
	 * pause sets m_onPause, through onGPSIdleInRange or setOnPause, and StopRecording(true) clears
	 * recording.
	 */
	private boolean m_isRecording = false;
	private boolean m_onPause = false;
	/**
	 * Count of points saved in the current track; LogSavingTrack increments it on each save.
	 */
	private int m_currentIdTrack = 0;
	
	private LinkToGPSServiceInterfaces link = null;
	
	private long m_startPauseMillis = 0; // the time of start of a pause
	/**
	 * getWholePausedMs sums this list to give the paused share of the recording time.
	 */
	ArrayList <Long> m_pausedRecTimes;   // the array of times in millis of pauses
	
	/**
	 * Start of the recording clock, set on the first speed calculation; while it is zero, the time
	 * updates and pause dating are skipped.
	 */
	private long m_fistLocationMillis = 0;
	
	/**
	 * m_lastLocation and m_prevLocation are the last two fixes, used for speed. They are dropped
	 * when the fix is lost, so a speed never spans a gap.
	 */
	private Location m_lastLocation = null;
	private long m_lastLocationMillis = 0;
	
	private Location m_prevLocation = null;
	private long m_prevLocationMillis = 0;
	
	/**
	 * Last point actually saved while recording; covered distance is accumulated from it.
	 */
	private Location m_lastSavedLocation = null;
	private long m_lastSavedLocationMillis = 0;

    /**
     * Last auto-pause status: -1 none, 0 still, 1 moving, and 2 set by StartRecording when it
     * resumes from a pause.
     */
    private int m_lastGPSIdleStatus = -1;	
    
    private float m_coveredDistance = 0;
    
    /**
     * Set when a pause begins after the clock has started; the next saved location records the
     * pause length and clears it.
     */
    private boolean m_saveMillisPausedOnNextLocation = false;

	/**
	 * Current settings; SetParameters updates them and derives MAX_LOCATIONS_IN_RANGE, min_time
	 * and min_distance from the levels.
	 */
	private boolean soundEffectsOn = true;
	private boolean autoPause = true;
	private int currAutoPauseLevel = 3; // the default
	private int currDetailLevel = 5; // the default
	private boolean useGeoidCorrection = true; 
	private boolean runGpsOnStartup = true;
	private int currLowPassFilterLevel = 2; // the default
	
	/**
	 * Key of the sound played last; SoundEffect skips a repeat of it, so each signal change plays
	 * only once.
	 */
	private int lastPlayedSound = -1;	

	private boolean isOnForegroundMode = false;
	
	/**
	 * Single thread that runs Watchdog2 at a fixed rate.
	 */
	private final ScheduledExecutorService watchdogScheduler = Executors.newScheduledThreadPool(1);
	
	/**
	 * True between a successful FinallyStartListener and StopListener; it prevents a second
	 * registration.
	 */
	private boolean m_GPSWorking = false;
	private boolean m_GPSFix = false;
	
	// status of GPS Localization Setting 
	private boolean GPSLocalizationSettingEnabled = false;
	
	/**
	 * Minimum interval between saved fixes, passed to LibGPSLocationValidator; min_distance comes
	 * from the same detail level.
	 */
	public long min_time = 8000;
	public float min_distance= 8f;
	/**
	 * Number of upcoming savable fixes to drop; while it is positive, altitude averaging is also
	 * skipped.
	 */
	private int skip_n_locations = 0;
	
	/**
	 * Latest GGA geoid separation and altitude; each value persists until the next sentence with a
	 * non-empty field.
	 */
	public double GGA_GEOID_HEIGHT = 0;
	public double GGA_ALTITUDE     = 0;

	/**
	 * Latest DOP values parsed from GSA sentences; this same instance is passed to the validator
	 * and to every save.
	 */
	private DOPBean dop = new DOPBean();	
	
	/**
	 * issuedNotFoundSatsDialog tells UpdateSats to close the dialog once a satellite appears.
	 * foundSats is set by any NMEA sentence or satellite and reset by StopListener.
	 */
	private boolean issuedNotFoundSatsDialog = false;
	private boolean foundSats = false;
	/**
	 * Averages altitude over up to four values while a track is active; ClearLastLocation empties
	 * it.
	 */
	private AveragedValuesBean gpsElevations = new AveragedValuesBean();
	
	public boolean isGpsOnStartup() {
		return runGpsOnStartup;
	}
	
	/**
	 * Looks up the filter strength for the current level, e.g. level 2 returns 10.
	 */
	public double getLowPassFilterLevel() {
		return lowPassFilterLevels[currLowPassFilterLevel]; 
	}
	
	/**
	 * Sets how many of the next savable fixes are discarded; onLocationChanged counts the value
	 * down.
	 */
	public void setSkipLocations(int skip) {
		skip_n_locations = skip;  
	}

	/**
	 * Dispatches service messages: restart the GPS listener after RestartListener, report a
	 * confirmed live-tracking upload to the client, or broadcast a live-tracking send tick.
	 */
	private void _handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_START_GPS_LISTENER:
			// Re-arms the watchdog and the foreground notification first, because StopListener
			// cancelled both before this message was posted.
			TestAndStartWatchdog();
			if (!isOnForegroundMode)
				SetForegroundMode(notifDrawableIcon, notifMessage, true, null);
			if (FinallyStartListener(getApplicationContext(), 0, 0)) {
				ServiceLog("Restart Listener !"); 
			}
        	break;
		case MSG_LIVE_TRACKING_OK:
			if (link!=null) {
				if (msg.getData()!=null && msg.getData().getString("last_sent_id_track")!=null) {
					// The id arrives as a string; the reported value adds the points sent in
					// earlier sessions.
					m_LastSentLiveIdTrack = Integer.parseInt(msg.getData().getString("last_sent_id_track"));
					link.onLastLiveSentIdTrack(m_LastSentLiveIdTrack + m_previousLiveTrackingPoints);
				}
			}
			break;
		case MSG_LIVE_TRACKING_SEND:
			SendLiveTrack();
			break;
		
		}
	}
	
	/**
	 * Averages two speeds for the new fix, one measured from the fix before last and one from the
	 * last fix, so a single noisy leg counts for half. distanceTo gives metres, which are divided
	 * by 1000 for getSpeed. Two earlier fixes are needed, so the first two fixes after a start or
	 * a fix loss give no speed.
	 */
	private void CalculateSpeed(Location newLocation, long locationMillis) {
	    if (m_lastLocation != null && m_prevLocation != null) {
	    	// The recording clock starts at the first fix that has two predecessors.
	    	if (m_fistLocationMillis==0) m_fistLocationMillis = System.currentTimeMillis(); 
	        float coveredDistance = m_lastLocation.distanceTo(newLocation);
	        float coveredDistanceFromPrev = m_prevLocation.distanceTo(newLocation);
	        if (link!=null) {
	        	// average between (i-1) * (i+1)
	        	link.onCurrentSpeed(m_averageValues.InsertValueWhileRecording(((LibGPSUtils.getSpeed(m_prevLocationMillis, locationMillis, 0, coveredDistanceFromPrev/1000)+LibGPSUtils.getSpeed(m_lastLocationMillis, locationMillis, 0, coveredDistance/1000))/2), false));
	        }
	    }    
	}

	public void CleanTempTrack() {
		m_gpx.CleanTempTrack();
	}

	public void CleanTempWaypoints() {
		m_gpx.CleanTempWaypoints();
	}
	
	/**
	 * Consecutive fixes within MIN_DISTANCE_PAUSE of the last saved fix; a saved moving fix or
	 * StartRecording resets it.
	 */
	private int m_curLocationInRangeCounter = 0; 
	public void ClearInRangeCounter() {
		m_curLocationInRangeCounter = 0; 
	}

	/**
	 * Filter state for onLocationChanged, kept apart from m_lastLocation, which is used for speed
	 * and display; ClearLastLocation clears it.
	 */
	private Location mLastSavedLocation = null;
	private long mLastSavedLocationMillis = 0;
	private Location mLastLocation = null;
	private long mLastLocationMillis = 0;

	public void ClearLastLocation() {
		mLastLocation = null;
		mLastLocationMillis = 0;
		mLastSavedLocation = null;
		mLastSavedLocationMillis = 0;
		m_curLocationInRangeCounter = 0;
		gpsElevations.clear();
	}
	
	/**
	 * Returns all per-track state to that of a fresh recording, including resume preferences and
	 * the elevation average. The recording-time runnable is stopped first, so it cannot report
	 * stale values.
	 */
	public void ClearRecVariables() {
		ServiceLog("ClearRecVariables");
		mHandlerRecordingTime.removeCallbacks(updateRecordingTime);
		m_currentIdTrack = 0;
		m_lastLocation = null;
		m_lastLocationMillis = 0;
		m_prevLocation = null;
		m_prevLocationMillis = 0;
		m_lastSavedLocation = null;
		m_coveredDistance = 0;
		lastPlayedSound = -1;
		m_fistLocationMillis = 0;
		m_lastGPSIdleStatus = -1;
		m_saveMillisPausedOnNextLocation = false;
		// Creates the containers if they do not exist yet, and otherwise empties them.
		if (m_pausedRecTimes!=null) m_pausedRecTimes.clear();
		else m_pausedRecTimes = new ArrayList <Long>();
		if (m_averageValues!=null) m_averageValues.clear();
		else m_averageValues = new AveragedValuesBean();
		ClearLastLocation();
		ClearResumePreferences();
		m_previousLiveTrackingPoints = 0;
		m_LastSentLiveIdTrack = 0;
		m_trackResult = null;
		m_curLocationInRangeCounter = 0;
	}	

	private void ClearResumePreferences() {
		ServiceLog("ClearResumePreferences");
		PreferencesUtils prefUtils = new PreferencesUtils(getApplicationContext());
		prefUtils.ClearPreferences();
	}

	/**
	 * Ends the track outright rather than pausing it, resets all track state, then plays the
	 * low-battery sound and notifies the event interface and the client.
	 */
	private void EndRecordingLowBatt() {
		StopRecording(false);
		ResetTimersAndLog();
		if (soundEffectsOn)
	        SoundEffect(LOW_BATTERY);
		if (serviceEventInterface!=null)
			serviceEventInterface.SaveTrackForLowBattery();
		if (link!=null) link.onDialogTooLowBattery();
	}

	/**
	 * Registers for GPS fixes with zero minimum time and distance, plus the status and NMEA
	 * listeners. Returns true only when it registers now; if the listener is already working it
	 * returns false and does nothing. On any exception m_GPSWorking stays false, so a later call
	 * will try again.
	 */
	private synchronized boolean FinallyStartListener(Context _context, long _minTime, float _minDistance) {
		if (!m_GPSWorking) {
			SetCheckSatellitesHandler();
	    	IS_NMEA_ALTITUDE = false;
    		// Configures altitude averaging to use four values with a maximum delta of 10000.
    		gpsElevations.setMaxDelta(10000);
			gpsElevations.setNumElements(4);
	    	boolean ret = true;
			LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
		        // current status of gps sensor
				GPSLocalizationSettingEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		        ServiceLog("Adding GpsStatusListener updates");
		        locationManager.addGpsStatusListener(this);
		        locationManager.addNmeaListener(this);
			}
			catch (Exception ex) {
				MyLog.e("ServiceGPSListener.FinallyStartListener: "+MiscUtils.getStackTrace(ex));
				ex.printStackTrace();
				ret = false;
			}
	    	m_GPSWorking = ret;
	    	return ret;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Builds the one-shot runnable that reports missing satellites; setHasSatellitesCheck
	 * schedules it.
	 */
	private void SetCheckSatellitesHandler() {
		m_HandlerCheckHasSatellites = new Handler();
	    checkHasSatellites = new Runnable() {
			public void run() {
				if (!foundSats) {
					onSatellitesNotDetected();
					issuedNotFoundSatsDialog = true;
				}
				// Removes any other pending posts of the runnable, so one scheduling leads to at
				// most one report.
				m_HandlerCheckHasSatellites.removeCallbacks(checkHasSatellites);
			}
	    };
	    
	}

	public int getCurrentIdTrack() {
		return m_currentIdTrack;
	}

	public TrackFilterResult getCurrentTrackData() {
		return m_trackResult;
	}
	
	public String getDescOwner() {
		return m_descOwner;
	}
	
	public String getIdOwner() {
		return m_idOwner;
	}
	
	public int getLastIdleStatus() {
		return m_lastGPSIdleStatus;
	}

	public Location getLastLocation() {
		return m_lastLocation;
	}
	
	public LinkToGPSServiceInterfaces getLink() {
		return link;
	}
	
	public Handler getMessageHandler() {
		return mHandler;
	}

	public int getPreviousLiveTrackingPoints() {
		return m_previousLiveTrackingPoints;
	}
	
	public ServiceEventsInterface getServiceEventInterface() {
		return serviceEventInterface;
	}

	/**
	 * Exports settings for clients, with boolean options as the strings 1 or 0 and levels as ints.
	 * SetParameters reads both forms with getInt, which accepts numeric strings. Returns null if
	 * building the JSON fails.
	 */
	public JSONObject GetSettings() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(PARAMETER_SOUND_EFFECTS, soundEffectsOn ? "1" : "0");	
			obj.put(PARAMETER_AUTO_PAUSE, autoPause ? "1" : "0");	
			obj.put(PARAMETER_AUTO_PAUSE_LEVEL, currAutoPauseLevel);	
			obj.put(PARAMETER_DETAIL_LEVEL, currDetailLevel);	
			obj.put(PARAMETER_LOW_PASS_FILTER_LEVEL, currLowPassFilterLevel);	
			obj.put(PARAMETER_USE_GEOID, useGeoidCorrection ? "1" : "0");
			obj.put(PARAMETER_RUN_GPS_ON_STARTUP, runGpsOnStartup ? "1" : "0");
		} catch (JSONException e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;	
	}
	
	public TempTableDataBean getTempTableDataDetails() {
		return m_gpx.getTempTableDataDetails();
	}

	/**
	 * Total paused time of the track, e.g. pauses of 12000 and 30000 ms give 42000.
	 */
	private long getWholePausedMs() {
		long ms_inc = 0;
		for (int i=0; i<m_pausedRecTimes.size(); i++) {
			ms_inc += m_pausedRecTimes.get(i);
		}	
		return ms_inc;
	}
	
	/**
	 * Reads the sticky battery intent through a null receiver, so nothing stays registered. The
	 * level is a percentage: raw 4 with scale 100 gives 4.0, which counts as low. If level or
	 * scale is missing, the level stays -1, which also counts as low. The level is reported to the
	 * client, and any exception reports the battery as not low.
	 */
	public boolean hasLowBattery() {
		boolean ret = false;
		try {
			Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int rawlevel = batteryIntent.getIntExtra("level", -1);
			double scale = batteryIntent.getIntExtra("scale", -1);
			double level = -1;
			if (rawlevel >= 0 && scale > 0) {
			  level = rawlevel / scale * 100; 
			}
			if (level<=5) {
				ServiceLog("hasLowBattery!");
				ret = true;
			}
			if (link!=null) {
				link.onBatteryLevel(level);
			}
		}
		catch (Exception ex) {
			MyLog.e("ServiceGPSListener.hasLowBattery: "+MiscUtils.getStackTrace(ex));
			ret = false;
		}
		return ret;
	}
	
	public boolean isAutoPauseEnabled() {
		return autoPause;
	}

	public boolean isGPSFix() {
		return m_GPSFix;
	}
	
	public boolean isGPSLocalizationSettingEnabled() {
		return GPSLocalizationSettingEnabled;
	}
	
	public boolean isLiveTracking() {
		return m_isLiveTracking;
	}
	
	public boolean isOnPause() {
		return m_onPause;
	}
	
	public boolean isRecording() {
		return m_isRecording;
	}
	
	/**
	 * Reads settings from the database with saving disabled, so loading does not rewrite
	 * GPSConfig.
	 */
	private void LoadSettings() {		
		try {
			ServiceLog("LoadSettings");
			SetParameters(JsonUtils.getSettings(m_db), false);
		} catch (Exception ex) {
			MyLog.e("ServiceGPSListener.LoadSettings: "+MiscUtils.getStackTrace(ex));
			ex.printStackTrace();
		}
	}
	
	private void LogSavingTrack() {
		ServiceLog("LogSavingTrack");
		// The counter increments before the point is written, so the first saved point reports 1.
		m_currentIdTrack++;
		// log saved track
		if (link!=null) {
			link.onLogSavingTrack(m_currentIdTrack);
		}
	}

	/**
	 * Called on every first-fix and satellite-status event. Sounds play only while recording, and
	 * SoundEffect plays each state change once. On fix loss the speed history is dropped, so the
	 * next speed is not computed across the gap.
	 */
	public void manageGPSStatusChanged(boolean isGPSFix) {
		if (link!=null) {
			link.onManageGPSStatus(true, isGPSFix);
		}
		if (soundEffectsOn) {
			if (m_isRecording) {
				if (isGPSFix) {
			        SoundEffect(GAIN_SIGNAL);
				}
				else {
			        SoundEffect(LOOSE_SIGNAL);
				}
			}
		}
		if (!isGPSFix) {
			// reset last location
			m_lastLocation = null;
			m_lastLocationMillis = 0;
			m_prevLocation = null;
			m_prevLocationMillis = 0;
		}
	}		

	public void MessageToast(String _text) {
		Toast.makeText(getApplicationContext(), _text, Toast.LENGTH_SHORT).show();
	}

	/*
	 * signals a completed bind
	 */
	public void OkBindCompleted() {
		ServiceLog("OkBindCompleted");
		// Replays the current state to a newly bound client: coordinates, fix status and, if a
		// track is active, its distance, point count, clocks and live-tracking progress.
		LoadSettings();
		if (link!=null) {
			if (m_lastLocation!=null && isGPSFix()) {
				link.onShowCoordinates(m_lastLocation);
			}
			link.onManageGPSStatus(true, isGPSFix());
			if (m_isRecording || m_onPause) {
				link.onCoveredDistanceMetres(m_coveredDistance);
				if (m_currentIdTrack>0) {
					link.onLogSavingTrack(m_currentIdTrack);
				}
				if (m_fistLocationMillis>0) {
					link.onUpdateRecordingTime(m_fistLocationMillis, System.currentTimeMillis());
					// While paused, effective time stops at the last saved fix instead of running
					// to the present.
					link.onUpdateRecordingTimeEffective(m_fistLocationMillis, (m_onPause? m_lastSavedLocationMillis : System.currentTimeMillis())-getWholePausedMs());
				}				
				if (m_isLiveTracking) {
					link.onLastLiveSentIdTrack(m_LastSentLiveIdTrack + m_previousLiveTrackingPoints);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		ServiceLog("onBind");
		return mBinder;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		ServiceLog("onStartCommand");
    	// A sticky restart delivers a null intent, so both the intent and its extras are checked.
    	if (intent!=null && intent.getExtras()!=null) {
    		if (intent.getExtras().get("BOOT_COMPLETED")!=null)  
    			IS_ON_REBOOT = true;
    	}
    	// CaricaDati runs only while alarmUtils is null, so repeated start commands do not
    	// initialise the service again.
    	if (alarmUtils==null) {
    		MyLog.d("is on reboot ? "+IS_ON_REBOOT);
    		CaricaDati();
    	}
        return Service.START_STICKY;
    }
	
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    // Replaces the process-wide uncaught exception handler; errors reach flurryInterface
	    // whenever one is set, even if it is set after onCreate.
	    Thread.setDefaultUncaughtExceptionHandler(new LibSuperExceptionHandler(new FlurryInterface() {
			@Override
			public void onEvent(String eventCode, Map<String, String> parameters) {
				if (flurryInterface!=null)
					flurryInterface.onEvent(eventCode, parameters);
			}
			@Override
			public void onError(String errCode, String errDesc, String procName) {
				if (flurryInterface!=null)
					flurryInterface.onError(errCode, errDesc, procName);
			}
			}));
		ServiceLog("--------------------");
		ServiceLog("onCreate");
	  }
	
	/**
	 * Builds the database, GPX helper, timers, handler and sounds, then loads the settings. If
	 * resume preferences show a recording saved less than 15 minutes ago, the track state is
	 * restored, the preferences are cleared, and listening and recording restart with force set,
	 * so no GPS fix is needed. A boot start with nothing to resume stops the service.
	 */
	private synchronized void CaricaDati() {
		alarmUtils = new AlarmUtils(getApplicationContext());
		m_db = new LibDBClass(getApplicationContext());
		m_gpx = new LibGpxUtils(m_db);		
		mLiveTrackingTimer = new Timer("livetracking", true);
		mCurrentTrackDataTimer = new Timer("currenttrackdatatimer", true);
		// HandlerExtension forwards each message to HandleMessage.PostMessage; the interface
		// registered next hands the messages it receives to _handleMessage.
		mHandler = new HandlerExtension();
		HandleMessage.setHandleMessageInterface(new HandleMessageInterface() {
			@Override
			public void gotMessage(final Message msg) {
				_handleMessage(msg);
			}
		});
		m_pausedRecTimes = new ArrayList <Long>();
		m_averageValues = new AveragedValuesBean();
		setDefaultSounds();
		// load settings
		LoadSettings();
		PreferencesUtils prefUtils = new PreferencesUtils(getApplicationContext());
		String lastRecTime = prefUtils.getFromPreferences(PreferencesUtils.LAST_REC_TIME, false);
		ServiceLog("Last Rec Time: "+lastRecTime);
		boolean couldCloseAfterReboot = true; 
		if (!lastRecTime.equals("")) {
			long recTime = Long.parseLong(lastRecTime);
			long diff = System.currentTimeMillis() - recTime;
			// Example: a record time 10 minutes old falls inside the 15-minute window and resumes;
			// one 20 minutes old does not.
			if (diff < 15 * 60 * 1000) {
				couldCloseAfterReboot = false;
				ServiceLog("Resume Recording");
				m_fistLocationMillis = Long.parseLong(prefUtils.getFromPreferences(PreferencesUtils.FIRST_LOCATION_MILLIS, true));
				m_coveredDistance = Float.parseFloat(prefUtils.getFromPreferences(PreferencesUtils.COVERED_DISTANCE, true));
				m_currentIdTrack = Integer.valueOf(prefUtils.getFromPreferences(PreferencesUtils.CURRENT_IDTRACK, true));
				String pausedRecTimes = prefUtils.getFromPreferences(PreferencesUtils.PAUSED_REC_TIMES, false); 
				// Pause lengths are stored as a comma-joined list, e.g. 12000,30000.
				StringTokenizer tok = new StringTokenizer(pausedRecTimes, ",");
				m_pausedRecTimes.clear();
				while(tok.hasMoreTokens()) {
					if (pausedRecTimes.equals(""))
						break;
					m_pausedRecTimes.add(Long.parseLong(tok.nextToken()));
				}
				m_startPauseMillis = Long.parseLong(prefUtils.getFromPreferences(PreferencesUtils.START_PAUSE_MILLIS, true));
				m_lastLocationMillis = Long.parseLong(prefUtils.getFromPreferences(PreferencesUtils.LAST_LOCATION_MILLIS, true));
				String tmp = prefUtils.getFromPreferences(PreferencesUtils.LIVE_TRACKING_MODE, false);
				if (tmp.equals("")) tmp = "false";
				m_isLiveTracking = Boolean.parseBoolean(tmp);
				m_LastSentLiveIdTrack = Integer.valueOf(prefUtils.getFromPreferences(PreferencesUtils.LAST_SENT_LIVE_IDTRACK, true));
				m_previousLiveTrackingPoints = Integer.valueOf(prefUtils.getFromPreferences(PreferencesUtils.PREVIOUS_LIVE_TRACKING_POINTS, true));
				tmp = prefUtils.getFromPreferences(PreferencesUtils.SAVE_MILLIS_PAUSED_ON_NEXT_LOCATION, false);
				if (tmp.equals("")) tmp = "false";
				m_saveMillisPausedOnNextLocation = Boolean.parseBoolean(tmp);
				m_idOwner = prefUtils.getFromPreferences(PreferencesUtils.ID_OWNER, false);
				m_descOwner = prefUtils.getFromPreferences(PreferencesUtils.DESC_OWNER, false);				
				notifDrawableIcon = Integer.valueOf(prefUtils.getFromPreferences(PreferencesUtils.NOTIF_DRAWABLE_ICON, false));
				notifMessage = Integer.valueOf(prefUtils.getFromPreferences(PreferencesUtils.NOTIF_DRAWABLE_MESSAGE, false));
				ClearResumePreferences();
				// Listening starts before recording. force lets StartRecording proceed without a
				// fix and sets the sound state, so the first fix plays the signal-ok sound.
				StartListener(notifDrawableIcon, notifMessage, null);
				StartRecording(false, true, true);
							
				// log flurry
				Map<String, String> map = new HashMap<String, String>();
				map.put("date_time", LibUtils.getDateForDb());
	        	if (flurryInterface!=null)
	        		flurryInterface.onEvent(RESUMED_RECORDING, map);
				
			}
		}
		// couldCloseAfterReboot stays true unless a resume took place.
		if (IS_ON_REBOOT && couldCloseAfterReboot) {
			ServiceLog("NO recording found after reboot, will close service...");
			StopService();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown below runs only when no track is active; while recording or paused, the
		// listeners, wake lock and watchdog are left as they are.
		if (m_isRecording || m_onPause) {
			
			// log flurry
			Map<String, String> map = new HashMap<String, String>();
			map.put("date_time", LibUtils.getDateForDb());
        	if (flurryInterface!=null) 
        		flurryInterface.onEvent(KILLED_SERVICE_WHILE_RECORDING, map);
			
		}
		ServiceLog("OnDestroy");
		if (!m_isRecording && !m_onPause) {
			if (isOnForegroundMode)
				stopForeground(true);
			mHandlerRecordingTime.removeCallbacks(updateRecordingTime);
			StopListener();
			watchdogScheduler.shutdown();
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			powerManager = null;
		}
	}
	
	/*
	 * Invoked with status :
	 * 0 = still in range (same point) -no movement-
	 * 1 = out of range (moving)
	 */
	public synchronized void onGPSIdleInRange(int status) {
		// Acts only when auto-pause is on and a track is active. Trace: at level 20, the 21st
		// still fix sends status 0 and pauses once. The next saved moving fix sends 1, which sets
		// the status to 1; StartRecording then overwrites it with 2, so a later still streak can
		// pause again.
		if (autoPause) {
			if (m_isRecording || m_onPause) {
				switch (status) {
				// still 
				case 0:
					if (m_lastGPSIdleStatus!=0 && !m_onPause) {
				        m_lastGPSIdleStatus = 0;
						ServiceLog("AutoPause SET PAUSE ON !");
						// set pause
						m_onPause = true;
						// auto_pause makes StopRecording date the start of the pause
						// MAX_LOCATIONS_IN_RANGE seconds back, covering the idle streak.
						StopRecording(true, PauseType.auto_pause);
						if (link!=null) link.onAutoPause(true);
					}				
					break;
				// moving
				case 1:
					if (m_lastGPSIdleStatus!=1 && !m_isRecording) {
				        m_lastGPSIdleStatus = 1;
						ServiceLog("AutoPause SET PAUSE OFF !");
						// set resume
						StartRecording(false);
						if (link!=null) link.onAutoPause(false);
					}				
					break;
				}
			}
		}
	}
	
	public void onGPSLocalizationSettingChanged(boolean _enabled) {
		ServiceLog("onGPSStatusChanged enabled="+_enabled);
		if (link!=null) {
			link.onManageGPSStatus(_enabled, isGPSFix());
		}
	}	
	
	/**
	 * Shifts the speed history and shows the fix; every fix that reaches here also rechecks the
	 * battery when a client is bound.
	 */
	public void onGPSLocationChanged(Location location, long locationMillis) {
		m_prevLocation = m_lastLocation; 
		m_prevLocationMillis = m_lastLocationMillis; 
		m_lastLocation = location;
		m_lastLocationMillis = locationMillis;
		if (link!=null) {
			link.onShowCoordinates(location);
			hasLowBattery();
		}
	}

	public void onGPSLocationForSpeedChanged(Location location, long locationMillis) {
    	ServiceLog("onGPSLocationForSpeedChanged");
		CalculateSpeed(location, locationMillis);
	}
	
	/**
	 * Acts only while recording: saves the point, or ends the track on low battery, and adds the
	 * distance from the previous saved point, e.g. 12.5 m plus 7.5 m gives 20 m covered.
	 */
	public void onGPSLocationToBeSavedChanged(Location location, DOPBean dop, long locationMillis) {
		ServiceLog("onGPSLocationToBeSavedChanged");
		if (m_isRecording) {
			SaveLocation(location, dop);
			if (m_lastSavedLocation!=null) {
				float covDistance = m_lastSavedLocation.distanceTo(location); 
				m_coveredDistance += covDistance;
				if (link!=null) {				
					link.onCoveredDistanceMetres(m_coveredDistance);
				}
			}		
			// Set even for the first point, so distance accumulates from the second save on.
			m_lastSavedLocation = location;
			m_lastSavedLocationMillis = locationMillis;
		}
	}

	/*
	 * Called when a GGA sentence carrying a geoidal separation is received
	 */
	public void onNmeaGGAReceived(String nmeaSentence, String geoid) {
	}
	
	public void onNmeaException(String message) {
	}
	
	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		// Any sentence shows the receiver hears satellites, which stops the no-satellites check
		// from reporting.
		foundSats = true;
        if (nmea.startsWith(NMEA_GGA)) {
            // Fields are positional; an empty field keeps the previous value, and short or
            // malformed sentences are caught below.
            String[] tokens = nmea.split(",");
            try {
                String elevation = tokens[altitude_element_id];
                String geoid = tokens[geoid_element_id];
                if (!geoid.equals("")) {
                	onNmeaGGAReceived(nmea, geoid);
                	GGA_GEOID_HEIGHT = Double.parseDouble(geoid);
                }
                if (!elevation.equals("")) {
                	GGA_ALTITUDE = Double.parseDouble(elevation);
                	IS_NMEA_ALTITUDE = true;
                }
            }
            catch (Exception ex) {
				MyLog.e("ServiceGPSListener.onNmeaReceived.1: "+MiscUtils.getStackTrace(ex));
				onNmeaException(ex.getMessage());
            	LibLog.e("error onNmeaReceived: "+ex.getMessage());
            	ex.printStackTrace();
            }
        }
        else if (nmea.startsWith(NMEA_GSA)) {
            String[] tokens = nmea.split(",");
            try {
                dop.setPdop(tokens[pdop_element_id]);
                dop.setHdop(tokens[hdop_element_id]);
                String vdop = tokens[vdop_element_id];
                // Strips the checksum: 2.3*30 becomes 2.3.
                if (vdop.indexOf("*")!=-1)
                	vdop = vdop.substring(0, vdop.indexOf("*"));
                dop.setVdop(vdop);
            }
            catch (Exception ex) {
				MyLog.e("ServiceGPSListener.onNmeaReceived.2: "+MiscUtils.getStackTrace(ex));
				onNmeaException(ex.getMessage());
            	LibLog.e("error onNmeaReceived: "+ex.getMessage());
            	ex.printStackTrace();
            }
        }
	}

	@Override
	public void onProviderDisabled(String provider) {
		// this call is not done from our code
        GPSLocalizationSettingEnabled = false;
    	onGPSLocalizationSettingChanged(false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		// this call is not done from our code
        GPSLocalizationSettingEnabled = true;
    	onGPSLocalizationSettingChanged(true);
	}

	public void onSatellitesListChanged(int fixed, int total) {
		if (link!=null) link.onSatellitesListChanged(fixed, total);
	}

	public void onSatellitesNotDetected() {
		if (link!=null) link.onSatellitesNotDetected();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// this call is not done from our code
	}

	/**
	 * Plays at the music stream's relative volume on both channels, e.g. 7 of 15 gives about 0.47.
	 * soundVal must be one of the keys loaded into soundsMap.
	 */
	public void PlaySound(int soundVal) {
	    AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    float volume = streamVolumeCurrent / streamVolumeMax;
	    soundPool.play(soundsMap.get(soundVal), volume, volume, 1, 0, 1);
	}
	
	/**
	 * Clears all track state, then tells the client to reset its clock and log displays.
	 */
	private void ResetTimersAndLog() {
		ServiceLog("ResetTimersAndLog");
		ClearRecVariables();
		if (link!=null) {
			link.onResetTimersAndLog();
		}
	}
	
	/**
	 * Stopping first clears m_GPSWorking and the watchdog, so FinallyStartListener and
	 * TestAndStartWatchdog in the message handler register afresh.
	 */
	private void RestartListener() {
		// must reinit gps listener
		ServiceLog("Stop Listener !"); 
		StopListener(); 
		Message msg = Message.obtain();
		msg.what = MSG_START_GPS_LISTENER;
		mHandler.sendMessage(msg);
	}

	/**
	 * Keeps m_savingLocation set while it runs, so SaveSettings waits. On low battery it ends the
	 * track instead of saving. The first save after a pause stores the pause length both in
	 * m_pausedRecTimes and with the point, e.g. a pause started at 1000000 and saved at 1045000
	 * records 45000.
	 */
	private synchronized void SaveLocation(Location location, DOPBean dop) {
		ServiceLog("SaveLocation "+location.getLatitude()+", "+location.getLongitude());
		m_savingLocation = true;
		if (hasLowBattery()) {
			EndRecordingLowBatt();
		}
		else {
			LogSavingTrack();
			if (m_saveMillisPausedOnNextLocation) {
				m_saveMillisPausedOnNextLocation = false;
				long diff = System.currentTimeMillis() - m_startPauseMillis;
				m_pausedRecTimes.add(diff);
				m_gpx.SaveLocation(location, System.currentTimeMillis(), diff, dop);
			}
			else {
				m_gpx.SaveLocation(location, System.currentTimeMillis(), 0, dop);
			}
			// Re-arms the watchdog if a restart left it unscheduled.
			TestAndStartWatchdog();
		}
		m_savingLocation = false;
	} 

	/**
	 * Snapshot of track state for CaricaDati; LAST_REC_TIME is the freshness stamp checked against
	 * the 15-minute window. Watchdog2 rewrites it every 30 seconds while a track is active.
	 */
	private void SaveResumePreferences() {
		ServiceLog("SaveResumePreferences");
		PreferencesUtils prefUtils = new PreferencesUtils(getApplicationContext());
		prefUtils.setInPreferences(PreferencesUtils.LAST_REC_TIME, String.valueOf(System.currentTimeMillis()));
		prefUtils.setInPreferences(PreferencesUtils.FIRST_LOCATION_MILLIS, String.valueOf(m_fistLocationMillis));
		prefUtils.setInPreferences(PreferencesUtils.COVERED_DISTANCE, String.valueOf(m_coveredDistance));
		prefUtils.setInPreferences(PreferencesUtils.CURRENT_IDTRACK, String.valueOf(m_currentIdTrack));
		prefUtils.setInPreferences(PreferencesUtils.LIVE_TRACKING_MODE, String.valueOf(m_isLiveTracking));
		prefUtils.setInPreferences(PreferencesUtils.LAST_SENT_LIVE_IDTRACK, String.valueOf(m_LastSentLiveIdTrack));
		prefUtils.setInPreferences(PreferencesUtils.PREVIOUS_LIVE_TRACKING_POINTS, String.valueOf(m_previousLiveTrackingPoints));
		prefUtils.setInPreferences(PreferencesUtils.ID_OWNER, m_idOwner);	
		prefUtils.setInPreferences(PreferencesUtils.DESC_OWNER, m_descOwner);
		String tmp = "";
		for (int i=0; i<m_pausedRecTimes.size(); i++) {
			tmp += m_pausedRecTimes.get(i)+",";
		}
		// Drops the trailing comma; with no pauses, the key is not written.
		if (!tmp.equals("")) {
			tmp = tmp.substring(0, tmp.length()-1);
			prefUtils.setInPreferences(PreferencesUtils.PAUSED_REC_TIMES, tmp);
		}
		prefUtils.setInPreferences(PreferencesUtils.START_PAUSE_MILLIS, String.valueOf(m_startPauseMillis));
		prefUtils.setInPreferences(PreferencesUtils.LAST_LOCATION_MILLIS, String.valueOf(m_lastLocationMillis));
		prefUtils.setInPreferences(PreferencesUtils.SAVE_MILLIS_PAUSED_ON_NEXT_LOCATION, String.valueOf(m_saveMillisPausedOnNextLocation));
		prefUtils.setInPreferences(PreferencesUtils.NOTIF_DRAWABLE_ICON, String.valueOf(notifDrawableIcon));
		prefUtils.setInPreferences(PreferencesUtils.NOTIF_DRAWABLE_MESSAGE, String.valueOf(notifMessage));
	}
	
	/**
	 * Waits in 100 ms steps while SaveLocation is running, then writes every setting in one
	 * GPSConfig update whose columns match the PARAMETER keys.
	 */
	private void SaveSettings() {
		ServiceLog("SaveSettings");
		while(m_savingLocation) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
		String query = "update GPSConfig set ";
		query += "sound_effects = "+(soundEffectsOn ? "1" : "0")+",";
		query += "auto_pause = "+(autoPause ? "1" : "0")+",";
		query += "auto_pause_level = "+currAutoPauseLevel+",";
		query += "detail_level = "+currDetailLevel+",";
		query += " use_geoid = "+(useGeoidCorrection ? "1" : "0")+",";
		query += "low_pass_filter_level = "+currLowPassFilterLevel+",";
		query += "run_gps_on_startup = "+(runGpsOnStartup ? "1" : "0")+"";
		m_db.FastExecuteUpdate(query);		
	}
	
	/*
	 * Send a broadcast to signal some events...
	 */
	private void SendLiveTrack() {
		// The intent carries no extras; receivers act on the action alone.
		Intent intent = new Intent(LIVE_TRACKING_LOCAL_BROADCAST_MESSAGE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void ServiceLog(String log) {
		try {
			// Keeps only the part of the timestamp after its first 11 characters; logging failures
			// are swallowed.
			LibLog.d(MiscUtils.getDateForDb().substring(11)+" - "+getClass().getSimpleName()+" - "+log);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("UseSparseArrays")
	public void setCustomSounds(int resSoundBattLow, int resSoundSignalOk, int resSoundSignalKO) {
		// Releases the old pool before loading the three custom samples under the same keys.
		if (soundPool!=null) soundPool.release();
		// Allows up to 4 simultaneous streams on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		if (soundsMap!=null) soundsMap.clear();
		soundsMap = new HashMap<Integer, Integer>();
		soundsMap.put(LOOSE_SIGNAL, soundPool.load(this, resSoundSignalKO, 1));
		soundsMap.put(GAIN_SIGNAL, soundPool.load(this, resSoundSignalOk, 1));
		soundsMap.put(LOW_BATTERY, soundPool.load(this, resSoundBattLow, 1));
	}

	@SuppressLint("UseSparseArrays")
	private void setDefaultSounds() {
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundsMap = new HashMap<Integer, Integer>();
		soundsMap.put(LOOSE_SIGNAL, soundPool.load(this, R.raw.signal_ko, 1));
		soundsMap.put(GAIN_SIGNAL, soundPool.load(this, R.raw.signal_ok, 1));
		soundsMap.put(LOW_BATTERY, soundPool.load(this, R.raw.battery_low, 1));
	}
	
	
	public void setDescOwner(String _descOwner) {
		m_descOwner = _descOwner;
	}
	
	public void setFlurryInterface(FlurryInterface _flu) {
		flurryInterface = _flu;
	}
	
	/**
	 * Starts or stops foreground mode; tapping the notification opens the system location
	 * settings. isOnForegroundMode records the state so callers can avoid repeating a start or
	 * stop.
	 */
	private void SetForegroundMode(int notifDrawable, int notifMessage, boolean start, Class<?> targetClass)  {
		ServiceLog("SetForegroundMode "+(start ? "start" : "stop"));
		if (start) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			NotificationUtils notifUtils = new NotificationUtils(getApplicationContext());
			Notification notice = notifUtils.getNotification(notifDrawable , getString(R.string.app_name), getString(notifMessage), intent, null, false);
			notice.flags |= Notification.FLAG_FOREGROUND_SERVICE;
			startForeground(mServiceNotificationID, notice);
		}
		else {
			stopForeground(true);
		}
		isOnForegroundMode = start;
	}

	/**
	 * Arms the 5-second satellite check; StopListener cancels it.
	 */
	public void setHasSatellitesCheck() {
		if (m_HandlerCheckHasSatellites==null)
			SetCheckSatellitesHandler();
		m_HandlerCheckHasSatellites.postDelayed(checkHasSatellites, CHECK_FOUND_SATS_INTERVAL);
	}
	
	public void setIdOwner(String _idOwner) {
		m_idOwner = _idOwner;
		// Creates the GPX helper on demand if this is called before CaricaDati.
		if (m_gpx==null) m_gpx = new LibGpxUtils(getApplicationContext());
		m_gpx.setIdOwner(_idOwner);
	}
	
	public void setIsLiveTracking(boolean _isLiveTracking) {
		m_isLiveTracking = _isLiveTracking;
	}

	public void setIsRecording(boolean _isRecording) {
		m_isRecording = _isRecording;
	}
	
	/**
	 * Holds the service through a weak reference, so getService returns null once the service has
	 * been garbage-collected.
	 */
	public class ServiceGPSListenerBinder<S> extends Binder {
	    private WeakReference<S> mService;
	    
	    public ServiceGPSListenerBinder(S service) {
	        mService = new WeakReference<S>(service);
	    }
	    public S getService() {
	        return mService.get();
	    }
	}

	public void setLink(LinkToGPSServiceInterfaces link) {
		this.link = link;
	}

	public void setNotifDrawableIcon(int icon) {
		notifDrawableIcon = icon;
	}
	
	public void setNotifMessage(int msg) {
		notifMessage = msg;
	}

	public void setOnPause(boolean _onPause) {
		m_onPause = _onPause;
	}
	
	public void setParameters(JSONObject json) {
		SetParameters(json, true);
	}
	
	public void setParameters(String jsonString) {
		try {
			SetParameters(new JSONObject(jsonString), true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies only the keys that are present, then re-derives the auto-pause count, detail time
	 * and detail distance from the level indexes. A bad low-pass value falls back to level 3. Any
	 * other JSON error aborts the rest, so the derived values and the save are skipped.
	 */
	private void SetParameters(JSONObject json, boolean saveSettings) {		
		ServiceLog("SetParameters");
		try {
			if (json.has(PARAMETER_SOUND_EFFECTS))
				soundEffectsOn = json.getInt(PARAMETER_SOUND_EFFECTS)==PARAMETER_ON;
			if (json.has(PARAMETER_AUTO_PAUSE))
				autoPause = json.getInt(PARAMETER_AUTO_PAUSE)==PARAMETER_ON;
			if (json.has(PARAMETER_AUTO_PAUSE_LEVEL))
				currAutoPauseLevel = json.getInt(PARAMETER_AUTO_PAUSE_LEVEL);
			if (json.has(PARAMETER_DETAIL_LEVEL))
				currDetailLevel = json.getInt(PARAMETER_DETAIL_LEVEL);
			if (json.has(PARAMETER_USE_GEOID))
				useGeoidCorrection = json.getInt(PARAMETER_USE_GEOID)==PARAMETER_ON;
			if (json.has(PARAMETER_RUN_GPS_ON_STARTUP))
				runGpsOnStartup = json.getInt(PARAMETER_RUN_GPS_ON_STARTUP)==PARAMETER_ON;
			if (json.has(PARAMETER_LOW_PASS_FILTER_LEVEL)) {
				try {
					currLowPassFilterLevel = json.getInt(PARAMETER_LOW_PASS_FILTER_LEVEL);
				}
				catch (Exception ex) {
					MyLog.e("ServiceGPSListener.SetParameters.1: "+MiscUtils.getStackTrace(ex));
					currLowPassFilterLevel = 3;
				}
			}
			
			// Example: auto-pause level 3 and detail level 5 give 20 fixes, 4 m and 3000 ms.
			MAX_LOCATIONS_IN_RANGE = autoPauseLevels[currAutoPauseLevel];
			min_distance = detailLevelsDist[currDetailLevel];
			min_time = detailLevelsTime[currDetailLevel];
			use_geoid_correction = useGeoidCorrection;
			if (saveSettings)
				SaveSettings();
		} catch (JSONException ex) {
			MyLog.e("ServiceGPSListener.SetParameters.2: "+MiscUtils.getStackTrace(ex));
			ex.printStackTrace();
		}
	}
	
	public void setPreviousLiveTrackingPoints(int _previousLiveTrackingPoints) {
		m_previousLiveTrackingPoints = _previousLiveTrackingPoints;
	}
	
	public void setServiceEventInterface(ServiceEventsInterface serviceEventInterface) {
		this.serviceEventInterface = serviceEventInterface;
	}
	
	public void setSettingsObject(JSONObject obj) {
		settingsObject = obj;  
	}
	
	/**
	 * Plays only when the signal differs from the one played last, so repeated status events sound
	 * once per change.
	 */
	private void SoundEffect(int _signal) {	
		if (lastPlayedSound!=_signal) {
			PlaySound(_signal);
	        lastPlayedSound = _signal;
			switch (_signal) {
			case LOOSE_SIGNAL:
				ServiceLog("PlaySound - Signal KO");				
				break;
			case GAIN_SIGNAL:
				ServiceLog("PlaySound - Signal OK");				
				break;
			case LOW_BATTERY:
				ServiceLog("PlaySound - Battery Low");								
				break;
			}
		}
	}
	
	/**
	 * Stores the notification data, starts the watchdog and foreground mode, then registers for
	 * GPS and reports the battery level.
	 */
	public synchronized void StartListener(int notifDrawable, int notifMessage, Class<?> targetClass) {
		
		setNotifDrawableIcon(notifDrawable);
		setNotifMessage(notifMessage);
		TestAndStartWatchdog();
		if (!isOnForegroundMode)
			SetForegroundMode(notifDrawable, notifMessage, true, targetClass);
		if (FinallyStartListener(getApplicationContext(), 0, 0)) {
			ServiceLog("StartListener");
		}
		hasLowBattery();
	}	

	/**
	 * Schedules Watchdog2 at a fixed rate of 30 seconds after an initial 30-second delay, and only
	 * if none is already scheduled.
	 */
	private void TestAndStartWatchdog() {
		if (watchdogHandler==null) {
			try {
				if (!watchdogScheduler.isShutdown() && !watchdogScheduler.isTerminated()) {
					ServiceLog("Starting watchdog");
				}			
				watchdogHandler = watchdogScheduler.scheduleAtFixedRate(Watchdog2, 30, 30, TimeUnit.SECONDS);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void StartRecording(boolean showDialog) {
		StartRecording(showDialog, false, false);
	}
	
	/**
	 * Starts or resumes a track. It proceeds with a fix, when resuming a pause, on restore, or
	 * when forced; otherwise the client gets a no-signal toast. A brand-new track clears old data,
	 * sets a 30-second resume alarm and writes resume preferences; restores skip these steps. Then
	 * it sets recording, takes the wake lock, restarts the 450 ms clock and schedules the data
	 * tasks, replacing any earlier ones.
	 */
	public synchronized void StartRecording(boolean showDialog, boolean fromResume, boolean force) {
		if (isGPSFix() || m_onPause || fromResume || force) {
			ServiceLog("StartRecording");
	
			// log flurry
			Map<String, String> map = new HashMap<String, String>();
			map.put("date_time", LibUtils.getDateForDb());
        	if (flurryInterface!=null) 
        		flurryInterface.onEvent(START_RECORDING, map);
			
	
			if (!m_onPause) {
				if (!fromResume) {
					LibLog.deleteServiceLogs();
					m_gpx.CleanTempTrack();
					m_gpx.CleanTempWaypoints();
					if (alarmUtils==null) alarmUtils = new AlarmUtils(getApplicationContext()); 
					alarmUtils.SetAlarm(ServiceGPSListener.class, 30000, 30000);
					ServiceLog("Resume Alarm Set");
					SaveResumePreferences();
				}
				if (link!=null && showDialog) {
					// The dialog path also resets the track variables, which clears the resume
					// preferences just written.
					ClearRecVariables();
					link.onDialogRecordingStarted();
				}			
			}
			else {
				// Marks a resume from pause, so onGPSIdleInRange can pause again on the next still
				// streak.
				m_lastGPSIdleStatus = 2; // paused
			}
			m_onPause = false;
			if (force) lastPlayedSound = LOOSE_SIGNAL; 
			setIsRecording(true);
			updateWakeLock();
			// start the update of the recording time clock
			mHandlerRecordingTime.removeCallbacks(updateRecordingTime);
			mHandlerRecordingTime.postDelayed(updateRecordingTime, 450);
			ClearInRangeCounter();
			// SET live tracking timertask
			if (m_isLiveTracking) {
				// Cancels the previous task, so only one live-tracking schedule runs.
				if (mLiveTracking!=null) {
					mLiveTracking.cancel();
					mLiveTracking = null;
				}
				mLiveTracking = new LiveTrackingTimerTask();
				// 30 sec of period ! 
				mLiveTracking.setLiveTrackingTimerInterface(new LiveTrackingTimerInterface() {

					@Override
					public void SendLiveTracks() {
						Message msg = Message.obtain();
						msg.what = MSG_LIVE_TRACKING_SEND;
						mHandler.sendMessage(msg);
					}
					
				});
				mLiveTrackingTimer.schedule(mLiveTracking, LiveTrackingTimerTask.SEND_DATA_INTERVAL, LiveTrackingTimerTask.SEND_DATA_INTERVAL);
			}
			// SET current data timertask
			if (mCurrentDataTask!=null) {
				mCurrentDataTask.cancel();
				mCurrentDataTask = null;
			}
			mCurrentDataTask = new CurrentTrackDataTimerTask();
			mCurrentDataTask.setCurrentTrackDataTimerInterface(new CurrentTrackDataTimerInterface() {
				
				@Override
				public void GetCurrentData() {
					ServiceGetCurrentData();
				}
			});
			mCurrentTrackDataTimer.schedule(mCurrentDataTask, CurrentTrackDataTimerTask.GET_DATA_INTERVAL, CurrentTrackDataTimerTask.GET_DATA_INTERVAL);				
		}
		else {
			if (link!=null)
				link.onMessageToastNoSignal();
		}	
	}
	
	/**
	 * Fetches filtered track data and passes it on only if it is the first result or its end
	 * timestamp is newer than the last one sent; a result is stored only while a client is
	 * attached. Exceptions are logged and the timer keeps running.
	 */
	public void ServiceGetCurrentData() {

		try {
			TrackFilterResult res = m_gpx.getCurrentTrackDatas(getLowPassFilterLevel());
			
			boolean updateTrackData = false;
			if (m_trackResult==null && res!=null) 
				updateTrackData = true;
			else if (res != null && res.getEnd_time_ts() > m_trackResult.getEnd_time_ts())
				updateTrackData = true;
			
			if (updateTrackData) {
				if (res!=null) {
					if (link!=null) {
						m_trackResult = res;
						link.onCurrentTrackDataUpdate(m_trackResult);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e("CurrentTrackDataTimerInterface.GetCurrentData: "+MiscUtils.getStackTrace(ex));
		}
	}

	/**
	 * Unregisters every GPS listener, leaves foreground mode, cancels the satellite check and the
	 * watchdog, and clears the flags so FinallyStartListener can register again.
	 */
	public synchronized void StopListener() {
		if (isOnForegroundMode)
			SetForegroundMode(notifDrawableIcon, notifMessage, false, null);
		if (m_HandlerCheckHasSatellites != null)
			m_HandlerCheckHasSatellites.removeCallbacks(checkHasSatellites);
		foundSats = false;
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		LibLog.d("Removing current LocationListener");
		locationManager.removeUpdates(this);
		LibLog.d("Removing current NmeaListener");
		locationManager.removeNmeaListener(this);
		LibLog.d("Removing current GpsStatusListener");
		locationManager.removeGpsStatusListener(this);
		m_GPSWorking = false;
		if (watchdogHandler != null)
			watchdogHandler.cancel(false);
		watchdogHandler = null;
		ServiceLog("StopListener");

		// log flurry
		Map<String, String> map = new HashMap<String, String>();
		map.put("date_time", LibUtils.getDateForDb());
    	if (flurryInterface!=null) 
    		flurryInterface.onEvent(STOP_LISTENING, map);
	}

	public void StopLiveTracking() {
		if (mLiveTracking!=null) {
			mLiveTracking.cancel();
			mLiveTracking = null;
		}
	}

	public void StopRecording(boolean forPause) {
		StopRecording(forPause, PauseType.standard_pause);
	}
	
	/**
	 * A stop ends the track: it clears the pause, releases the wake lock, clears resume state and
	 * removes the alarm. A pause only records when it began, if the clock has started, for the
	 * next saved point.
	 */
	private void StopRecording(boolean forPause, PauseType pauseType) {
		ServiceLog("StopRecording");

		// log flurry
		Map<String, String> map = new HashMap<String, String>();
		map.put("date_time", LibUtils.getDateForDb());
    	if (flurryInterface!=null) 
    		flurryInterface.onEvent((forPause ? PAUSE_RECORDING : STOP_RECORDING ), map);

		setIsRecording(false);
		if (m_isLiveTracking) StopLiveTracking();
		if (!forPause) {
			m_onPause = false;
			updateWakeLock();
			ClearResumePreferences();
			ServiceLog("Resume Alarm Removed");
			alarmUtils.RemoveAlarm(ServiceGPSListener.class);
			// stop current data
			if (mCurrentDataTask!=null)
				mCurrentDataTask.cancel();
			mCurrentDataTask = null;
		}
		else {
			if (m_fistLocationMillis>0) {
				// Example: an auto-pause with 20 in-range fixes dates the start of the pause 20000
				// ms before now.
				m_startPauseMillis = System.currentTimeMillis() - (pauseType == PauseType.auto_pause ? MAX_LOCATIONS_IN_RANGE * 1000 : 0);
				m_saveMillisPausedOnNextLocation = true;
			}
		}
		mHandlerRecordingTime.removeCallbacks(updateRecordingTime);
	}		

	/**
	 * Refuses to stop while a track is recording or paused.
	 */
	public void StopService() {
		if (!m_isRecording && !m_onPause) {
			ServiceLog("StopService");
			stopSelf();
		}
	}

	public void tryCloseNotFoundSatsDialog() {
		if (link!=null)
			link.tryCloseNotFoundSatsDialog();
	}
	
	/**
	 * Counts the satellites in view, and those used in the fix, from the current GpsStatus; any
	 * satellite stops the no-satellites check from reporting and closes its dialog.
	 */
	public void UpdateSats() {
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		@SuppressWarnings("deprecation")
		GpsStatus gpsStatus = locationManager.getGpsStatus(null);
		Iterator<GpsSatellite> sats = gpsStatus.getSatellites().iterator();

		int satsCounter = 0;
		int fixedSatsCounter = 0;
		GpsSatellite sat = null;
		while(sats.hasNext()) {
			sat = sats.next();
			foundSats = true;
			if (issuedNotFoundSatsDialog) {
				issuedNotFoundSatsDialog = false;
				tryCloseNotFoundSatsDialog();
			}
			satsCounter++;
			if (sat.usedInFix())
				fixedSatsCounter++;
		}
		onSatellitesListChanged(fixedSatsCounter, satsCounter);
	}	

	private Handler mHandlerRecordingTime = new Handler();
	// update the recording time !!! 
    private Runnable updateRecordingTime = new Runnable() {
             public void run() {
                   if (link!=null && m_isRecording) {
                	   if (m_fistLocationMillis>0) {
	                	   long now = System.currentTimeMillis();
	                	   link.onUpdateRecordingTime(m_fistLocationMillis, now);
	                	   if (!m_saveMillisPausedOnNextLocation)
	                		   link.onUpdateRecordingTimeEffective(m_fistLocationMillis, now-getWholePausedMs());
	                   }
                   }
                   mHandlerRecordingTime.removeCallbacks(updateRecordingTime);
                   mHandlerRecordingTime.postDelayed(updateRecordingTime, 450);
             }
    };

    /**
     * Runs every 30 s while a track is active. Once a point is saved, low battery ends the track.
     * Otherwise it saves resume preferences, and restarts the listener when no fix has arrived
     * within CHECK_GPS_LISTENER_INTERVAL. Exceptions are caught, since a ScheduledExecutorService
     * stops later runs after a task throws.
     */
    Runnable Watchdog2 = new Runnable() {
        public void run() {
    		try
    		{
                if (m_isRecording || m_onPause) {
                	if (hasLowBattery() && m_currentIdTrack>0) {
                		EndRecordingLowBatt();
                	}
                	else {
	                	SaveResumePreferences();
		                ServiceLog("Watchdog2: testing GPSListener");
		        		if (m_currentIdTrack>0 && m_lastLocationMillis>0) {
		        			if (m_lastLocationMillis + LibConstants.CHECK_GPS_LISTENER_INTERVAL < System.currentTimeMillis()) {
		    					RestartListener();
		        			}
		        		}
                	}
                }
    		}
    		catch (Exception ex) {
    			MyLog.e("ServiceGPSListener.Watchdog2: "+MiscUtils.getStackTrace(ex));
    			ex.printStackTrace();
    		}
        }
    };
    
	/**
	 * auto_pause backdates the start of the pause; standard_pause uses the current time.
	 */
	public enum PauseType {
		standard_pause,
		auto_pause
	}
	
	PowerManager powerManager = null;

	ScheduledFuture<?> watchdogHandler = null;
	
    private static final class HandlerExtension extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            HandleMessage.PostMessage(msg);
       }
    }
    
   @SuppressLint("Wakelock")
    private void updateWakeLock() {
            // Always releases the old lock first, so a partial wake lock is held exactly while
            // recording and never stacks.
            if (mWakeLock != null) {
                    mWakeLock.release();
                    mWakeLock = null;
            }

            if (m_isRecording) {
                    if (powerManager == null)
                            powerManager = (PowerManager) getSystemService(POWER_SERVICE);

                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LibConstants.TAG);
                    mWakeLock.acquire();
            }
    }

    /**
     * Busy flag set by SaveLocation and polled by SaveSettings.
     */
    private boolean m_savingLocation = false; 
    
	@Override
	public void onLocationChanged(Location rawLocation) {

		// For each raw fix: apply the accuracy filter, then measure the distance to the last saved
		// fix. Near fixes count toward auto-pause. Far fixes feed speed and, if the validator
		// accepts them, reset the counter and signal movement. The altitude is then swapped for
		// the NMEA value and averaged, the fix may be saved or counted down by skip_n_locations,
		// and it always becomes the last location.
		boolean issueSaveLocation = false;
		boolean issueSpeedLocation = false;
		
		// save millis onto new location found !
		long locationMillis = System.currentTimeMillis();
		
	    // let's filter all the locations that: 
		// are out of accuracy if accuracy filter is on
		if (isAccuracyFiltered && rawLocation.hasAccuracy()) {
			if (rawLocation.getAccuracy() <= max_accuracy_allowed)
				issueSaveLocation = true; 
		}
		else 
			issueSaveLocation = true;
	
		float distance = 0;
		boolean canSave = false;

		// if this is the first point I save it
		// otherwise the validator decides, and points on the same coords count towards the auto pause
		if (issueSaveLocation) {
			// The first accurate fix after clearing is always savable.
			if (mLastSavedLocation==null) {
				issueSaveLocation = true;
			}
			else {
				distance = mLastSavedLocation.distanceTo(rawLocation);
				canSave = LibGPSLocationValidator.CanSaveLocation(rawLocation, locationMillis, mLastSavedLocationMillis, distance, dop, min_time);			
				if (distance<MIN_DISTANCE_PAUSE) {									
					issueSaveLocation = canSave;
					issueSpeedLocation = false;
					m_curLocationInRangeCounter++;
					// Example: with MAX_LOCATIONS_IN_RANGE at 20, the 21st near fix asks for
					// auto-pause, and each further near fix repeats the call, which
					// onGPSIdleInRange then ignores.
					if (m_curLocationInRangeCounter>MAX_LOCATIONS_IN_RANGE)
						onGPSIdleInRange(0);
				}
				else {
					issueSpeedLocation = true;
					issueSaveLocation = canSave;
					if (issueSaveLocation) {
						m_curLocationInRangeCounter=0;
						onGPSIdleInRange(1);
					}
				}
			}
		}
		
		// use NMEA altitude instead of the default GPS one
		double altitude = rawLocation.getAltitude();
		if (IS_NMEA_ALTITUDE)
			altitude = GGA_ALTITUDE; 
		
		// average the altitude while recording or paused
    	if (locationMillis-mLastSavedLocationMillis <= 30000 && (isRecording() || isOnPause())) {
    		if (skip_n_locations<=0)
    			altitude = gpsElevations.InsertValueWhileRecording(altitude, true);
    	}
		
		// update rawlocation altitude only...
		rawLocation.setAltitude(altitude);  
		
		// upd last acquired location
		mLastLocation = rawLocation; 
		mLastLocationMillis = locationMillis;		
		
		if (issueSaveLocation) {
			// locations to be skipped are only counted down
			if (skip_n_locations<=0) {
				// here we can save the location
				mLastSavedLocation = rawLocation;
				mLastSavedLocationMillis = locationMillis;
				onGPSLocationToBeSavedChanged(rawLocation, dop, mLastSavedLocationMillis);
			}
			else 
				skip_n_locations--;
		}

		if (issueSpeedLocation)
			onGPSLocationForSpeedChanged(rawLocation, mLastLocationMillis);
		
		onGPSLocationChanged(rawLocation, mLastLocationMillis);
	}

    @Override
    public void onGpsStatusChanged(int event) {
 
            // A first fix sets the fix flag; each satellite update recomputes it from inactivity,
            // e.g. a last location 12 s old exceeds 10 s and reports the fix as lost.
            switch (event) {
 
            case GpsStatus.GPS_EVENT_FIRST_FIX:
            	m_GPSFix = true;
            	manageGPSStatusChanged(m_GPSFix);
            	 break;
 
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
    			UpdateSats();
    			if (mLastLocation!=null) {
    				m_GPSFix = System.currentTimeMillis() - mLastLocationMillis < INACTIVITY_MAX_MILLISECONDS; 
    			}
            	manageGPSStatusChanged(m_GPSFix);
            	break;
 
            }
 
    }
	    
}
