/*
 * Runs the GPS track-recording screen on top of a started and bound ServiceGPSListener: onStart
 * starts and binds the service, and when the connection arrives CaricaDati syncs the owner,
 * registers callbacks and refreshes the dashboard. The service then pushes location, battery,
 * distance, time, speed, satellite and auto-pause events through the LinkToGPSServiceInterfaces
 * object set in ConnectToService. That object writes them to the views and caches the formatted
 * strings in the m_last* fields, so onConfigurationChanged can repaint after reloading the layout.
 * Button presses and dialog codes, routed through ButtonClickHandler, DialogPressedButtonOk and
 * DialogPressedButtonCancel, start, pause, stop, save (through SaveTrackTask) or clear the
 * temporary track. mService is null before the connection and after UnbindService, which is why
 * hasService guards the service calls in the handlers.
 */
package eu.fenrelix.vialattea.ar.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.vialattea.ar.MainAR;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.ResultBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.interfaces.TaskEnded;
import eu.fenrelix.vialattea.ar.tasks.SaveTrackTask;
import eu.fenrelix.vialattea.ar.tracce.VediTraccia;
import eu.fenrelix.vialattea.ar.tracce.VediTracciaSuMappa;
import eu.fenrelix.vialattea.ar.tracce.VediTracciaSuMappaPortrait;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;
import eu.fenrelix.vialattea.ar.utils.MyLog;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import it.obvaria.gpslib.beans.TempTableDataBean;
import it.obvaria.gpslib.beans.TrackFilterResult;
import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.interfaces.FlurryInterface;
import it.obvaria.gpslib.interfaces.LinkToGPSServiceInterfaces;
import it.obvaria.gpslib.interfaces.ServiceEventsInterface;
import it.obvaria.gpslib.service.ServiceGPSListener;
import it.obvaria.gpslib.utils.ConvertUtils;
import it.obvaria.gpslib.utils.LibGPSUtils;
import it.obvaria.gpslib.utils.LibGpxUtils;
import it.obvaria.gpslib.utils.LibUtils;
import it.obvaria.gpslib.utils.NotificationUtils;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Map;

public class ToolGPSRecorder extends CustomActivity {

	/**
	 * Used here only as a suffix for log tags and the Flurry event name; it stays "" in this
	 * class.
	 */
	public String m_portrait = "";
	
	/**
	 * Set by onServiceConnected or lazily by hasService from mBinder. Cleared by UnbindService and
	 * onServiceDisconnected.
	 */
	ServiceGPSListener mService = null;
	/**
	 * Kept from onServiceConnected so hasService can fetch the service again when mService is
	 * null. Only UnbindService clears it; onServiceDisconnected leaves it in place.
	 */
	ServiceGPSListener.ServiceGPSListenerBinder<ServiceGPSListener> mBinder = null;
	
	/**
	 * True from onServiceConnected until UnbindService or onServiceDisconnected. UnbindService
	 * calls unbindService only while it is true, and ConnectToService requires it.
	 */
	boolean mBound = false;

	/**
	 * The three frames of the no-signal animation, loaded once in onCreate and cycled by
	 * changeSignalKoIcon.
	 */
	Drawable drawNoSig1;
	Drawable drawNoSig2;
	Drawable drawNoSig3;

	// ///////
	// Valori tenuti in memoria per il repaint al cambio di orientamento
	private String m_lastCoveredDistance;
	private String m_lastRecordingTime;
	/**
	 * Has its own view, which UpdateRecordingTimeEffective writes only when the lookup for it is
	 * non-null; the cached value is kept either way.
	 */
	private String m_lastRecordingTimeEffective;
	/**
	 * Already converted to the unit system and formatted to one decimal; it is shown without a
	 * unit suffix.
	 */
	private String m_lastSpeed;

	// ///////

	private LibUtils libUtils = new LibUtils();
	@SuppressWarnings("unused")
	private GpxUtils m_gpx = null;

	/**
	 * When non-empty at ConnectToService it is passed to mService.setParameters and then reset to
	 * "", so the same parameters are applied once.
	 */
	private String jsonString = "";

	/**
	 * Created in onCreate, so onResume, onPause and ChiudiServizioFinish depend on onCreate having
	 * run; onResume removes the notification and onPause shows one while a track is active.
	 */
	NotificationUtils notifUtils = null;

	/**
	 * For a new session these are pushed into the service. Otherwise CaricaDati reads them back
	 * from it, so a re-created screen keeps the owner of a recording already running.
	 */
	String m_idOwner = "0";
	String m_descOwner = "";
	
	/**
	 * Read from the configuration table in onCreate and reused by onConfigurationChanged to
	 * reapply ChangeSOSVisibility on the new layout; they stay "" if that query throws.
	 */
	String dtStartSOS = "";
	String dtEndSOS = "";
	
	// ///////////////////////////////////////////////////////////////////////
	// CONTROLLO LO STATO DEL GPS

	private static final int GPS_DISABLED = 0;
	/**
	 * Status codes for UpdateGPSStatus. ManageGPSStatus picks GPS_DISABLED when the location
	 * setting is off, GPS_ENABLED_WLOCATION when it is on with a fix, and GPS_ENABLED_NOLOCATION
	 * when it is on without one.
	 */
	private static final int GPS_ENABLED_NOLOCATION = 1;
	private static final int GPS_ENABLED_WLOCATION = 2;

	// DIALOGHI
	private static final int DIALOG_OPEN_GPS_SETTINGS = 10;			// Apri opzioni GPS 
	/**
	 * Dialog codes are handed to ShowTwoButtonsDialog or ShowOneButtonDialog and come back in
	 * DialogPressedButtonOk and DialogPressedButtonCancel. DIALOG_OPEN_GPS_SETTINGS and
	 * DIALOG_CODE_SATELLITI_NON_TROVATI share the same Ok action.
	 */
	private static final int DIALOG_EMPTY_TRACK = 20;				// Chiedo se cancellare la traccia
	private static final int DIALOG_CHIEDI_PAUSA = 50;				// Durante la registrazione. Si chiede se mettere in pausa
	private static final int DIALOG_BATTERIA_TROPPO_BASSA = 60;		// Batteria troppo bassa
	private static final int DIALOG_MANCA_SEGNALE_VUOI_REGISTRARE_LO_STESSO = 70;		// Se il tentativo di registrazione è fatto in assenza di segnale. Parte comunque
	private static final int DIALOG_VUOI_INTERROMPERE_REGISTRAZIONE = 80;	// Se chiedo di salvare la traccia mentre sta ancora registrando
	private static final int DIALOG_TRACCIA_SALVATA_VEDI_MAPPA = 90;	// Ho salvato la traccia. Vuoi vederla su mappa
	private static final int DIALOG_CODE_MAPPA_GOOGLE = 100;	// Mappa: serve la connessione ad Internet
	private static final int DIALOG_CODE_SATELLITI_NON_TROVATI = 110;	// Satelliti non rilevati

	/**
	 * Message code posted after a save and handled in MessageReceived.
	 */
	final int RESET_TIMERS = 0;
	
	///////////////////////////////////////////////////////////////////////////
	private Handler mHandlerCheckAvailabilityOfLocalizationSensors = new Handler();

	/**
	 * Posted with an 800 ms delay from CaricaDati, unless the lost-track dialog is shown instead.
	 * It asks to open the location settings when the setting is off, and in every case refreshes
	 * the GPS icon and record button. Without a service it does nothing.
	 */
	private Runnable checkAvailabilityOfLocalizationSensors = new Runnable() {
		public void run() {
			if (hasService()) {
				// Si controlla lo stato del GPS. Se non è attivo si mostra
				// l'allerta			

				boolean enabled = mService.isGPSLocalizationSettingEnabled(); 
				if (!enabled) {
					ShowTwoButtonsDialog(getString(R.string.dialog_localizzazione_non_disponibile), getString(R.string.buttons_ok), getString(R.string.buttons_chiudi), DIALOG_OPEN_GPS_SETTINGS);
				}
				ManageGPSStatus(enabled, mService.isGPSFix());
				
			}
			// Drops any further pending copy of this runnable on the handler, for example one
			// posted by an earlier CaricaDati after a rebind, so a batch of posts shows the
			// settings dialog only once.
			mHandlerCheckAvailabilityOfLocalizationSensors.removeCallbacks(checkAvailabilityOfLocalizationSensors);
		}
	};
	
	
	///////////////////////////////////////////////////////////////////////////
	private Handler mHandlerSetLayout = new Handler();

	/**
	 * Deferred repaint used by onConfigurationChanged when no service was available. It repeats
	 * that method's service branch 500 ms after the bind was started, and does nothing if the
	 * service is still missing.
	 */
	private Runnable setLayoutOnConfigurationChanged = new Runnable() {
		public void run() {
			if (hasService()) {
				SetAllButtons();
				mService.OkBindCompleted();
				mService.hasLowBattery();

				boolean enabled = mService.isGPSLocalizationSettingEnabled();
				boolean fixed = mService.isGPSFix();

				ManageGPSStatus(enabled, fixed);
				UpdateSavingTrack(mService.getCurrentIdTrack());
			}
			mHandlerSetLayout.removeCallbacks(setLayoutOnConfigurationChanged);
		}
	};
		
	
	// ///////////////////
	// SE IL SEGNALE VIENE PERSO
	private int m_curKoIcon = 1;
	/**
	 * Keeps UpdateGPSStatus from posting the animation a second time. It is set when the animation
	 * starts and cleared in both branches that remove the callbacks.
	 */
	private boolean mHandlerSignalKoRunning = false;

	private Handler mHandlerSignalKo = new Handler();
	/**
	 * No-signal animation step. It shows the frame chosen by m_curKoIcon, advances the counter,
	 * and posts itself again.
	 */
	private Runnable changeSignalKoIcon = new Runnable() {
		public void run() {
										
			ImageView img = (ImageView)fV(R.id.imgGpsStatus);
			
			Drawable drawable = null;
			// m_curKoIcon only takes the values 1 to 3: it starts at 1, UpdateGPSStatus sets it to
			// 2, and the wrap below returns it to 1. A frame is therefore always chosen.
			switch (m_curKoIcon) {
			case 1:
				drawable = drawNoSig1;
				break;

			case 2:
				drawable = drawNoSig2;
				break;

			case 3:
				drawable = drawNoSig3;
				break;
			}
			
			img.setImageDrawable(drawable);
			img.postInvalidate();
			m_curKoIcon++;
			// Example: UpdateGPSStatus shows drawNoSig1 itself and sets the counter to 2. The
			// ticks 1000 ms apart then show frames 2, 3, 1, 2, and so on.
			if (m_curKoIcon > 3) m_curKoIcon = 1;

			// Reschedules itself every 1000 ms, cycling icons 1, 2, 3, 1. It keeps running until
			// UpdateGPSStatus, a finish path or onDestroy removes the callbacks.
			mHandlerSignalKo.postDelayed(changeSignalKoIcon, 1000);			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyLog.d("ToolGPSRecorder" + m_portrait + ".onCreate");

		// These defaults match what ResetTimersAndLogs writes, so a configuration change before
		// any service update repaints zeros.
		m_lastCoveredDistance = "0.0m";
		m_lastRecordingTime = "00:00:00";
		m_lastRecordingTimeEffective = "00:00:00";
		m_lastSpeed = "0.0";

		drawNoSig1 = getResources().getDrawable(R.drawable.gps_signal_ko_1);
		drawNoSig2 = getResources().getDrawable(R.drawable.gps_signal_ko_2);
		drawNoSig3 = getResources().getDrawable(R.drawable.gps_signal_ko_3);

		// Flurry
		FlurryUtils.flurryOnEvent("ToolGPSRecorder" + m_portrait, null);		

		// Installs the handler for uncaught exceptions on every thread of the process, not only
		// this screen.
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());

		// The window feature must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.tool_gpsrecorder);

		// Date di validità del SOS dalla configurazione
		m_db.OpenDb();
		
		try {
			// Only the first row of the configuration table is read. If there is no row or a
			// column is missing, the exception is caught, the SOS dates stay "" and
			// ChangeSOSVisibility is skipped. The finally block closes the database in every case.
			Hashtable<String, String> data = m_db.ExecuteQuery("select startdatesos,enddatesos from configuration").get(0);
			dtStartSOS = data.get("startdatesos");
			dtEndSOS = data.get("enddatesos");
			
			ChangeSOSVisibility(R.id.btnSos, dtStartSOS, dtEndSOS);
		} catch (Exception ex) {
			ex.printStackTrace(); 
		} finally {
			m_db.CloseDb();
		}
		
		
		// The application context is used, not the activity, for building the notifications.
		notifUtils = new NotificationUtils(getApplicationContext());

		// Clears the timers, the distance, the speed and the coordinate labels. The service is not
		// bound yet at this point.
		ResetTimersAndLogs(true);		
	}

	@SuppressWarnings("unchecked")
	public void CaricaDati() {
		// Called only from onServiceConnected, so mService has just been set. That is why this
		// method reads it without hasService.
		MyLog.d("ToolGPSRecorder" + m_portrait + ".CaricaDati");

		m_gpx = new GpxUtils(m_db);		
		
		// No recording and no pause means a new session.
		if (!mService.isRecording() && !mService.isOnPause()) {
			// Se non sto registrando o in pausa qualcosa, significa che si 
			// tratta di una nuova sessione: imposto nel servizio owner e descrizione
			mService.setIdOwner(m_idOwner);
			mService.setDescOwner(m_descOwner);
		} else {
			// Riprendo l'owner dal servizio
			m_idOwner = mService.getIdOwner();
			m_descOwner = mService.getDescOwner();
			
			MyLog.d("ToolGPSRecorder" + m_portrait + " - IdOwner: " + m_idOwner);
		}
		
		// Forwards the service's analytics events and errors to FlurryAgent.
		mService.setFlurryInterface(new FlurryInterface() {
			public void onEvent(String event, Map<String, String> params) {
				FlurryAgent.onEvent(event, params);
			}
			public void onError(String errorId, String message, String errorClass) {
				FlurryAgent.onError(errorId, message, errorClass);
			}
		});
		
		// When the service asks for a low-battery save, the track is saved under the next default
		// name through the low-battery branch of SaveTrack. That branch resets the state but shows
		// no map dialog.
		mService.setServiceEventInterface(new ServiceEventsInterface() {
			public void SaveTrackForLowBattery() {
				GpxUtils uti = new GpxUtils(m_db);				
				SaveTrack(false, true, uti.GetNextTrackName(getResources()));
			}
		});
		
		// Di default mostro zero i tempi e i log		
		ResetTimersAndLogs(true);

		// ConnectToService needs mBound, which onServiceConnected sets just before calling this
		// method. Only after it runs does the service have the callback object.
		ConnectToService();	
		
		// Il servizio è collegato. Avvio le notifiche e aggiorno le info
		mService.StartListener(R.drawable.service_gps_bar, R.string.label_connesso_GPS_di_sistema, ToolGPSRecorder.this.getClass());

		SetAllButtons();

		// Reads the temporary track summary directly through LibGpxUtils, which works even though
		// no track id is current.
		LibGpxUtils libGpx = new LibGpxUtils(getActivityContext());
		TempTableDataBean bean = libGpx.getTempTableDataDetails(); 
		
		// Points left in the temporary table with no current track id and no recording or pause
		// are a track from an earlier session, so recovery is offered. Example: id 0 and 120
		// points shows ShowSaveLostTrackDialog. Id 5, or 0 points, schedules the GPS check
		// instead.
		if (mService.getCurrentIdTrack() == 0 && bean.getNum_points() > 0 && !mService.isRecording() && !mService.isOnPause()) {
			ShowSaveLostTrackDialog(bean);
		} else {		
			mHandlerCheckAvailabilityOfLocalizationSensors.postDelayed(checkAvailabilityOfLocalizationSensors, 800);
		}
						
		mService.OkBindCompleted();

		// Repaints the cached values, which are zeros after the reset above until the service
		// reports.
		ShowCoveredDistance();
		UpdateRecordingTime();
		UpdateRecordingTimeEffective();
	}

	@Override
	public void onResume() {
		super.onResume();

		MyLog.d("ToolGPSRecorder" + m_portrait + ".onResume");
		// The notification only stands for the screen while it is hidden. onPause shows it again
		// when needed.
		notifUtils.RemoveNotification();
	}

	@Override
	protected void onStart() {
		super.onStart();

		MyLog.d("ToolGPSRecorder" + m_portrait + ".onStart");

		// Every onStart starts and binds again, and onStop unbinds. The connection callback then
		// runs CaricaDati again.
		StartAndBindService();		
	}
	
	private void StartAndBindService() {
		// Bind al servizio. Se il servizio non è mai stato
		// partito allora viene partito altrimenti viene
		// solo ri-agganciato

		Intent intent = new Intent(ToolGPSRecorder.this, ServiceGPSListener.class);
		ToolGPSRecorder.this.startService(intent);
		// The service is started before binding, so it keeps running after onStop unbinds. The
		// bind result arrives asynchronously in mConnection.onServiceConnected.
		ToolGPSRecorder.this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		// Flurry connect al server
		FlurryAgent.onStartSession(ToolGPSRecorder.this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		MyLog.d("ToolGPSRecorder" + m_portrait + ".onConfigurationChanged");

		setContentView(R.layout.tool_gpsrecorder);	
		
		ChangeSOSVisibility(R.id.btnSos, dtStartSOS, dtEndSOS);
		
		ResetLocalizationLabels();
		ShowCoveredDistance();
		UpdateRecordingTime();
		UpdateRecordingTimeEffective();		
		ShowSpeed();
		
		// The speed label text comes from resources, not from the layout.
		m_lu.TextView_SetText(this.fV(R.id.labelVelocita), getString(R.string.label_velocita));

		// Stato del servizio.
		if (hasService()) {
			SetAllButtons();
			mService.OkBindCompleted();
			mService.hasLowBattery();

			boolean enabled = mService.isGPSLocalizationSettingEnabled();
			boolean fixed = mService.isGPSFix();

			ManageGPSStatus(enabled, fixed);
			UpdateSavingTrack(mService.getCurrentIdTrack());
		} else {			
			StartAndBindService();
			mHandlerSetLayout.postDelayed(setLayoutOnConfigurationChanged, 500);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MyLog.d("ToolGPSRecorder" + m_portrait + ".onPause");

		// The auto-pause alert is dismissed and dropped when the screen leaves the foreground.
		// onAutoPause shows a new one if the service reports a pause again.
		if (m_AutoPauseAlert != null) {
			m_AutoPauseAlert.dismiss();
			m_AutoPauseAlert = null;
		}

		if (hasService()) {
			// While recording, a notification shows the recording state. While paused it is shown
			// only if a track id is current.
			if (mService.isRecording()) {
				// Mostro la notifica
				notifUtils.showNotificationAlert(R.drawable.icon_bar, getString(R.string.messagestatus_registrazione_in_corso_tocca_per_aprire), ToolGPSRecorder.class, MainAR.class);
			} else {
				if (mService.isOnPause() && mService.getCurrentIdTrack() > 0) {
					notifUtils.showNotificationAlert(R.drawable.icon_bar,getString(R.string.messagestatus_registrazione_in_pausa_tocca_per_aprire),ToolGPSRecorder.class, MainAR.class);
				}
			}
		} 
	}

	@Override
	protected void onStop() {
		super.onStop();

		MyLog.d("ToolGPSRecorder" + m_portrait + ".onStop");

		// Non uccido l'eventuale task in background
		UnbindService();
		
	    // Ends the Flurry session that StartAndBindService opened in onStart.
	    FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Safe to call twice because of mBound. It clears all three references, so hasService returns
	 * false until the next bind.
	 */
	private void UnbindService() {
		if (mBound) {
			// Unbind dal servizio
			try {
				// An exception from unbindService is only printed; the references are still
				// cleared below.
				ToolGPSRecorder.this.unbindService(mConnection);				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mBound = false;
			mBinder = null;
			mService = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();		

		// Stops the no-signal animation so the runnable does not keep posting after the activity
		// is destroyed.
		mHandlerSignalKo.removeCallbacks(changeSignalKoIcon);
	}
	
	/**
	 * Full exit used by Back when nothing is left to save or delete. The flags are cleared and
	 * StopService is called while mService is still set. Unbinding, stopping the animation and
	 * removing the notification follow, and the result is returned to the caller.
	 */
	private void ChiudiServizioFinish() {
		if (hasService()) {
			mService.setOnPause(false);
			mService.setIsRecording(false);
			mService.StopService();
		} 
		
		UnbindService();

		mHandlerSignalKo.removeCallbacks(changeSignalKoIcon);

		notifUtils.RemoveNotification();

		// The caller receives the launching intent with ACTION_SAVED_OR_DELETED and
		// DIALOG_RESULT_CONFIRM.
		getIntent().putExtra(VediTraccia.RETURNED_ACTION, VediTraccia.ACTION_SAVED_OR_DELETED);
		setResult(DIALOG_RESULT_CONFIRM, getIntent());

		finish();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder service) {
			// mBound is set before CaricaDati because ConnectToService, called from there,
			// requires it.
			mBinder = (ServiceGPSListener.ServiceGPSListenerBinder<ServiceGPSListener>) service;
			mService = mBinder.getService();
			mBound = true;

			CaricaDati();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// mBinder is kept here, so a later hasService may fetch the service from it again.
			mService = null;
			mBound = false;
		}
	};

	// Collego servizio
	public void ConnectToService() {
		// Does nothing unless bound and hasService succeeds. Otherwise it first applies any
		// pending jsonString, then registers the object through which the service reports every
		// event below.
		MyLog.d("ConnectToService !");

		if (mBound && hasService()) {
			if (!jsonString.equals("")) {
				MessageToast(getString(R.string.message_toast_impostazioni_salvate));
				mService.setParameters(jsonString);
				jsonString = "";
			}

			// A connessione avvenuta ottengo il riferimento al servizio e,
			// attraverso i suoi metodi, ottengo tutti i parametri a visualizzare
			mService.setLink(new LinkToGPSServiceInterfaces() {
				public void onShowCoordinates(Location loc) {
					// Latitude and longitude are formatted to 6 decimals and converted to degrees,
					// minutes and seconds. Altitude and accuracy go through the elevation
					// converter, are formatted with no decimals and get the literal suffix "m".
					m_lu.TextView_SetText(fV(R.id.txtLat), LibGPSUtils.DegreesToDMS(libUtils.FormatNumber(loc.getLatitude(), 6, false)));
					m_lu.TextView_SetText(fV(R.id.txtLon), LibGPSUtils.DegreesToDMS(libUtils.FormatNumber(loc.getLongitude(), 6, false)));

					// -------------------------------------------------------------------------
					// Elevazione e accuratezza
					ConvertUtils cUti = new ConvertUtils(ProjectConstants.getUnitSystem());
					m_lu.TextView_SetText(fV(R.id.txtAlt), libUtils.FormatNumber(cUti.GetConvertedElevationOnDouble(loc.getAltitude()), 0, false) + "m");
					// -------------------------------------------------------------------------					

					m_lu.TextView_SetText(fV(R.id.txtAcc), libUtils.FormatNumber(cUti.GetConvertedElevationOnDouble(loc.getAccuracy()), 0, false) + "m");
				}
				public void onManageGPSStatus(boolean _enabled, boolean _fixed) {
					ManageGPSStatus(_enabled, _fixed);
				}
				public void onBatteryLevel(double _level) {
					hasLowBattery(_level);
				}
				// false keeps the coordinate labels and resets only the timers, distance, speed
				// and save log.
				public void onResetTimersAndLog() {
					ResetTimersAndLogs(false);
				}
				public void onDialogTooLowBattery() {
					ShowOneButtonDialog(getString(R.string.dialog_batteria_livello_basso), getString(R.string.buttons_ok));
				}
				public void onLogSavingTrack(int currentIdTrack) {
					UpdateSavingTrack(currentIdTrack);
				}
				// Metric: above 999.9 the metres are divided by 1000, so 1234.5 becomes "1.2" plus
				// the km label, while 850 becomes "850.0" plus the metres label. Otherwise the
				// value from GetConvertedElevationOnDouble is divided by 5280 when above 999.9;
				// 10560 gives "2.0" plus the short miles label. The result is cached for repaint.
				public void onCoveredDistanceMetres(float coveredDistance) {
					if (ProjectConstants.getUnitSystem() == LibConstants.SISTEMA_METRICO_DECIMALE) {
						if (coveredDistance > 999.9f) {
							m_lastCoveredDistance = libUtils.FormatNumber(coveredDistance / 1000.0f, 1, false) + getString(R.string.label_km);
						} else {
							m_lastCoveredDistance = libUtils.FormatNumber(coveredDistance, 1, false) + getString(R.string.label_metri);
						}
					} else {
						float distanceFeet = (float) (new ConvertUtils(ProjectConstants.getUnitSystem()).GetConvertedElevationOnDouble(coveredDistance));
						if (distanceFeet > 999.9f) {
							m_lastCoveredDistance =  libUtils.FormatNumber(distanceFeet / 5280.0f, 1, false) + getString(R.string.label_miglia_short);
						} else {
							m_lastCoveredDistance = libUtils.FormatNumber(distanceFeet, 1, false) + getString(R.string.label_piedi);
						}
					}

					ShowCoveredDistance();
				}
				public void onUpdateRecordingTime(long tsStart, long tsEnd) {
					// getDuration turns the two timestamps into the shown string, which is cached
					// for onConfigurationChanged.
					m_lastRecordingTime = GpxUtils.getDuration(tsStart, tsEnd);
					UpdateRecordingTime();
				}
				public void onUpdateRecordingTimeEffective(long tsStart, long tsEnd) {
					m_lastRecordingTimeEffective = GpxUtils.getDuration(tsStart, tsEnd);
					UpdateRecordingTimeEffective();
				}
				public void onDialogRecordingStarted() {
					ShowOneButtonDialog(getString(R.string.dialog_registrazione_gps_partita), getString(R.string.buttons_ok));
				}
				public void onMessageToastNoSignal() {
					// The service could not start for lack of signal. With the setting off, the
					// user is sent to the settings. Otherwise they are asked whether to record
					// anyway: Ok calls StartRecording(true, false, true) and Cancel calls
					// StopRecording(false).
					boolean enabled = mService.isGPSLocalizationSettingEnabled();
					if (!enabled) {
						ShowTwoButtonsDialog(getString(R.string.dialog_localizzazione_non_disponibile), getString(R.string.buttons_ok), getString(R.string.buttons_chiudi), DIALOG_OPEN_GPS_SETTINGS);
					} else {
						ShowTwoButtonsDialog(getString(R.string.dialog_satelliti_non_agganciati_vuoi_lo_stesso_iniziare), getString(R.string.buttons_si), getString(R.string.buttons_no), DIALOG_MANCA_SEGNALE_VUOI_REGISTRARE_LO_STESSO);
					}
				}
				public void onAverageSpeed(double averageSpeed) {
					
				}
				public void onCurrentSpeed(double currentSpeed) {
					// Converto da metri a miglia se necessario e mostro
					m_lastSpeed = libUtils.FormatNumber((new ConvertUtils(ProjectConstants.getUnitSystem())).GetConvertedDistanceOnDouble(new BigDecimal(currentSpeed)), 1, false) + "";
					ShowSpeed();
				}
				public void onAutoPause(boolean inPause) {
					// On pause, a non-cancelable alert is shown and the speed view is zeroed. When
					// the pause ends, any open alert is dismissed. The buttons are refreshed in
					// both cases to show the new state.
					if (inPause) {
						ShowAutoPauseDialog(getString(R.string.dialog_pausa_auto_on), getString(R.string.buttons_nascondi));
						m_lu.TextView_SetText(fV(R.id.txtVelocita), "0.0");
					} else {
						if (m_AutoPauseAlert != null) {
							try {
								m_AutoPauseAlert.dismiss();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							m_AutoPauseAlert = null;
						}
					}
					SetAllButtons();
				}
				public void AutoRecorderStarted() {
					SetAllButtons();
				}
				public void SetAutoRecorderButton(boolean enabled) {
					
				}
				@Override
				public void onSatellitesListChanged(int fixed, int total) {
					// Either count may be -1, which UpdateSatelliteStatus renders as "-".
					UpdateSatelliteStatus(fixed, total);					
				}
				public void onLastLiveSentIdTrack(int idTrack) {					
				}
				public void onSatellitesNotDetected() {
					// Its Ok button opens the location settings, like DIALOG_OPEN_GPS_SETTINGS.
					ShowTwoButtonsDialog(getString(R.string.dialog_problema_satelliti_disattiva_riattiva), getString(R.string.buttons_opzioni_gps), getString(R.string.buttons_chiudi), DIALOG_CODE_SATELLITI_NON_TROVATI);					
				}
				public void tryCloseNotFoundSatsDialog() {
					// Closes the two-button dialog only while its code is the satellites one, so
					// any other dialog shown since is left open.
					if (m_currentDialogcode == DIALOG_CODE_SATELLITI_NON_TROVATI) {
						if (m_alert_2buttons != null) {
							try {
								m_alert_2buttons.dismiss();
								m_alert_2buttons = null;
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}						
					}
				}
				public void onCurrentTrackDataUpdate(TrackFilterResult trackResult) {}
			});

		}
	}
	
	/**
	 * -1 marks an unknown count and is shown as "-". UpdateGPSStatus passes -1 for both values
	 * when location is disabled.
	 */
	private void UpdateSatelliteStatus(int fixed, int total) {
		m_lu.TextView_SetText(fV(R.id.txtSatTot), total == -1 ? "-" : total + "");
		m_lu.TextView_SetText(fV(R.id.txtSatFix), fixed == -1 ? "-" : fixed + "");		
	}
	
	private void UpdateSavingTrack(int currentIdTrack) {
		// Ids of 0 or below leave the label as it is; ResetTimersAndLogs is what clears it.
		if (currentIdTrack > 0) {
			String log = getString(R.string.label_salvo_punto) + " " + currentIdTrack;
			MyLog.d(log);
			m_lu.TextView_SetText(fV(R.id.labelTick1), log);
		}
	}

	private void ShowCoveredDistance() {
		m_lu.TextView_SetText(fV(R.id.txtDistanzaPercorsa), m_lastCoveredDistance);
	}

	private void UpdateRecordingTime() {
		m_lu.TextView_SetText(fV(R.id.txtTempoRegistrazione), m_lastRecordingTime);
	}

	private void UpdateRecordingTimeEffective() {
		// Se c'è il tempo effettivo, qui ci sarà
		View v = fV(R.id.txtTempoRegistrazioneEffettiva);
		if (v != null) {
			m_lu.TextView_SetText(v, m_lastRecordingTimeEffective);
		}
	}

	private void ShowSpeed() {
		m_lu.TextView_SetText(fV(R.id.txtVelocita), m_lastSpeed);
	}

	/**
	 * all = true also clears the coordinate labels. The views and the m_last* caches are both
	 * reset, so a later repaint cannot bring back the previous track's values.
	 */
	private void ResetTimersAndLogs(boolean all) {
		// Messi a zero
		m_lu.TextView_SetText(fV(R.id.txtTempoRegistrazione), "00:00:00");
		// Se c'è il tempo effettivo, lo metto a zero
		View v = fV(R.id.txtTempoRegistrazioneEffettiva);
		if (v != null) {
			m_lu.TextView_SetText(v, "00:00:00");
		}

		m_lu.TextView_SetText(fV(R.id.txtDistanzaPercorsa), "0.0m");
		m_lu.TextView_SetText(fV(R.id.txtVelocita), "0.0");

		m_lu.TextView_SetText(fV(R.id.labelTick1), "");

		if (all)
			ResetLocalizationLabels();

		m_lastCoveredDistance = "0.0m";
		m_lastRecordingTime = "00:00:00";
		m_lastRecordingTimeEffective = "00:00:00";
		m_lastSpeed = "0.0";
	}

	private void ResetLocalizationLabels() {
		m_lu.TextView_SetText(fV(R.id.txtLat), "");
		m_lu.TextView_SetText(fV(R.id.txtLon), "");
		m_lu.TextView_SetText(fV(R.id.txtAlt), "");
		m_lu.TextView_SetText(fV(R.id.txtAcc), "");
	}

	/**
	 * Record button: the pause icon while recording. Otherwise it shows disabled when location is
	 * off, waiting when location is on without a fix, and record with a fix. While recording or
	 * paused, delete is greyed and disabled and save shows the stop icon. Without a service
	 * nothing changes.
	 */
	private void SetAllButtons() {
		if (hasService()) {
			ImageButton btn = (ImageButton) fV(R.id.btnRecordOrPause);
			// Example: not recording, setting on, no fix gives button_waiting. Recording gives
			// button_pause whatever the GPS state.
			btn.setImageDrawable(getResources().getDrawable(mService.isRecording() ? R.drawable.button_pause : mService.isGPSLocalizationSettingEnabled() ? mService.isGPSFix() ? R.drawable.button_record : R.drawable.button_waiting : R.drawable.button_disabled));

			btn = (ImageButton) fV(R.id.btnCancella);
			btn.setImageDrawable(getResources().getDrawable(mService.isRecording() || mService.isOnPause() ? R.drawable.delete_grey : R.drawable.delete));

			btn = (ImageButton) fV(R.id.btnSalva);
			btn.setImageDrawable(getResources().getDrawable(mService.isRecording() || mService.isOnPause() ? R.drawable.button_stop : R.drawable.save));

			btn = (ImageButton) fV(R.id.btnCancella);
			btn.setEnabled(!(mService.isRecording() || mService.isOnPause()));
		}
	}

	// ///////////////////////////////////////////////////////////////
	// GESTIONE STATI E BOTTONI ///////////////////////////////////////
	// ///////////////////////////////////////////////////////////////

	private void ManageGPSStatus(boolean _enabled, boolean _fixed) {
		if (!_enabled) {
			UpdateGPSStatus(GPS_DISABLED);
		} else {
			if (_fixed) {
				UpdateGPSStatus(GPS_ENABLED_WLOCATION);
			} else
				UpdateGPSStatus(GPS_ENABLED_NOLOCATION);
		}
	}

	/**
	 * Sets the GPS status icon and, only when neither recording nor paused, the record button
	 * icon, so the pause icon is not overwritten during a recording.
	 */
	private void UpdateGPSStatus(int _status) {
		
		ImageView img = (ImageView)fV(R.id.imgGpsStatus);
				
		Drawable drawable = null;
		
		switch (_status) {
		case GPS_DISABLED:
			// Disabled and fixed states stop the animation and clear the flag, so a later loss of
			// fix can start it again.
			mHandlerSignalKoRunning = false;
			mHandlerSignalKo.removeCallbacks(changeSignalKoIcon);
			
			drawable = getResources().getDrawable(R.drawable.gps_nosig);
			if (hasService()) {
				if (!mService.isRecording() && !mService.isOnPause()) {
					((ImageView) fV(R.id.btnRecordOrPause)).setImageDrawable(getResources().getDrawable(R.drawable.button_disabled));
				}
			}
			ResetLocalizationLabels();
			
			// The satellite counts show "-" while location is disabled.
			UpdateSatelliteStatus(-1, -1);
			
			break;
			
		case GPS_ENABLED_NOLOCATION:
			drawable = drawNoSig1;
			
			// Starts the animation only once per loss of fix. Frame 1 is set directly below, so
			// the first tick starts at frame 2.
			if (!mHandlerSignalKoRunning) {
				mHandlerSignalKoRunning = true;
				m_curKoIcon = 2;
				mHandlerSignalKo.postDelayed(changeSignalKoIcon, 1000);
			}
						
			if (hasService()) {
				if (!mService.isRecording() && !mService.isOnPause()) {
					((ImageView) fV(R.id.btnRecordOrPause)).setImageDrawable(getResources().getDrawable(R.drawable.button_waiting));
				}
			}
			
			ResetLocalizationLabels();			
			break;
			
		case GPS_ENABLED_WLOCATION:
			mHandlerSignalKoRunning = false;
			mHandlerSignalKo.removeCallbacks(changeSignalKoIcon);
			
			drawable = getResources().getDrawable(R.drawable.gps_ok);
			if (hasService()) {
				if (!mService.isRecording() && !mService.isOnPause()) {
					((ImageView) fV(R.id.btnRecordOrPause)).setImageDrawable(getResources().getDrawable(R.drawable.button_record));
				}
			}
			break;
			
		}
		
		img.setImageDrawable(drawable);
	}

	@SuppressWarnings("unused")
	private boolean hasLowBattery(double level) {
		boolean ret = false;
		try {
			ret = false;

			ImageView imgBatt = (ImageView) fV(R.id.imgBatt);

			if (level < 5)
				ret = true;

			Drawable drawable = null;
			TextView txtBat = (TextView) fV(R.id.txtBat);
			
			if (level <= 10)
				txtBat.setTextColor(getResources().getColor(R.color.red));
			else
				txtBat.setTextColor(getResources().getColor(R.color.dashboard_text_color));

			if (level > 80) {
				drawable = getResources().getDrawable(R.drawable.battery_full);
			} else if (level > 60) {
				drawable = getResources().getDrawable(R.drawable.battery_80percent);
			} else if (level > 40) {
				drawable = getResources().getDrawable(R.drawable.battery_60percent);
			} else if (level > 20) {
				drawable = getResources().getDrawable(R.drawable.battery_40percent);
			} else if (level > 10) {
				drawable = getResources().getDrawable(R.drawable.battery_20percent);
			} else if (level > 5) {
				drawable = getResources().getDrawable(R.drawable.battery_10percent);
			} else {
				drawable = getResources().getDrawable(R.drawable.battery_empty);
			}

			// Mostro solo la parte intera della percentuale
			
			String lvl = level + "";
			// The text is cut at the dot, not rounded: 37.6 becomes "37" and 100.0 becomes "100".
			if (lvl.indexOf(".") != -1) {
				lvl=lvl.substring(0, lvl.indexOf("."));
			}
			
			m_lu.TextView_SetText(txtBat, lvl + "%");
			
			imgBatt.setImageDrawable(drawable);
		} catch (Exception ex) {
			ret = false;
			
		}

		return ret;
	}

	// ///////////////////////////////////////////////////////////////
	// GESTIONE DIALOGHI //////////////////////////////////////////////
	// ///////////////////////////////////////////////////////////////

	@Override
	public void DialogPressedButtonOk(int _dialogCode) {
		super.DialogPressedButtonOk(_dialogCode);

		switch (_dialogCode) {
		
		case DIALOG_OPEN_GPS_SETTINGS:
		case DIALOG_CODE_SATELLITI_NON_TROVATI:
			OpenGPSOptions();
			break;			

		case DIALOG_EMPTY_TRACK:
			CleanTrack();
			break;

		case DIALOG_CHIEDI_PAUSA:
			if (hasService()) {
				// Pausing stops the recording through StopRecording(true) and then marks the
				// service as paused.
				mService.StopRecording(true);
				mService.setOnPause(true);
			}
			
			SetAllButtons();
			break;

		case DIALOG_MANCA_SEGNALE_VUOI_REGISTRARE_LO_STESSO:
			if (hasService()) {
				mService.StartRecording(true, false, true);
				SetAllButtons();				
			}
			break;

		case DIALOG_VUOI_INTERROMPERE_REGISTRAZIONE:
			if (hasService()) {
				// Confirming the stop ends both recording and pause. The Save button, no longer in
				// that state, then leads to VerificaSalva.
				mService.StopRecording(false);
				mService.setOnPause(false);
			}
			SetAllButtons();
			
			break;

		case DIALOG_TRACCIA_SALVATA_VEDI_MAPPA:
			// After a save the map opens only when online. Otherwise DIALOG_CODE_MAPPA_GOOGLE asks
			// again, and its Ok opens the map without the check.
			ApriGoogleMap(true);
			break;
			
		case DIALOG_CODE_MAPPA_GOOGLE:
			ApriGoogleMap(false);
			break;
			
		}
	}

	/**
	 * Clears the temporary points and waypoints and the recording variables and flags. It keeps
	 * the coordinate labels because it resets with all = false.
	 */
	private void CleanTrack() {
		if (hasService()) {
			mService.CleanTempTrack();
			mService.CleanTempWaypoints();			
			mService.ClearRecVariables();
			mService.setIsRecording(false);
			mService.setOnPause(false);
		}

		MessageToast(getString(R.string.message_toast_traccia_cancellata));

		ResetTimersAndLogs(false);

		FlurryUtils.flurryOnEvent(Events.TRACK_CLEANED, null);		
	}

	/**
	 * Shows a progress dialog and runs SaveTrackTask under the given name. The completion callback
	 * depends on the flags: a recovery goes through GestioneEsitoRecupero, a low-battery save only
	 * resets the state and recording flags on success, and a normal save goes through
	 * GestioneEsitoSalvataggio. isForRecovery is checked first.
	 */
	private void SaveTrack(final boolean isForRecovery, final boolean isForLowBattery, String trackName) {
		m_window = this.getWindow();
		this.ShowSimpleProgressDialog();

		SaveTrackTask task = new SaveTrackTask(getApplicationContext());
		task.setTrackName(trackName);
		
		if (isForRecovery) {
			task.setTaskEnded(new TaskEnded() {
				public void onTaskEnded(ResultBean result) {
					CloseSimpleProgressDialog();
					GestioneEsitoRecupero(result);
				}			
			});
		} else if (isForLowBattery) {
			task.setTaskEnded(new TaskEnded() {
				public void onTaskEnded(ResultBean result) {
					CloseSimpleProgressDialog();
					
					// Salvataggio per batteria scarica riuscito: reset dei timer e delle variabili di registrazione
					if (result.isOk()) {
						// RESET_TIMERS is handled in MessageReceived, which resets the views.
						PostMessage(RESET_TIMERS);
						if (hasService()) {
							mService.ClearRecVariables();
							mService.setIsRecording(false);
							mService.setOnPause(false);						
						}						
					}			
				}			
			});
		} else {
			task.setTaskEnded(new TaskEnded() {
				public void onTaskEnded(ResultBean result) {
					CloseSimpleProgressDialog();
					GestioneEsitoSalvataggio(result);
				}			
			});
		}
		
		task.execute(100);
	}
		
	/**
	 * The recovery event is logged only on success. The result then gets the same handling as a
	 * normal save.
	 */
	private void GestioneEsitoRecupero(ResultBean result) {
		if (result.isOk())
			FlurryUtils.flurryOnEvent(Events.TRACK_RECOVERY, null);	
		
		GestioneEsitoSalvataggio(result);
	}
	
	@Override
	protected void MessageReceived(int messageCode) {
		super.MessageReceived(messageCode);
		
		switch (messageCode) {
		// RESET_TIMERS keeps the coordinate labels.
		case RESET_TIMERS: // Custom Activity messages
			ResetTimersAndLogs(false);	
			break;

		}
	}
	
	/**
	 * On success, the temporary data and recording flags are cleared and the user is offered the
	 * saved track on a map. On failure, only the result message is shown and the service state is
	 * left as it is.
	 */
	private void GestioneEsitoSalvataggio(ResultBean result) {
		if (result.isOk()) {
			PostMessage(RESET_TIMERS);
			if (hasService()) {
				mService.CleanTempTrack();
				mService.CleanTempWaypoints();
				mService.ClearRecVariables();
				
				mService.setIsRecording(false);
				mService.setOnPause(false);				
			}
						
			ShowTwoButtonsDialog(getString(R.string.message_toast_traccia_salvata), getString(R.string.label_vedi_su_mappa), getString(R.string.buttons_chiudi), DIALOG_TRACCIA_SALVATA_VEDI_MAPPA);
		} else {
			MessageToast(result.getMessage());
		}
	}
	
	/**
	 * The map activity depends on isDisplayRotationAllowed. The track shown is the first row
	 * ordered by id_track descending, that is the one with the highest id.
	 */
	private void ApriGoogleMap(boolean checkOnLine) {
		if (!isOnline() && checkOnLine) {
			ShowTwoButtonsDialog(getString(R.string.dialog_connessione_internet_necessaria_per_mappa), getString(R.string.buttons_ok), getString(R.string.buttons_chiudi), DIALOG_CODE_MAPPA_GOOGLE);
		} else {
			Intent intent = null;
			if (isDisplayRotationAllowed()) {
				intent = new Intent(getApplicationContext(), VediTracciaSuMappa.class);
			} else {
				intent = new Intent(getApplicationContext(), VediTracciaSuMappaPortrait.class);
			}
			
			Hashtable<String, String> hash = m_db.FastExecuteQuery("select id_track, name,distance_km,elevpos,start_time_ts,end_time_ts from GpsTrkTesta order by id_track desc").get(0);
			intent.putExtra(VediTracciaSuMappa.ID_TRACK, hash.get("id_track"));
			intent.putExtra(VediTracciaSuMappa.NAME_TRACK, hash.get("name"));
			
			// KM/Miglia
			BigDecimal bigDistance = new BigDecimal(hash.get("distance_km"));
			// Truncates to three decimals: 12.34567 times 1000 is 12345.67, longValue gives 12345,
			// and dividing by 1000 gives 12.345.
			double distance = bigDistance.multiply(new BigDecimal(1000)).longValue() / 1000D;			
			
			// Elevazione
			BigDecimal bigElevPos = new BigDecimal(hash.get("elevpos"));
			
			// Unita di misura
			ConvertUtils cUti = new ConvertUtils(ProjectConstants.getUnitSystem());	
			// longValue drops the decimals of the elevation gain before conversion, and the
			// literal unit "m" is appended.
			String elevPos = cUti.GetConvertedElevationOnString(bigElevPos.longValue()) + " " + "m";
			
			intent.putExtra(VediTracciaSuMappa.MILEAGE, cUti.GetConvertedDistanceOnString(distance) + " " + getLabelKmMiles());
			intent.putExtra(VediTracciaSuMappa.GAIN, "+ " + elevPos);
			// "-" is shown when the start timestamp is 0 or below. Otherwise getDuration computes
			// the duration from the start and end timestamps.
			intent.putExtra(VediTracciaSuMappa.DURATION, Long.parseLong(hash.get("start_time_ts")) > 0 ? GpxUtils.getDuration(Long.parseLong(hash.get("start_time_ts")), Long.parseLong(hash.get("end_time_ts"))) : "-");
			
			startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Uscendo, se c'è una traccia non salvata chiedo di salvarla o cancellarla.
			// Durante la registrazione o la pausa non si può chiudere.

			if (hasService()) {
				if (mService.getCurrentIdTrack() > 0 && !mService.isRecording() && !mService.isOnPause()) {
					MessageToast(getString(R.string.message_toast_devi_salvare_o_cancellare_la_traccia));
					ret = false;

				} else if (mService.isRecording() || mService.isOnPause()) {
					ret = false;
					MessageToast(getString(R.string.message_toast_impossibile_chiudere_durante_registrazione));
				} else {
					ChiudiServizioFinish();
				}
			}
			
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;

	}

	/**
	 * Like ChiudiServizioFinish, but it leaves the service running, its flags untouched and the
	 * notification in place.
	 */
	private void SimpleFinish() {
		UnbindService();

		mHandlerSignalKo.removeCallbacks(changeSignalKoIcon);

		getIntent().putExtra(VediTraccia.RETURNED_ACTION, VediTraccia.ACTION_SAVED_OR_DELETED);
		setResult(DIALOG_RESULT_CONFIRM, getIntent());

		finish();
	}

	private void OpenGPSOptions() {
		// Opens the system location settings screen.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}
	
	@Override
	public void DialogPressedButtonCancel(int _dialogCode) {
		super.DialogPressedButtonCancel(_dialogCode);

		// Only the no-signal dialog has a Cancel action. It stops the attempted recording through
		// StopRecording(false).
		switch (_dialogCode) {
		case DIALOG_MANCA_SEGNALE_VUOI_REGISTRARE_LO_STESSO:			
			if (hasService()) {
				mService.StopRecording(false);
				SetAllButtons();				
			}
			break;				
		}
	}

	@Override
	public void ButtonClickHandler(View view) {
		super.ButtonClickHandler(view);

		switch (view.getId()) {
		case R.id.btnSalva:
			if (hasService()) {
				if (mService.isRecording() || mService.isOnPause()) {
					ShowTwoButtonsDialog(getString(R.string.dialog_vuoi_interrompere_la_registrazione), getString(R.string.buttons_conferma), getString(R.string.buttons_annulla), DIALOG_VUOI_INTERROMPERE_REGISTRAZIONE);
				} else {
					VerificaSalva();
				}
			} else {
				VerificaSalva();			
			}		 
			break;

		case R.id.btnSos:			
			InviaSOS();
			break;
			
		case R.id.imgGpsStatus:
			OpenGPSOptions();
			break;

		case R.id.btnCancella:
			VerificaCancella();
			break;

		case R.id.btnRecordOrPause:
			if (hasService() && mService.isGPSLocalizationSettingEnabled()) {
				if (mService.isRecording()) {
					ShowTwoButtonsDialog(getString(R.string.dialog_gps_sta_registrando), getString(R.string.buttons_pausa), getString(R.string.buttons_annulla), DIALOG_CHIEDI_PAUSA);
				} else {
					if (!mService.isOnPause() && mService.getTempTableDataDetails().getNum_points() > 0) {
						// C'è una traccia in memoria: chiedo se salvarla, riprenderla o eliminarla
						ShowSaveResumeTrackDialog();
					} else {
						StartRecording();
					}
				}
			}
		}
	}

	/**
	 * Refuses to start while the service reports low battery, showing DIALOG_BATTERIA_TROPPO_BASSA
	 * instead.
	 */
	private void StartRecording() {
		if (hasService()) {
			if (mService.hasLowBattery()) {
				// Batteria troppo scarica
				ShowOneButtonDialog(getString(R.string.dialog_batteria_troppo_bassa), getString(R.string.buttons_chiudi), DIALOG_BATTERIA_TROPPO_BASSA);
			} else {
				mService.StartRecording(true);
				SetAllButtons();
			}
		}
	}

	private void VerificaSalva() {
		if (hasService()) {
			// With points, the save dialog is shown. With none, the user is told there is nothing
			// to save and the recording variables are cleared and the recording stopped.
			if (mService.getTempTableDataDetails().getNum_points() > 0) {
				// Traccia non vuota. Faccio salvare
				ShowSaveTrackDialog();
			} else {
				MessageToast(getString(R.string.message_toast_nulla_da_salvare));
				if (hasService()) {
					mService.ClearRecVariables();
					mService.StopRecording(false); 
				}
			}
		}
	}
	
	private void VerificaCancella() {
		if (hasService()) {
			// With points, deletion must be confirmed through DIALOG_EMPTY_TRACK, whose Ok calls
			// CleanTrack. With none, the state is reset the same way as in VerificaSalva.
			if (mService.getTempTableDataDetails().getNum_points() > 0) {
				// Traccia non vuota. Chiedo se si vuole realmente cancellare
				ShowTwoButtonsDialog(getString(R.string.dialog_cancellare_traccia), getString(R.string.buttons_elimina), getString(R.string.buttons_chiudi), DIALOG_EMPTY_TRACK);
			} else {
				MessageToast(getString(R.string.message_toast_nulla_da_cancellare));

				if (hasService()) {
					mService.ClearRecVariables();
					mService.StopRecording(false);
				}
			}
		}
	}

	/**
	 * Set by ShowAutoPauseDialog and cleared by its own button, by onAutoPause(false) and by
	 * onPause.
	 */
	AlertDialog m_AutoPauseAlert = null;

	/**
	 * Builds a non-cancelable alert with one button that dismisses it and clears m_AutoPauseAlert.
	 * Any exception while building or showing it is only printed.
	 */
	public void ShowAutoPauseDialog(String _dialogMessage, String _btnText) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Vialattea AR");
			builder.setIcon(R.drawable.dialog_icon);
			builder.setMessage(_dialogMessage).setCancelable(false).setPositiveButton(_btnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						m_AutoPauseAlert.dismiss();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					m_AutoPauseAlert = null;
				}
			});

			m_AutoPauseAlert = builder.create();
			m_AutoPauseAlert.show();
			CentraTesto(m_AutoPauseAlert);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shared by the save, save-or-resume and lost-track dialogs. Every closing button dismisses it
	 * and sets it to null, and the click handlers check for null before acting.
	 */
	Dialog m_SaveTrackDialog = null;

	/**
	 * Dialogo per il salvataggio della traccia
	 */
	public void ShowSaveTrackDialog() {
		// Non-cancelable save dialog. The name field is prefilled with the next default track
		// name, the delete-name button empties it, and the keyboard opens once the dialog is
		// shown. Save with an empty name does nothing and leaves the dialog open; otherwise it
		// starts a normal SaveTrack.
		try {
			m_SaveTrackDialog = new Dialog(this);
			m_SaveTrackDialog.setCanceledOnTouchOutside(false);
			m_SaveTrackDialog.setContentView(R.layout.dialog_salvatraccia);
			m_SaveTrackDialog.setCancelable(false);

			TextView tv = (TextView) m_SaveTrackDialog.findViewById(R.id.txtTestoDialog);
			tv.setText(getString(R.string.dialog_salvare_traccia));

			TextView tv2 = (TextView) m_SaveTrackDialog.findViewById(R.id.txtAltroTestoDialog);
			tv2.setVisibility(TextView.GONE);

			ImageButton imgDelNome = (ImageButton) m_SaveTrackDialog.findViewById(R.id.btnDelName);
			imgDelNome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
						et.setText("");
					}
				}
			});

			Button btnSalva = (Button) m_SaveTrackDialog.findViewById(R.id.btnSalva);
			btnSalva.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
						String trackName = et.getText().toString();

						if (!trackName.equals("")) {
							HideSoftKeyboard(et);
							
							m_SaveTrackDialog.dismiss();
							m_SaveTrackDialog = null;
							
							if (hasService()) {
								SaveTrack(false, false, trackName);
							}
						}
					}
				}
			});

			Button btnChiudi = (Button) m_SaveTrackDialog.findViewById(R.id.btnChiudi);
			btnChiudi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						m_SaveTrackDialog.dismiss();
						m_SaveTrackDialog = null;
					}
				}
			});

			EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
			et.setText(new GpxUtils(m_db).GetNextTrackName(getResources()));

			ScrollView sv = (ScrollView) m_SaveTrackDialog.findViewById(R.id.scrollView);
			sv.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

			m_SaveTrackDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					ShowSoftKeyboard((EditText)m_SaveTrackDialog.findViewById(R.id.txtTrackName));
				}
			});
			
			m_SaveTrackDialog.show();

			// Se presente, rimuovo il titolo
			if (m_SaveTrackDialog.findViewById(android.R.id.title) != null) m_SaveTrackDialog.findViewById(android.R.id.title).setVisibility(View.GONE);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Offered when idle with points in the temporary table. Continue resumes recording with
	 * StartRecording(false, true, true). Save with a non-empty name runs a normal SaveTrack, and
	 * Delete runs CleanTrack.
	 */
	public void ShowSaveResumeTrackDialog() {
		try {
			m_SaveTrackDialog = new Dialog(this);
			m_SaveTrackDialog.setCanceledOnTouchOutside(false);
			m_SaveTrackDialog.setContentView(R.layout.dialog_salvariprenditraccia);
			m_SaveTrackDialog.setCancelable(false);

			ImageButton imgDelNome = (ImageButton) m_SaveTrackDialog.findViewById(R.id.btnDelName);
			imgDelNome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
						et.setText("");
					}
				}
			});

			Button btnContinua = (Button) m_SaveTrackDialog.findViewById(R.id.btnContinua);
			btnContinua.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						m_SaveTrackDialog.dismiss();
						m_SaveTrackDialog = null;
						if (hasService()) {
							// Riprendo la registrazione della traccia in memoria
							mService.StartRecording(false, true, true);
							SetAllButtons();
						}
					}
				}
			});

			Button btnSalva = (Button) m_SaveTrackDialog.findViewById(R.id.btnSalva);
			btnSalva.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
						String trackName = et.getText().toString();

						if (!trackName.equals("")) {
							m_SaveTrackDialog.dismiss();
							m_SaveTrackDialog = null;
							if (hasService()) {
								SaveTrack(false, false, trackName);
							}
						}
					}
				}
			});

			Button btnElimina = (Button) m_SaveTrackDialog.findViewById(R.id.btnElimina);
			btnElimina.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						m_SaveTrackDialog.dismiss();
						m_SaveTrackDialog = null;
						CleanTrack();
					}
				}
			});

			EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
			et.setText(new GpxUtils(m_db).GetNextTrackName(getResources()));

			ScrollView sv = (ScrollView) m_SaveTrackDialog.findViewById(R.id.scrollView);
			sv.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

			m_SaveTrackDialog.show();

			// Se presente, rimuovo il titolo
			if (m_SaveTrackDialog.findViewById(android.R.id.title) != null) m_SaveTrackDialog.findViewById(android.R.id.title).setVisibility(View.GONE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Offers to recover points left from an earlier session, with the start and end date-times
	 * substituted into the |DATAINIZIO| and |DATAFINE| placeholders. Save runs SaveTrack as a
	 * recovery, and No deletes the points through CleanTrack. The GPS availability check from
	 * CaricaDati is not scheduled on this path.
	 */
	public void ShowSaveLostTrackDialog(TempTableDataBean bean) {
		try {
			m_SaveTrackDialog = new Dialog(this);
			m_SaveTrackDialog.setCanceledOnTouchOutside(false);
			m_SaveTrackDialog.setContentView(R.layout.dialog_salvatraccia);
			m_SaveTrackDialog.setCancelable(false);

			TextView tv2 = (TextView) m_SaveTrackDialog.findViewById(R.id.txtAltroTestoDialog);
			
			String dtStart = GpxUtils.getStringDateTime(bean.getTs_start());
			String dtEnd = GpxUtils.getStringDateTime(bean.getTs_end());
			
			tv2.setText(getString(R.string.dialog_iniziata_finita_il).replace("|DATAINIZIO|", dtStart).replace("|DATAFINE|", dtEnd));

			ImageButton imgDelNome = (ImageButton) m_SaveTrackDialog.findViewById(R.id.btnDelName);
			imgDelNome.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
						et.setText("");
					}
				}
			});

			Button btnSalva = (Button) m_SaveTrackDialog.findViewById(R.id.btnSalva);
			btnSalva.setText(getString(R.string.buttons_salva));
			btnSalva.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
						String trackName = et.getText().toString();

						if (!trackName.equals("")) {
							m_SaveTrackDialog.dismiss();
							m_SaveTrackDialog = null;
							if (hasService()) {
								SaveTrack(true, false, trackName);
							}
						}
					}
				}
			});

			Button btnChiudi = (Button) m_SaveTrackDialog.findViewById(R.id.btnChiudi);
			btnChiudi.setText(getString(R.string.buttons_no));
			btnChiudi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (m_SaveTrackDialog != null) {
						m_SaveTrackDialog.dismiss();
						m_SaveTrackDialog = null;
						// La traccia da recuperare viene cancellata
						CleanTrack();
					}
				}
			});

			EditText et = (EditText) m_SaveTrackDialog.findViewById(R.id.txtTrackName);
			et.setText(new GpxUtils(m_db).GetNextTrackName(getResources()));

			ScrollView sv = (ScrollView) m_SaveTrackDialog.findViewById(R.id.scrollView);
			sv.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

			m_SaveTrackDialog.show();

			// Se presente, rimuovo il titolo
			if (m_SaveTrackDialog.findViewById(android.R.id.title) != null) m_SaveTrackDialog.findViewById(android.R.id.title).setVisibility(View.GONE);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void InviaSOS() {
		
		// Checks mService directly instead of calling hasService. Without a last location it only
		// shows a toast; otherwise that location is passed to the SOS dialog.
		if (mService != null) {
			
			if (mService.getLastLocation() == null) {
				MessageToast(getString(R.string.messagetoast_satelliti_non_agganciati));
			} else {
				ShowSOSDialog(mService.getLastLocation());
				
			}
			
		}
	}
	
	/**
	 * Returns true at once when mService is set. Otherwise, with a binder, it asks it for the
	 * service up to six times in all, sleeping 100 ms between tries on the calling thread, so it
	 * can block for about 500 ms. Example: a service returned on the third try gives true after
	 * about 200 ms. With no binder it returns false.
	 */
	private boolean hasService() {		
		boolean ret = false;

		if (mService != null) {
			ret = true;
		} else if (mBinder != null) {			
			mService = mBinder.getService();

			// Attendo brevemente che il binder restituisca il servizio
			for (int curCount = 0; curCount<5 && mService==null; curCount++) {
				MyLog.d("hasService? in loop !");				
				try{Thread.sleep(100);}catch(InterruptedException e) {e.printStackTrace();}
				mService = mBinder.getService();
			}
			
			if (mService != null) {
				ret = true;
			} else {
				ret = false;
			}			
		}	
		
		return ret;
	}
}
