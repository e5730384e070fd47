/*
 * Shows a saved track on a map and lets the user export the map as a JPG for email or Facebook
 * sharing. CaricaDati reads the track's locations from the DB using the ID passed to the activity.
 * PopulateViewsForTrack builds the MapView once and only reattaches it after a layout reload. That
 * first build stacks overlays in a fixed order: the red track, the segment overlays, the start and
 * end flags, then the POI markers, which ToggleWaypoints removes from the end of the list.
 * Exporting runs ExportMapTask, which sends messages to mHandler so that hiding the controls,
 * capturing the root view and restoring the controls all happen on the UI thread.
 */
package eu.fenrelix.vialattea.ar.tracce;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomTrackMapActivity;
import eu.fenrelix.vialattea.ar.beans.EmailAttachmentBean;
import eu.fenrelix.vialattea.ar.beans.ResultBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.dialogs.DialogFacebookShareMap;
import eu.fenrelix.vialattea.ar.dialogs.DialogFacebookShareMapPortrait;
import eu.fenrelix.vialattea.ar.interfaces.TaskEnded;
import eu.fenrelix.vialattea.ar.poi.POILoader;
import eu.fenrelix.vialattea.ar.poi.POITypes;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;
import eu.fenrelix.vialattea.ar.utils.ImageUtils;
import eu.fenrelix.vialattea.ar.utils.SignedAppUtils;
import eu.fenrelix.vialattea.ar.utils.StorageUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;
import eu.fenrelix.vialattea.ar.utils.map.CustomOverlayItem;
import eu.fenrelix.vialattea.ar.utils.map.MapTrackOverlay;
import eu.fenrelix.vialattea.ar.utils.map.MappaPOIOverlay;
import eu.fenrelix.vialattea.ar.utils.map.OverlayUtils;

import it.obvaria.gpslib.beans.LibPOIBean;
import it.obvaria.gpslib.beans.TrackDataBean;
import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.interfaces.HandleMessageInterface;
import it.obvaria.gpslib.mapv1.LibCustomOverlayItem;
import it.obvaria.gpslib.mapv1.LibDirectionPathOverlay;
import it.obvaria.gpslib.mapv1.LibMappaPOIOverlay;
import it.obvaria.gpslib.utils.ConvertUtils;
import it.obvaria.gpslib.utils.HandleMessage;
import it.obvaria.gpslib.utils.LibGPSUtils;
import it.obvaria.gpslib.utils.LibImageUtils;
import it.obvaria.gpslib.utils.LibUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Activity that draws one track with its flags and POIs and handles the map buttons and screenshot
 * sharing.
 */
public class VediTracciaSuMappa extends CustomTrackMapActivity {
	
	/**
	 * Created on the first PopulateViewsForTrack call and kept afterwards, so its overlays survive
	 * layout reloads.
	 */
	public MapView myMapView 			= null;
	LinearLayout mapHolder				= null;
	MapController myMC 					= null;		
	GeoPoint centerGP 					= null;
	GpxUtils uti 						= null;
	String id_track						= "";
	String id_wpt						= "";
	/**
	 * Track points in recorded order; element 0 is the start and the last element is the end, so
	 * the code that reads them needs at least one point.
	 */
	ArrayList<Location> arrLocations	= null;
	/**
	 * Options dialog; both of its buttons dismiss it before starting an export.
	 */
	public Dialog m_dial				= null;
	private DisplayInfosBean m_display	= null;
	public DBClass m_db					= null;
	
	/**
	 * String costanti per passaggio variabili a activity chiamanti
	 */
	public static final String ID_TRACK = "IdTrack";
	public static final String ID_WAYPOINT = "IdWpt";
	public static final String DESC_BIKE = "DescBike";
	public static final String NAME_TRACK = "NameTrack";
	public static final String ID_BIKE = "ID_BIKE";
	public static final String MILEAGE = "MILEAGE";
	public static final String GAIN = "GAIN";
	public static final String DURATION = "DURATION";
	
	/**
	 * Selects which share dialog activity PubblicaSuFacebook starts and adds a suffix to the
	 * analytics event name in onCreate.
	 */
	public boolean m_isPortrait = false; // orientamento corrente
	
	/**
	 * When false, the "see end" button moves the map to the start point instead of the end point.
	 */
	public boolean isOnTrackMode = true;
	
	/**
	 * True while POI markers are on the map; the toggle button shows the icon for the opposite
	 * action.
	 */
	private boolean showBookmarks = true;
	
	/**
	 * SCREENSHOT & EMAIL
	 * */
	private static final int DIALOG_CONNESSIONE_INTERNET_NECESSARIA=10;
	/**
	 * Dialog IDs passed to ShowOneButtonDialog.
	 */
	private static final int DIALOG_SCREENSHOT_OK=20;
	private static final int DIALOG_SCREENSHOT_KO=30;
	
	/**
	 * Message codes that ExportMapTask sends to mHandler and _handleMessage handles on the UI
	 * thread.
	 */
	private static final int SCREENSHOT_SHOW_W_DETAILS=0;
	private static final int SCREENSHOT_SHOW_SIMPLE=1;
	private static final int SCREENSHOT_HIDE=2;
	private static final int TAKE_SCREENSHOT=3;
	
	/**
	 * Set by setFileName before each export; the screenshot writer and the email and share paths
	 * all read this value.
	 */
	String fileName = "";
	
	/**
	 * Created in CaricaDati; ExportMapTask depends on it already existing when it sends messages
	 * from its worker thread.
	 */
	private Handler mHandler;
	
	/**
	 * chiamante: caricamento dei POI dal DB
	 * */
	private final int CHIAMANTE_CARICAMENTO = 1;
	
	
	
	
	/**
	 * POIs loaded from the DB on first use and then reused; ToggleWaypoints walks it to work out
	 * how many overlays to remove.
	 */
	Hashtable<String, POIBean> m_hash = null;
	
	
	
	/**
	 * Dispatches the layout's button clicks by view ID.
	 */
	public void ButtonClickHandler(View _View) {
		switch(_View.getId()){
		case R.id.btnToggleBookmarks:
			// mostra/nascondi i WP salvati
			showBookmarks = !showBookmarks;
			ToggleWaypoints();
			break;
			
		case R.id.btnMapType:
			SwitchMapView(_View.getId());
			break;
			
		case R.id.btnMore:	
			// Sharing needs a connection, so without one only a one-button dialog is shown.
			if (isOnline()){					
				MostraOpzioni();					
			}
			else ShowOneButtonDialog(getString(R.string.dialog_connessione_internet_necessaria_nomap),getString(R.string.buttons_chiudi),DIALOG_CONNESSIONE_INTERNET_NECESSARIA);
			break;
			
		case R.id.btnVediInizio:
			// startGP and endGP are set by CaricaTraccia.
			myMapView.getController().animateTo(startGP);
			break;
		
		case R.id.btnVediFine:
			if (isOnTrackMode){
				myMapView.getController().animateTo(endGP);
			}else myMapView.getController().animateTo(startGP);
			break;
		
		case R.id.btnZoomIn:
			myMapView.getController().zoomIn();
			break;
		
		case R.id.btnZoomOut:
			myMapView.getController().zoomOut();
			break;
			
		}
	}
	
	// ricarica il layout al cambio di configurazione
	@Override
	public void onConfigurationChanged(Configuration _config){
		// setContentView creates fresh views, so PopulateViewsForTrack must run again; because
		// myMapView is already non-null, it detaches the existing map and moves it into the new
		// holder instead of rebuilding the overlays.
		super.onConfigurationChanged(_config);
		
		setContentView(R.layout.mappa_traccia);	
		
		// compila i layout della traccia (mappa, nome traccia, etc)
		PopulateViewsForTrack();
	} 
	
	
	/**
	 * mostra il box opzioni (email e FB)
	 * */
	private void MostraOpzioni(){
		// A new dialog is built on each call and stored in m_dial so the click listeners can
		// dismiss it.
		m_dial = new Dialog(this);
		m_dial.setCancelable(true);
		m_dial.setTitle(getString(R.string.label_opzioni));
		m_dial.setCanceledOnTouchOutside(true);
		m_dial.setContentView(R.layout.dialog_opzionitracciasumappa);
		
		// mostra opzione EMAIL
		ImageButton btnEmail = ((ImageButton) m_dial.findViewById(R.id.btnEmail));
		btnEmail.setOnClickListener( new View.OnClickListener(){
			@Override
	        public void onClick(View v) {
				try{
					// A failure to dismiss is printed and ignored, so the export still starts.
					m_dial.dismiss();
				} catch(Exception e){
					e.printStackTrace();
				}
				PrepareEmail();
				
	        }
		});
		
		// mostra opzione SHARE (FB)
		ImageButton btnShare = ((ImageButton) m_dial.findViewById(R.id.btnShare));
		btnShare.setOnClickListener( new View.OnClickListener(){
			@Override
	        public void onClick(View v) {
				
				try{
					m_dial.dismiss();
				} catch(Exception e){
					e.printStackTrace();
				}
				PrepareFacebook();
	        }
		});
		
		
		// Shown before CentraTesto so that the sizing applies to a dialog that is already on
		// screen.
		m_dial.show();
		
		//dimensionamento dialog e testo
		CentraTesto(m_dial);	
	}
	
	private void setFileName(){
		// Example: with ID "12" and name "Giro lago", and assuming CleanFileName keeps that name,
		// satellite view gives "12_Giro_lago_sat.jpg" and map view gives "12_Giro_lago_map.jpg".
		fileName = m_parametriPassati.getString(ID_TRACK) + "_" + LibUtils.CleanFileName(m_parametriPassati.getString(NAME_TRACK)).replace(' ', '_') + "_"
				+ (myMapView.isSatellite() ? "sat" : "map") + ".jpg"; 
	}
	
	/**
	 * Prepara la traccia per l'invio via email
	 * 
	 * */
	private void PrepareEmail(){
		
		// Must run before the task starts, because the TAKE_SCREENSHOT message writes to whatever
		// fileName holds at that moment.
		setFileName();
		
		// prendo il riferimento alla Window
		m_window = this.getWindow();
		
		// The progress dialog is closed in the TaskEnded callback, which onPostExecute calls on
		// the UI thread.
		ShowSimpleProgressDialog();
		
		ExportMapTask task = new ExportMapTask();
		
		task.setTaskEnded(new TaskEnded(){
			@Override
			public void onTaskEnded(ResultBean _resultBean){
				CloseSimpleProgressDialog();
				EsitoPrepareEmail(_resultBean);
			}
		});
		// The argument is ignored by doInBackground.
		task.execute(0);
	}
	
	/**
	 * Prepara la traccia per lo share su FB
	 * 
	 * */
	private void PrepareFacebook(){
		
		// Same sequence as PrepareEmail; only the result handler is different.
		setFileName();
		
		// prendo il riferimento alla Window
		m_window = this.getWindow();
		
		ShowSimpleProgressDialog();
		
		ExportMapTask task = new ExportMapTask();
		
		task.setTaskEnded(new TaskEnded(){
			@Override
			public void onTaskEnded(ResultBean _resultBean){
				CloseSimpleProgressDialog();
				EsitoPrepareFacebook(_resultBean);
			}
		});
		task.execute(0);
		
	}
	
	/**
	 * invia lo screenshot via email se generato
	 * 
	 * */
	private void EsitoPrepareEmail(ResultBean _result){
		// isOk is false only when doInBackground caught an exception while sending its messages.
		if (_result.isOk()){						
			SpedisciEmail_Jpg();			
		}else{						
			ShowOneButtonDialog(getString(R.string.dialog_screenshot_ko),getString(R.string.buttons_chiudi),DIALOG_SCREENSHOT_KO);				
		}
	}
	
	private void EsitoPrepareFacebook(ResultBean _result){
		if (_result.isOk()){						
			PubblicaSuFacebook();			
		}else{						
			ShowOneButtonDialog(getString(R.string.dialog_screenshot_ko),getString(R.string.buttons_chiudi),DIALOG_SCREENSHOT_KO);				
		}
	}
	
	/**
	 * posta screensot su Facebook
	 * 
	 * */
	private void PubblicaSuFacebook(){
		GpxUtils gpx_uti 		= new GpxUtils(new DBClass(getApplicationContext()));
		// Integer.valueOf throws NumberFormatException if the stored track ID is not numeric.
		TrackDataBean bean_d 	= gpx_uti.GetTrackData(Integer.valueOf(m_parametriPassati.getString(ID_TRACK)),ProjectConstants.getUnitSystem(),getApplicationContext());
		
		String trackDesc = getString(R.string.label_dettaglio_traccia) + "\n";
		trackDesc += getString(R.string.label_dataallenamento) + ": " + bean_d.getDataInizio() + "\n";
		trackDesc += getString(R.string.label_nome_lcase) + ": " + bean_d.getNome() + "\n";
		// The description line is added only when the description is not empty.
		if(!bean_d.getDescrizione().equals(""))
			trackDesc += getString(R.string.label_descrizione) + ": " + bean_d.getDescrizione() + "\n";
		trackDesc += getString(R.string.label_distanzapercorsa_lcase) + ": " + bean_d.getDistance() + "\n";
				
		trackDesc += getString(R.string.label_durata) + ": " + bean_d.getDuration() + "\n";
		trackDesc += getString(R.string.label_in_marcia) + ": " + bean_d.getRunningTime() + "\n";
		trackDesc += getString(R.string.label_in_sosta) + ": " + bean_d.getIdleTime() + "\n";
		trackDesc += getString(R.string.label_media) + ": " + bean_d.getAverage() + "\n";
		trackDesc += getString(R.string.label_dislivello_negativo) + ": " + bean_d.getVertGainDown();
		
		Intent myIntent = null;
		// The portrait and landscape share dialogs are separate activities, but both take the same
		// extras.
		if (m_isPortrait){
			myIntent = new Intent(getApplicationContext(), 
					DialogFacebookShareMapPortrait.class);
		}else{
			myIntent = new Intent(getApplicationContext(),
					DialogFacebookShareMap.class);
		}
		
		myIntent.putExtra(DialogFacebookShareMap.DIALOG_TITLE, getString(R.string.dialog_title_condividi_su_facebook));
		// This folder and file name match where TAKE_SCREENSHOT saved the image.
		myIntent.putExtra("filePath", StorageUtils.GPS_FOLDER + fileName);
		myIntent.putExtra("trackDesc", trackDesc);
		startActivity(myIntent);
	}
	
	
	/**
	 * Spedizione email con screenshost della mappa in allegato
	 * 
	 * */	
	private void SpedisciEmail_Jpg(){
		
		
		GpxUtils gpx_uti 		= new GpxUtils(new DBClass(getApplicationContext()));
		TrackDataBean bean_d 	= gpx_uti.GetTrackData(Integer.valueOf(m_parametriPassati.getString(ID_TRACK)),ProjectConstants.getUnitSystem(),getApplicationContext());
		
		EmailAttachmentBean emailBean = new EmailAttachmentBean(); 
		emailBean.setContentType("image/jpeg");
		emailBean.setFilePath(StorageUtils.GPS_FOLDER);
		emailBean.setFileName(fileName);
		
		String trackDesc = getString(R.string.label_dettaglio_traccia) + "\n";
		trackDesc += getString(R.string.label_dataallenamento) + ": " + bean_d.getDataInizio() + "\n";
		trackDesc += getString(R.string.label_nome_lcase) + ": " + bean_d.getNome() + "\n";
		if(!bean_d.getDescrizione().equals(""))
			trackDesc += getString(R.string.label_descrizione) + ": " + bean_d.getDescrizione() + "\n";
		trackDesc += getString(R.string.label_distanzapercorsa_lcase) + ": " + bean_d.getDistance() + "\n";
				
		trackDesc += getString(R.string.label_durata) + ": " + bean_d.getDuration() + "\n";
		trackDesc += getString(R.string.label_in_marcia) + ": " + bean_d.getRunningTime() + "\n";
		trackDesc += getString(R.string.label_in_sosta) + ": " + bean_d.getIdleTime() + "\n";
		trackDesc += getString(R.string.label_media) + ": " + bean_d.getAverage() + "\n";
		trackDesc += getString(R.string.label_dislivello_negativo) + ": " + bean_d.getVertGainDown();
		
		// Subject example: start date "10/05/2012" and name "Giro" give "10/05/2012 - Giro"; when
		// the date is "-" the subject is only "Giro".
		SendEmail((!bean_d.getDataInizio() .equals("-") ? bean_d.getDataInizio() + " - " : "") +  bean_d.getNome(),trackDesc,emailBean);
	}

	/**
	 * Permette di cambiare mappa
	 * 
	 * 
	 * */
	private void SwitchMapView(int _viewId){
		// After each switch the button shows the icon of the mode the next press would switch to.
		if (myMapView.isSatellite()){
			myMapView.setSatellite(false);
			setImageButtonDrawable(_viewId, R.drawable.vismap_sat);
	    }else{
	    	myMapView.setSatellite(true);
	    	setImageButtonDrawable(_viewId, R.drawable.vismap_2d);
	    }
	}
	
	private void setImageButtonDrawable(int _buttonId,int _drawableId){
		ImageButton btn = ((ImageButton) findViewById(_buttonId));
		// Looks up the button by ID in the current layout, so after a reload it updates the new
		// button.
		btn.setImageDrawable(getResources().getDrawable(_drawableId));	
	}
	
    @Override
    public void BackButtonPressed(){
		super.BackButtonPressed();				
		// finish closes the activity after the base class has handled the back key.
		finish();
	}
    
    @Override
    public void MenuButtonPressed() {
    	super.MenuButtonPressed();
    }
	
    
    
    /**
     * FLURRY
     * */
	@Override
	public void onStart()
	    {
	        super.onStart();
	        // Starts the analytics session; onStop ends it, so the two calls stay paired with the
	        // activity's visible lifetime.
	        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop()
	    {
	        super.onStop();
	        FlurryAgent.onEndSession(this);
	}

	
    /**
     * ON CREATE
     */    	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// Reads m_isPortrait as it stands when the activity is created.
		FlurryUtils.flurryOnEvent("VediTracciaSuMappa" + ((m_isPortrait)? "Portrait" : ""), null);
		
		// gestore delle eccezioni non catturate
		Thread.setDefaultUncaughtExceptionHandler(
				new SuperExceptionHandler());
		      
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mappa_traccia);
		
		// Loads the track and builds the map; it must also create mHandler before any export can
		// run.
		CaricaDati();
	}
	
	
	/**
	 * 
	 *  raccoglie i POI dal DB e li mette nella mappa
	 * 
	 */
	private void LoadPOIFromDB(){
		// A new DBClass and POILoader are created on every call, but the DB is opened only while
		// m_hash is still empty.
		m_db = new DBClass(getApplicationContext());
		
		m_display = Globals.obtainDisplayObject(getApplicationContext());
		POILoader poiLoader = new POILoader(m_display,m_db);
		
		if(m_hash == null){
			m_db.OpenDb();
			m_hash = poiLoader.loadPOIs(ProjectConstants.getWantedIdPOIType());
			m_db.CloseDb();
		}
		
		// Each POI that is not a ski-area point gets its own MappaPOIOverlay appended to the end
		// of the overlay list, one overlay per POI.
		Enumeration<String> enu = m_hash.keys();
		while(enu.hasMoreElements()){
			String key = enu.nextElement();
			POIBean poi = m_hash.get(key);
			// GeoPoint uses integer microdegrees: 45.123456 becomes 45123456, and the cast
			// truncates toward zero.
			GeoPoint point = new GeoPoint((int) (poi.getLocation().getLatitude() * 1E6), (int) (poi.getLocation().getLongitude() * 1E6));
			if (poi.getIdLiftType() != POITypes.POI_TYPE_ID_SKI_AREA){ // se non è l'arrivo della seggiovia								
				String description = "Latitude " + poi.getLocation().getLatitude() + ", Longitude " + poi.getLocation().getLongitude();
				CustomOverlayItem overlayitem = new CustomOverlayItem(point, poi.getTitle(), description); 
				overlayitem.setPoiBean(poi);
				MAP_CreaPuntoInMappa(myMapView, overlayitem, CHIAMANTE_CARICAMENTO, poi.getPOIdrawableId(),0);
			}
		}// while
		
	}
	
	
	/**
	 * 
	 * Crea un punto dentro alla mappa in base ad un CustomOverlayItem
	 * 
	 */
	private void MAP_CreaPuntoInMappa(MapView _mapView,
			CustomOverlayItem _overlayitem, int _chiamante,int _tipoPuntatore,
			int _wantedButtonRotation) {
		// Any caller code other than CHIAMANTE_CARICAMENTO leaves the resource ID at 0.
		List<Overlay> mapOverlays = _mapView.getOverlays();
		int tipoPuntatore = 0;
		
		switch (_chiamante) {
		case CHIAMANTE_CARICAMENTO:
			tipoPuntatore = _tipoPuntatore;
			break;

		default:
			break;
		}
		
		
		// ruoto il drawable in base alla rotazione richiesta dal chiamante
		Bitmap bit = ImageUtils.RotateBitmap(BitmapFactory.decodeResource(getResources(), tipoPuntatore),_wantedButtonRotation);		
		Drawable drawable = new BitmapDrawable(bit);
		
		MappaPOIOverlay itemizedoverlay = new MappaPOIOverlay(drawable,this);
		itemizedoverlay.addOverlay(_overlayitem);
		mapOverlays.add(itemizedoverlay);
		
		
		// Redraws the map so the new marker appears at once.
		_mapView.invalidate();
	}
    
    private void CaricaDati(){
    	   	
    	// Kept in uti because PopulateViewsForTrack later uses its DB to load the red track
    	// overlay.
    	uti = new GpxUtils(new DBClass(getApplicationContext())); 
    	    	
		// The track views and map are built only when a track ID was passed.
		if(m_parametriPassati.getString(ID_TRACK) != null){
			id_track = m_parametriPassati.getString(ID_TRACK);
				arrLocations = uti.getLocationsArray(id_track);
				
				// compila i layout della traccia (mappa, nome traccia, etc)
				PopulateViewsForTrack();
			
			// startGP is available here because PopulateViewsForTrack has just run CaricaTraccia.
			myMapView.getController().animateTo(startGP);
		}
        
        // disabilito i controlli di zoom della mappa per usare i pulsanti del layout
        myMapView.setBuiltInZoomControls(false);
        myMapView.displayZoomControls(false);
        myMapView.setClickable(true);
        myMapView.setLongClickable(false);
        
        /**
         * handler
         * */
		mHandler = new HandlerExtension(); 
	    // Registers the callback that sends HandleMessage messages to _handleMessage;
	    // HandlerExtension forwards each message it receives to HandleMessage.PostMessage.
	    HandleMessage.setHandleMessageInterface(new HandleMessageInterface()
		{   	
	    	@Override
			public void gotMessage(Message msg)
	    	{
	    		_handleMessage(msg);
	    	}
		});
    }
    
    /**
     * Fills both track-name labels, builds the map the first time it is called and then puts the
     * map into the current layout's holder.
     */
    private void PopulateViewsForTrack(){
    	// inietta nome traccia
		m_lu.TextView_SetText(fV(R.id.txtTraccia),
				(arrLocations.get(0).getTime() > 0 ? GpxUtils.getStringDate(arrLocations.get(0).getTime()) + " - " : "") + m_parametriPassati.getString(NAME_TRACK));
		
		// Example: a first point with a positive time gives "<date> - name"; a time of 0 or less
		// gives only the name.
		m_lu.TextView_SetText(fV(R.id.labelTrackName),
				(arrLocations.get(0).getTime() > 0 ? GpxUtils.getStringDate(arrLocations.get(0).getTime()) + " - " : "") + m_parametriPassati.getString(NAME_TRACK));
		
		
			
		
		/**	
	     * Prendo il Key di GMaps
	     * */
		if (myMapView == null){
			// Picks the debug or the production maps key depending on whether the app is
			// debuggable.
			SignedAppUtils sUti = new SignedAppUtils();
			
			String mapKey = "";
			if (sUti.isDebuggable(getApplicationContext()))
			{
				mapKey = getString(R.string.google_map_key_svil);
			}else
			{
				mapKey = getString(R.string.google_map_key_prod);
			}
			myMapView = new MapView(this,mapKey);        
	        myMapView.setClickable(true);
	        myMapView.setSatellite(true);
	       
		// traccia da overlay
    	OverlayUtils overlayUtils = new OverlayUtils(uti.getDb());
    	// Loads the track with id 1 through OverlayUtils and adds it in red as the first overlay,
    	// below everything else.
    	ArrayList<GeoPoint> arr = overlayUtils.getTrack(1);    	
    	MapTrackOverlay mapTrackOverlay = new MapTrackOverlay(arr, Color.RED);
    	myMapView.getOverlays().add(mapTrackOverlay);
		
	        // Adds the segments and the start and end flags on top of the red track.
	        CaricaTraccia();
	        
	        // Aggiungo i waypoints
	        ToggleWaypoints();
			
		}else{
			// A view can have only one parent, so the map is detached from the old layout before
			// addView below.
			LinearLayout lay = (LinearLayout) myMapView.getParent();
			lay.removeAllViews();
		}
		
		// layout traccia	
		this.fV(R.id.btnToggleBookmarks).setVisibility(View.VISIBLE);		
		mapHolder = (LinearLayout) findViewById(R.id.mapHolder);
		mapHolder.removeAllViews();
		
		// The map fills the holder in both directions.
		mapHolder.addView(myMapView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		((ImageButton) fV(R.id.btnToggleBookmarks)).setImageDrawable(getResources()
				.getDrawable(showBookmarks ? R.drawable.geotag_no : R.drawable.geotag_si));
    }
      
    
    /**
     * Start and end of the track in microdegrees, set by CaricaTraccia and used by the start and
     * end buttons.
     */
    GeoPoint startGP;
    GeoPoint endGP;
    
    /**
     * Carica una traccia salvata in DB interna
     * */
    private void CaricaTraccia()
    {    
    	// Builds the path and flag overlays from arrLocations; it runs only once, during the first
    	// map build.
    	centerGP = null;
		
    	// start/end
    	startGP = new GeoPoint(
	            (int) (arrLocations.get(0).getLatitude() * 1E6),
	            (int) (arrLocations.get(0).getLongitude() * 1E6));
    	
    	endGP = new GeoPoint(
	            (int) (arrLocations.get(arrLocations.size()-1).getLatitude() * 1E6),
	            (int) (arrLocations.get(arrLocations.size()-1).getLongitude() * 1E6));
    	
		myMC = myMapView.getController() ;
		
		// centra la mappa sul punto di partenza
		centerGP = startGP;
        
        myMC.setCenter(centerGP);
        // Centers on the start point at zoom level 15.
        myMC.setZoom(15);
        

        
        GeoPoint gp2 = startGP;
        // A zero-length overlay at the start point; the loop then adds one segment for each pair
        // of consecutive points.
        myMapView.getOverlays().add(new LibDirectionPathOverlay(startGP,startGP));
                
        GeoPoint gp1;
        // With n points the loop adds n-1 segments; counting the two end overlays, 3 points give 4
        // overlays.
        for (int i = 1; i < arrLocations.size(); i++) {
        	
        	gp1 = gp2;
            gp2 = new GeoPoint(
                    (int) (arrLocations.get(i).getLatitude() * 1E6),
                    (int) (arrLocations.get(i).getLongitude() * 1E6));

            myMapView.getOverlays().add(new LibDirectionPathOverlay(gp1, gp2));
        }

        // gp2 now holds the last point, or startGP when the track has only one point.
        LibDirectionPathOverlay direction = new LibDirectionPathOverlay(gp2, gp2);
        myMapView.getOverlays().add(direction);
        
        
        
    	// Elevations go through the decimal metric converter, and getLabelMtFeet supplies the unit
    	// label.
    	ConvertUtils cUti = new ConvertUtils(LibConstants.SISTEMA_METRICO_DECIMALE);
        
        
        //INIZIO START
      	LibCustomOverlayItem overlayitem = new LibCustomOverlayItem(startGP, "", "");
        LibPOIBean poi = new LibPOIBean();
        // "-" replaces the start time when the recorded time is 0 or less.
        poi.setDateTime(arrLocations.get(0).getTime() > 0 ? 
        		getString(R.string.label_ora_inizio) + " " + 
        		GpxUtils.getStringTime(arrLocations.get(0).getTime()) : "-");
        
		poi.setLatitude(getString(R.string.labelmap_latitude).toLowerCase() + " " + LibGPSUtils.DegreesToDMS(arrLocations.get(0).getLatitude()));
        poi.setLongitude(getString(R.string.labelmap_longitude).toLowerCase() + " " + LibGPSUtils.DegreesToDMS(arrLocations.get(0).getLongitude()));
        poi.setAltitude(getString(R.string.labelmap_altitude).toLowerCase() + " " + cUti.GetConvertedElevationOnString(
        		
        		arrLocations.get(0).getAltitude()) + " " + getLabelMtFeet());       
        
        overlayitem.setPoiBean(poi);       
        // Type 1 shows the green flag at the start.
        MAP_CreaPuntoInMappa(overlayitem,1);
        
      //FINE START
      
      //INIZIO END
      	LibCustomOverlayItem overlayitem1 = new LibCustomOverlayItem(endGP, "", "");
        LibPOIBean poi1 = new LibPOIBean();
        // Uses the same format as the start marker, but for the last point, with the end-time
        // label.
        poi1.setDateTime(arrLocations.get(arrLocations.size()-1).getTime() > 0 ? 
        		getString(R.string.label_ora_fine) + " " + 
        		GpxUtils.getStringTime(arrLocations.get(arrLocations.size()-1).getTime()) : "-");
       
		poi1.setLatitude(getString(R.string.labelmap_latitude).toLowerCase() + " " + LibGPSUtils.DegreesToDMS(arrLocations.get(arrLocations.size()-1).getLatitude()));
        poi1.setLongitude(getString(R.string.labelmap_longitude).toLowerCase() + " " + LibGPSUtils.DegreesToDMS(arrLocations.get(arrLocations.size()-1).getLongitude()));
        poi1.setAltitude(getString(R.string.labelmap_altitude).toLowerCase() + " " + cUti.GetConvertedElevationOnString(
        		
        		arrLocations.get(arrLocations.size()-1).getAltitude()) + " " + getLabelMtFeet());       
        
        overlayitem1.setPoiBean(poi1);
        
        // Type 2 shows the chequered flag at the end.
        MAP_CreaPuntoInMappa(overlayitem1,2);
        
      //FINE END
    }
    
    /**
     * Showing the POIs appends their overlays again from the cache; hiding them removes one
     * overlay from the end of the list for each non-ski-area POI, which matches the count
     * LoadPOIFromDB added.
     */
    private void ToggleWaypoints(){
    	((ImageButton) fV(R.id.btnToggleBookmarks)).setImageDrawable(getResources()
				.getDrawable(showBookmarks ? R.drawable.geotag_no : R.drawable.geotag_si));
    	
    	if (showBookmarks){
    		LoadPOIFromDB();
    	}else{
    		Enumeration<String> keys = m_hash.keys();
    		while (keys.hasMoreElements()){
    			POIBean poi = m_hash.get(keys.nextElement());
        		if (poi.getIdLiftType() != POITypes.POI_TYPE_ID_SKI_AREA){ // se non è l'arrivo della seggiovia
        			// Removes the last overlay, relying on the POI markers having been added after
        			// all the track overlays.
        			myMapView.getOverlays().remove(myMapView.getOverlays().size()-1);
        		}
    		}
    	}
    	// Redraws the map so that added or removed markers take effect.
    	myMapView.invalidate();
    }
    
    /**
     * 
     * Crea un punto dentro alla mappa in base ad un LibCustomOverlayItem
     * 
     */
    private void MAP_CreaPuntoInMappa(LibCustomOverlayItem _overlayitem,int _tipoItem){
    	// Type 1 gives the start flag, type 2 the end flag and type 3 the geotag; any other value
    	// leaves the drawable null.
    	List<Overlay> mapOverlays = myMapView.getOverlays();
    	Drawable drawable = null;

    	switch (_tipoItem) {
		case 1:
			drawable = this.getResources().getDrawable(R.drawable.green_flag_128);
			break;
			
		case 2:
			drawable = this.getResources().getDrawable(R.drawable.chequered_flag_128);
			break;
			
		case 3:
			drawable = this.getResources().getDrawable(R.drawable.geotag_128);
			break;	
		}
    	
    	LibMappaPOIOverlay itemizedoverlay = new LibMappaPOIOverlay(drawable,this);

    	itemizedoverlay.addOverlay(_overlayitem);
    	mapOverlays.add(itemizedoverlay);  
    }
    
    
    
    /**
     * 
     * Nasconde/Mostra alcuni elementi del layout per fare lo screenshot
     * 
     * @param _hide: controllo per mostrare/nascondere gli elementi operativi
     * @param _viewTrackData: controllo si dati traccia
     */
    private void screenshotViewsVisible(boolean _hide,boolean _viewTrackData){
    	// true hides the buttons and zoom controls and shows the track name, credits and logo for
    	// the capture; false restores the normal layout.
    	if(_hide){
    		fV(R.id.buttonLayout).setVisibility(View.INVISIBLE);
    		fV(R.id.mapLayout).setVisibility(View.INVISIBLE);
    		fV(R.id.trackNameLayout).setVisibility(View.VISIBLE);
    		fV(R.id.creditsLayout).setVisibility(View.VISIBLE);
    		fV(R.id.logoLayout).setVisibility(View.VISIBLE);
    		fV(R.id.layoutZoomButtons).setVisibility(View.INVISIBLE);
    	}else{
    		fV(R.id.buttonLayout).setVisibility(View.VISIBLE);
    		fV(R.id.mapLayout).setVisibility(View.VISIBLE);
    		fV(R.id.logoLayout).setVisibility(View.INVISIBLE);
    		fV(R.id.trackNameLayout).setVisibility(View.INVISIBLE);
    		fV(R.id.creditsLayout).setVisibility(View.INVISIBLE);
    		fV(R.id.layoutZoomButtons).setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * 
     *   TASK PER SALVATAGGIO MAPPA IN IMMAGINE JPG
     * 
     */	
    public class ExportMapTask extends AsyncTask<Integer, Integer, Boolean> {

    	/**
    	 * Result handed to the TaskEnded callback; the Boolean returned by doInBackground is not
    	 * used for this.
    	 */
    	private ResultBean resultBean;
    	private TaskEnded taskEnded = null;

    	public void setTaskEnded(TaskEnded _task){
    		taskEnded = _task;
    	}

    	@Override
    	protected Boolean doInBackground(Integer... nothing) {

    		resultBean = new ResultBean();

    		try{

    			/**
    			 * INIZ SCREENSHOT
    			 */
    			Message msg = Message.obtain();
    			msg.what = SCREENSHOT_SHOW_SIMPLE;
    			mHandler.sendMessage(msg);

    			// The one-second pause gives the UI thread time to apply the screenshot layout
    			// before the capture message arrives.
    			Thread.sleep(1000);

    			msg = Message.obtain();
    			msg.what = TAKE_SCREENSHOT;
    			// TAKE_SCREENSHOT and SCREENSHOT_HIDE are sent back to back, and the handler
    			// processes them in order, so the capture happens before the controls come back.
    			mHandler.sendMessage(msg);

    			msg = Message.obtain();
    			msg.what = SCREENSHOT_HIDE;
    			mHandler.sendMessage(msg);

    			// Ok means the messages were queued without an exception; the file is written
    			// later on the UI thread.
    			resultBean.setOk(true);
    		}catch (Exception ex){
    			ex.printStackTrace();
    			resultBean.setOk(false);
    		}

    		// Always returns true; success or failure travels in resultBean.
    		return true;
    	}



    	@Override
    	protected void onPostExecute(Boolean _result) {
    		// Runs on the UI thread, so the callback can close dialogs and start activities.
    		if (taskEnded != null)
    			taskEnded.onTaskEnded(resultBean);
    	}
    }
    
    /**
     * 
     *   HANDLER GUI
     * 	
     */
    private final static class HandlerExtension extends Handler { 		     
        @Override 
        public void handleMessage(Message msg)
        {
        	HandleMessage.PostMessage(msg);       	
        } 
    }
    
    /**
     * 
     * Gestisce i messaggi in arrivo nell'handler dalla GUI (Activity)
     * 
     * @param msg
     */
    private void _handleMessage(Message msg)    	
    {  
    	switch(msg.what){ 			
    	case SCREENSHOT_SHOW_W_DETAILS:
    		screenshotViewsVisible(true,true); // elementi (nascondi/ mostra i tasti etc)
    		break;
    	case SCREENSHOT_SHOW_SIMPLE:
    		screenshotViewsVisible(true,false); // elementi (nascondi/ mostra i tasti etc)
    		break;
    	case SCREENSHOT_HIDE:
    		screenshotViewsVisible(false,false); // elementi (nascondi/ mostra i tasti etc)
    		break;

    	// Turns on the root view's drawing cache, saves the cached bitmap as GPS_FOLDER plus
    	// fileName, then turns the cache off again.
    	case TAKE_SCREENSHOT: // screenshot scheda completa
    		// Ottengo riferimento alla view di base
			View rootView = myMapView.getRootView();
						
			rootView.setDrawingCacheEnabled(true);
			
			LibImageUtils imgUti = new LibImageUtils();
			imgUti.BitmapToDisk(rootView.getDrawingCache(), StorageUtils.GPS_FOLDER, fileName);
			rootView.setDrawingCacheEnabled(false);
    		break;     		

    	default:
    		break;
    	}
    }
    
    
}
