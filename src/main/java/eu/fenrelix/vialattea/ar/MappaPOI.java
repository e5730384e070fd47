/*
 * Shows points of interest from the local database as map markers over a red track, with a marker
 * for the device position refreshed every two seconds and a compass needle turned by orientation
 * sensor events. onCreate sets up sensors and calls UpdateLayoutControls, which keeps one MapView,
 * moves it into the newly inflated layout and reloads POIs and button images. onResume either
 * starts a POI download, whose completion listener reloads POIs and rebuilds the layout, or
 * reloads when the wanted POI type changed. The sensor listener is registered in onResume and
 * removed in onPause. The Globals download-in-progress flag blocks a second download and keeps
 * CloseMe from finishing the activity.
 */
package eu.fenrelix.vialattea.ar;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.beans.POIBean;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.utils.SensorsUtils;
import eu.fenrelix.vialattea.ar.baseclasses.CustomMapActivity;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;
import eu.fenrelix.vialattea.ar.beans.POIRefreshResultBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.interfaces.POIUpdateFinishedListener;
import eu.fenrelix.vialattea.ar.poi.AsynchPOIUpdater;
import eu.fenrelix.vialattea.ar.poi.POILoader;
import eu.fenrelix.vialattea.ar.poi.POITypes;
import eu.fenrelix.vialattea.ar.tracce.ElencoTracce;
import eu.fenrelix.vialattea.ar.utils.ImageUtils;
import eu.fenrelix.vialattea.ar.utils.SignedAppUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;
import eu.fenrelix.vialattea.ar.utils.map.CustomOverlayItem;
import eu.fenrelix.vialattea.ar.utils.map.MapTrackOverlay;
import eu.fenrelix.vialattea.ar.utils.map.MappaPOIOverlay;
import eu.fenrelix.vialattea.ar.utils.map.OverlayUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MappaPOI extends CustomMapActivity implements SensorEventListener {

	private SensorManager mSensorManager;
	private DisplayInfosBean m_display;
	private SensorsBean m_sensors;
	/**
	 * Runs the ShowMyPosition loop; its callbacks are removed in CloseMe and onDestroy.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Last drawn position in microdegrees; 0,0 means nothing drawn yet, which triggers centering
	 * on the first fix, while RimuoviOCreaMap sets -1 on rebuilds so the marker is redrawn without
	 * recentering.
	 */
	private int m_lat=0;
	private int m_lon=0;
	/**
	 * Set while SetCurrentOrientation rebuilds the layout so a nested call cannot start a second
	 * rebuild.
	 */
	private boolean m_refreshingLayout=false;
	/**
	 * Compared with ProjectConstants.getWantedIdPOIType() in onResume to decide whether POIs must
	 * be reloaded.
	 */
	private String m_currentDisplayedPOIType="1";
	private String m_descOrientation="";
	/**
	 * Stays -1 until SetImagesForButtons picks the needle drawable for the display size;
	 * onSensorChanged decodes this id.
	 */
	private int m_idLancettaBussola = -1;
	private Handler mHandlerReadOrientation = new Handler();
	
	/**
	 * True until the first CaricaTutto, which sets zoom 15 once; afterwards RimuoviOCreaMap resets
	 * the stored position.
	 */
	private boolean m_firstTimeRun = true;
	/**
	 * Reposts itself every 2000 ms whether or not a fix exists, so it runs until removeCallbacks;
	 * the marker is redrawn only when the truncated microdegree position changes, e.g. latitude
	 * 45.9345678 gives 45934567.
	 */
	private Runnable ShowMyPosition = new Runnable()
	{  
		public void run()
		{
			if (m_sensors!=null) {
				if (m_sensors.getLocation()!=null) {
					int lat = (int) (m_sensors.getLocation().getLatitude() * 1E6);
					int lon = (int) (m_sensors.getLocation().getLongitude() * 1E6);
					if ((lat!=m_lat)||(lon!=m_lon)) {
						if (m_mapView!=null) {
							String indirizzo = "Latitude " + String.valueOf(m_sensors.getLocation().getLatitude()) + ", Longitude " + String.valueOf(m_sensors.getLocation().getLongitude()) + "\nAltitude " + String.valueOf(m_sensors.getLocation().getAltitude())+ "m";
							GeoPoint point = new GeoPoint(lat, lon);
							CustomOverlayItem overlayitem = new CustomOverlayItem(point, "Tu sei qui", indirizzo); 
							// Passes the current button rotation so the position marker is turned
							// like the buttons.
							MAP_CreaPuntoInMappa(m_mapView, overlayitem, CHIAMANTE_MIAPOSIZIONE,0,m_wantedButtonRotation);
							if ((m_lat==0)&&(m_lon==0)) {						
								MAP_CentraInMappa(m_mapView,lat,lon);						
							}
							m_lat=lat;
							m_lon=lon;
						}
					}
				}
			}
			mHandler.postDelayed(this, 2000);
		}
	};
	 
	MapView m_mapView=null;
	LinearLayout m_mapHolder=null;
	/**
	 * Toggled by ChangeView; MAP_CaricaPOIS resets it to VIEW_SAT because it turns satellite mode
	 * back on.
	 */
	private int m_curView=0;
	private final static int VIEW_SAT = 0;
	private final static int VIEW_2D = 1;
	/**
	 * Holds the overlay of the position marker so the previous one can be removed before adding a
	 * new one.
	 */
	private MappaPOIOverlay m_itemOverlayMiaPosizione=null;
	/**
	 * Caller codes that MAP_CreaPuntoInMappa uses to choose the marker image.
	 */
	private final int CHIAMANTE_CARICAMENTO=1;
	private final int CHIAMANTE_MIAPOSIZIONE=2;
	private final int CHIAMANTE_INIZIOPISTA=3;
	private final int CHIAMANTE_FINEPISTA=4;	
	
	private static final int DIALOG_CODE_POIS_AGGIORNATI = 111;
	
	/**
	 * Set only in SetCurrentOrientation, so markers are drawn unrotated (0) until then.
	 */
	private int m_wantedButtonRotation;
	int m_wantedOrientation=-1;

	@Override
	public void onStart()
	{
	   super.onStart();
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop()
	{
	   super.onStop(); 
	   FlurryAgent.onEndSession(this);
	}
 
	@Override
	public void onLowMemory() {		
		super.onLowMemory();
		
		WriteDebugLog("closing MapActivity for onLowMemory");
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("form", "MAP");
		parameters.put("orientation",m_descOrientation);		
		FlurryAgent.onEvent(Events.ERROR_LOW_MEMORY, parameters);
		
		CloseMe();
	}
 
	/**
	 * POIs keyed by string, replaced on each LoadPOIFromDB; an empty table after a load failure.
	 */
	Hashtable<String, POIBean> m_hash;
	
	/**
	 * The flag is set before the updater starts so a second call skips, and the listener clears it
	 * after both success and failure; _fullUpdate is passed straight to the updater.
	 */
	private void DownloadPOIS(boolean _silentMode, boolean _fullUpdate) {
		if (!Globals.isDownloadInProgress()) {
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("orientation",m_descOrientation);		
			FlurryAgent.onEvent(Events.EVENT_DOWNLOAD_DELTA_POIS, parameters);
			
			Globals.setDownloadInProgress(true);
			AsynchPOIUpdater poiUpdater = new AsynchPOIUpdater(MappaPOI.this,m_db,_fullUpdate);
			poiUpdater.setPOIUpdateFinishedListener(new POIUpdateFinishedListener()
			{

				@Override
				public void onPOIUpdateFinished(POIRefreshResultBean result) {
					// On success the POIs are reread from the database and the whole layout is
					// rebuilt, then a toast reports the count, with a separate message when zero
					// were received.
					if (result.isResultOK()) {
						LoadPOIFromDB();
						Globals.setSqlLoadPOIRequest(true);
						UpdateLayoutControls();
						
						// Messaggio toast
						if (result.getReceivedPOIs() == 0) {
							MappaPOI.this.MessageToast("Vialattea AR : POI already up to date");
						} else {
							MappaPOI.this.MessageToast("Vialattea AR : <n> POI successfully updated".replace("<n>", String.valueOf(result.getReceivedPOIs())));
						}
					} else {
						// On failure the updater's message is shown in a one-button dialog
						// identified by DIALOG_CODE_POIS_AGGIORNATI.
						MappaPOI.this.ShowOneButtonDialog("Vialattea AR : Error during POI update\n" + result.getResultMessage(), "chiudi", DIALOG_CODE_POIS_AGGIORNATI);
					}
					Globals.setDownloadInProgress(false);
				}
				
			});
			poiUpdater.AggiornaPoi();
		}
	}
	

	
	@Override
    public void onResume() {
		super.onResume();
	
		//forzo l'aggiornamento dei poi da internet
		if (Globals.getDownloadPOIRequested()!=0) {
			// E' stato richiesto un download dei poi
			// Se non è già in corso parto col download
			if (!Globals.isDownloadInProgress()) {
				// A request value of 2 asks for a full update; any other nonzero value asks for a
				// partial one.
				DownloadPOIS(false,(Globals.getDownloadPOIRequested()==2));
			}
			// The request is reset even when a download was already running, so that request is
			// not repeated later.
			Globals.setDownloadPOIRequest(0);
		}
		else if (!ProjectConstants.getWantedIdPOIType().equals(m_currentDisplayedPOIType)) {
			m_currentDisplayedPOIType=ProjectConstants.getWantedIdPOIType();
			LoadPOIFromDB();
			UpdateLayoutControls();
		}
		// Registered here and unregistered in onPause, so needle updates happen only while the
		// activity is in the foreground.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
		
	}
  
	@Override
    public void onPause() {
		super.onPause();
        mSensorManager.unregisterListener(this);		
	}	
	
	private void LoadPOIFromDB()
	{
		m_db.OpenDb();
		try
		{
			// Reads the first configuration row. Any failure, including an empty table, is printed
			// and leaves the map with no POIs. The database is closed in every case.
			Hashtable<String, String> sosDates=m_db.ExecuteQuery("select startdatesos,enddatesos from configuration").get(0);			
			// SOS button visibility follows the configuration dates before POIs are loaded.
			ChangeSOSVisibility(R.id.btnSos,sosDates.get("startdatesos"),sosDates.get("enddatesos"));
			POILoader poiLoader = new POILoader(m_display,m_db);
			m_hash = poiLoader.loadPOIs(ProjectConstants.getWantedIdPOIType());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			m_hash = new Hashtable<String, POIBean>();
		}
		finally{
			m_db.CloseDb();
		}
	}

	
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		CloseMe();
	}
	
	/**
	 * Stops the position loop and finishes only when no download is running; otherwise the
	 * activity stays open and the loop keeps posting.
	 */
	private void CloseMe() {
		if (!Globals.isDownloadInProgress()) {
			mHandler.removeCallbacks(ShowMyPosition);
			finish();
		}
	}

	/**
	 * Rereads POIs, clears every overlay including the position marker, draws track 1 in red, then
	 * adds one overlay per POI except those of the ski-area type; the position marker returns on
	 * the next ShowMyPosition run because the stored position was reset.
	 */
	private void MAP_CaricaPOIS(int _displayOrientation)
	{
		LoadPOIFromDB();
		m_mapView.getOverlays().clear();
		// Hashtable key order is unspecified, so POI overlays are stacked in no fixed order.
		Enumeration<String> keys = m_hash.keys();
		m_mapView.setBuiltInZoomControls(true);
		m_mapView.setSatellite(true);
		m_curView=VIEW_SAT;
		m_mapView.setBuiltInZoomControls(true);
		ArrayList<GeoPoint> track = new OverlayUtils(this.m_db).getTrack(1); //trackRossa
		
		MapTrackOverlay mapTrackOverlay = new MapTrackOverlay(track,Color.RED);

		m_mapView.getOverlays().add(mapTrackOverlay);

		while(keys.hasMoreElements())
		{
			POIBean poi = m_hash.get(keys.nextElement());
			
			// Converts degrees to the integer microdegrees GeoPoint expects, truncating toward
			// zero.
			GeoPoint point = new GeoPoint((int) (poi.getLocation().getLatitude() * 1E6), (int) (poi.getLocation().getLongitude() * 1E6));
			
			if (poi.getIdLiftType()!=POITypes.POI_TYPE_ID_SKI_AREA)  {			
				String description = "Latitude "+ poi.getLocation().getLatitude() + ", Longitude " + poi.getLocation().getLongitude();
				CustomOverlayItem overlayitem = new CustomOverlayItem(point, poi.getTitle(), description); 
				overlayitem.setPoiBean(poi);
				
				MAP_CreaPuntoInMappa(m_mapView, overlayitem, CHIAMANTE_CARICAMENTO, poi.getPOIdrawableId(),_displayOrientation);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default uncaught-exception handler for every thread in the process.
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());		
		flurryInsertActivity("MappaPOI");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mappa_poi_landscape);
		m_sensors = Globals.getSensors();
		m_display=Globals.obtainDisplayObject(getApplicationContext());
		
		// Aggiornamento posizione da GPS e da satelliti
		mHandler.removeCallbacks(ShowMyPosition);
		// The first position update runs two seconds later, after the layout below has been built.
		mHandler.postDelayed(ShowMyPosition,2000);
		
		m_currentDisplayedPOIType=ProjectConstants.getWantedIdPOIType();
		// Starting as landscape means SetCurrentOrientation rebuilds only when a different
		// orientation is wanted.
		m_wantedOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		
        // Obtained here because onResume, which follows onCreate, registers the listener on it.
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        UpdateLayoutControls();
	}
	
    /** Called when the configuration of the activity has been changed. */
  	@Override
  	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

  	}
  	
	/**
	 * Order matters: the map is detached from the old holder before setContentView replaces the
	 * layout, because a view with a parent cannot be added to another view group; CaricaTutto then
	 * attaches it to the new holder.
	 */
	public void UpdateLayoutControls()
	{
		RimuoviOCreaMap();
		setContentView(R.layout.mappa_poi_landscape);
		CaricaTutto();
	}
	
  	private void RimuoviOCreaMap()
  	{	
  		// Marks the stored position as not drawn so the next ShowMyPosition run redraws the marker
  		// without recentering.
  		if (!m_firstTimeRun) {
  			m_lat=-1;
  			m_lon=-1;
  		}
  		if (m_mapView==null)  {  		
  	  	  	// Gestione delle diverse mappe in base a se l'app è firmata in debug o in prod
  			String googleMapKey="";
  			
  			SignedAppUtils utils = new SignedAppUtils();
  			// A debuggable build uses the development map key and any other build the production
  			// key; the map is created only once and reused.
  			if (utils.isDebuggable(getApplicationContext())) {	// se app signed in debug	
  				googleMapKey=getString(R.string.google_map_key_svil);
  	  		}
  	  		else  //se app signed by classic signkey
  	  		{ 
  	  			googleMapKey=getString(R.string.google_map_key_prod);  				
  	  		}	
  			
  	  		m_mapView = new MapView(this, googleMapKey);
  	  		m_mapView.setClickable(true);
  		}
  		else {
  			// m_mapHolder is already set here because CaricaTutto ran after the map was first
  			// created.
  			m_mapHolder.removeAllViews();
  		}		
	}
  	
  	private void CaricaTutto()
	{
		m_mapHolder = (LinearLayout)findViewById(R.id.mapHolder);
		m_mapHolder.addView(m_mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// POIs are drawn with the current button rotation so markers match the screen orientation.
		MAP_CaricaPOIS(m_wantedButtonRotation);
		SetImagesForButtons();
		if (m_firstTimeRun) {
			m_mapView.getController().setZoom(15);
			m_firstTimeRun=false;
		}
	}
  	
  	/**
  	 * Display sizes 0 to 2 use the 1.5x compass images and size 3 the 2x images; the buttons share
  	 * the 1.5x icons in both cases.
  	 */
  	private void SetImagesForButtons() {
  	  	ImageButton imgCredits = ((ImageButton)fV(R.id.btnCredits));
  	  	ImageButton imgConf = ((ImageButton)fV(R.id.btnConf));
  	  	ImageButton imgMirino = ((ImageButton)fV(R.id.btnMirino));
  	  	ImageButton imgBack = ((ImageButton)fV(R.id.btnBack));
  	  	ImageView imgBordoBussola = ((ImageView)fV(R.id.imgBussolaBordo));
  	  	int idInfo=0, idConf=0, idMirino = 0, idBack = 0, idBordo = 0;
  	  	
  	  	switch (m_display.getDisplaySize()) {
		case 0:
		case 1:
		case 2:
			idInfo = R.drawable.icona_info_1_5x;
			idConf = R.drawable.icona_conf_1_5x;
			idMirino = R.drawable.icona_mirino_1_5x;	
			idBack = R.drawable.icona_ar_1_5x;
			idBordo = R.drawable.bussola_bordo_1_5x;
			this.m_idLancettaBussola = R.drawable.bussola_lancetta_1_5x;
			break;
		case 3:		
			idInfo = R.drawable.icona_info_1_5x;
			idConf = R.drawable.icona_conf_1_5x;
			idMirino = R.drawable.icona_mirino_1_5x;	
			idBack = R.drawable.icona_ar_1_5x;		
			
			idBordo = R.drawable.bussola_bordo_2x;
			this.m_idLancettaBussola = R.drawable.bussola_lancetta_2x;
			break;
		}
  	  	Bitmap bit = BitmapFactory.decodeResource(getResources(), idInfo);
  	  	imgCredits.setImageBitmap(bit);
  	  	bit = BitmapFactory.decodeResource(getResources(), idConf);
  	  	imgConf.setImageBitmap(bit);
  	  	bit = BitmapFactory.decodeResource(getResources(), idMirino);
  	  	imgMirino.setImageBitmap(bit);
  	  	bit = BitmapFactory.decodeResource(getResources(), idBack);
  	  	imgBack.setImageBitmap(bit);
  	  	bit = BitmapFactory.decodeResource(getResources(), idBordo);
  	  	imgBordoBussola.setImageBitmap(bit); 	  	
		// Frame is the border bitmap width plus one fifth, e.g. 100 px gives 120 px, applied to
		// both width and height.
		int frameSize=bit.getWidth()+bit.getWidth()/5;
		LinearLayout compassBorder = ((LinearLayout)fV(R.id.compassBorderHolder));
		ViewGroup.LayoutParams layPars = compassBorder.getLayoutParams();
		layPars.width=frameSize;
		layPars.height=frameSize;
		compassBorder.setLayoutParams(layPars);
		LinearLayout compass = ((LinearLayout)fV(R.id.compassHolder));
		// The same LayoutParams object is given to both the border holder and the needle holder,
		// so they share one size.
		compass.setLayoutParams(layPars);
  	}

	@Override
   	public void onDestroy() {
		mHandler.removeCallbacks(ShowMyPosition);
        super.onDestroy();       
      }
	
	/**
	 * The base handler runs first, then the buttons handled only here are dispatched by id.
	 */
	@Override
	public void ButtonClickHandler(View view)
	{
		super.ButtonClickHandler(view);
		switch(view.getId())
		{
			case R.id.btnTracceGPS:
				ApriGestoreTracce();
				break;
			case R.id.btnSos:
				InviaSOS();
				break;
			case R.id.btnBack:
				CloseMe();
				break;			
				
			case R.id.btnChgView:
				ChangeView(view.getId());
				break;
			case R.id.btnConf:
				ShowOptions();
				break;
			case R.id.btnMirino:
				// Centers on the current fix only when sensors, location and map all exist;
				// otherwise the press does nothing.
				if (m_sensors!=null) {
					if (m_sensors.getLocation()!=null) {
						if (m_mapView!=null) {
							MAP_CentraInMappa(m_mapView,(int) (m_sensors.getLocation().getLatitude() * 1E6),(int) (m_sensors.getLocation().getLongitude() * 1E6));
						}
					}
				}
				break;		
		}
	}
	
	private void InviaSOS() {
		// Both the location wrapper and its inner Location must exist; otherwise a toast says the
		// satellites are not locked.
		if (m_sensors.getLocation()!=null) {
			if (m_sensors.getLocation().getLocation()!=null) {
				ShowSOSDialog(m_sensors.getLocation().getLocation());

			}
			else
			{
				MessageToast(getString(R.string.messagetoast_satelliti_non_agganciati));
			}
		}
		else
		{
			MessageToast(getString(R.string.messagetoast_satelliti_non_agganciati));
		}		
	}
	
	private void ApriGestoreTracce() {
		Intent intent = new Intent(getApplicationContext(), eu.fenrelix.vialattea.ar.tracce.ElencoTracce.class);
		startActivity(intent);
	}
	
	/**
	 * Flips between satellite and plain map and swaps the button image to match the new mode.
	 */
	private void ChangeView(int vId) {		
        ImageButton img = (ImageButton)fV(vId);
        switch(m_curView)
        {
	        case VIEW_SAT:
	        	m_curView=VIEW_2D;
	        	img.setImageDrawable(getResources().getDrawable(R.drawable.gps_x1_5));
	        	m_mapView.setSatellite(false);
	        	break;
	        case VIEW_2D:
	        	m_curView=VIEW_SAT;
	        	img.setImageDrawable(getResources().getDrawable(R.drawable.maps2d_x1_5));
	        	m_mapView.setSatellite(true);
	        	break;
        }
	}
	
	private void ShowOptions() {
		Intent opt = new Intent(this,SchedaOpzioniPOI.class);
		startActivity(opt);				
	}
	
	private void MAP_CentraInMappa(com.google.android.maps.MapView mapView, int lat, int lon) {
		// Centering is skipped while the map is not shown; ShowMyPosition still stores the
		// position, so it does not retry.
		if (mapView.isShown())
		{
			MapController mapController = mapView.getController();
			mapController.setCenter(new GeoPoint(lat, lon));
			mapView.setBuiltInZoomControls(true);
		}
	}
	
	
	
	/**
	 * Position markers use a display-size icon, loaded POIs use their own drawable id, and other
	 * caller codes keep id 0; the bitmap is rotated by _wantedButtonRotation and wrapped in a
	 * one-item overlay, so each POI gets its own overlay.
	 */
	private void MAP_CreaPuntoInMappa(MapView _mapView,CustomOverlayItem _overlayitem,int _chiamante,int _tipoPuntatore,int _wantedButtonRotation) {
		List<Overlay> mapOverlays = _mapView.getOverlays();
		int tipoPuntatore=0;
		switch(_chiamante) {
			case CHIAMANTE_MIAPOSIZIONE:
				switch (m_display.getDisplaySize()) {
					case 0:
						tipoPuntatore=R.drawable.current_location_1_5x;
						break;
					case 1:	
						tipoPuntatore=R.drawable.current_location;
						break;
					case 2:
					case 3:
						tipoPuntatore=R.drawable.current_location_2x;     		
				        break;
				}
				break;
			case CHIAMANTE_CARICAMENTO:
				tipoPuntatore=_tipoPuntatore;			
				break;
		}	
		
		Drawable drawable=null;
		
		Bitmap bit = BitmapFactory.decodeResource(getResources(), tipoPuntatore);
		bit = ImageUtils.RotateBitmap(bit, _wantedButtonRotation);
		drawable=new BitmapDrawable(bit);
		
		// Removing the previous position overlay keeps a single position marker; after
		// MAP_CaricaPOIS cleared the list this removal finds nothing.
		if ((_chiamante==CHIAMANTE_MIAPOSIZIONE) && (m_itemOverlayMiaPosizione!=null)) {
			mapOverlays.remove(m_itemOverlayMiaPosizione);
		}

		MappaPOIOverlay itemizedoverlay = new MappaPOIOverlay(drawable, this);
		itemizedoverlay.addOverlay(_overlayitem);
		mapOverlays.add(itemizedoverlay);
		if (_chiamante==CHIAMANTE_MIAPOSIZIONE) {
			m_itemOverlayMiaPosizione=itemizedoverlay;
		}
		_mapView.invalidate();
	
	}
	
	/**
	 * Rebuilds the layout only when the wanted orientation differs from the stored one and no
	 * rebuild is running; the description is updated on every call for analytics events.
	 */
	private void SetCurrentOrientation(int orientation) {					
		OrientationLayoutBean bean = m_lu.getScreenOrientation(orientation);
		int wantedOrientation=bean.getWantedOrientation();
		int wantedButtonRotation=bean.getWantedButtonRotation();
		m_descOrientation=bean.getWantedOrientationDesc();
		if ((m_wantedOrientation!=wantedOrientation)&&(!m_refreshingLayout)) {

			m_refreshingLayout=true;
			m_wantedOrientation=wantedOrientation;
			m_wantedButtonRotation=wantedButtonRotation;
			setRequestedOrientation(wantedOrientation);
			UpdateLayoutControls();
			m_refreshingLayout=false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
    public void onSensorChanged(SensorEvent event) {
		// Adds 90 to the azimuth before rounding; the needle is then turned by 360 minus that,
		// e.g. azimuth 30 gives 120 and a rotation of 240 before Normalize0_360.
		float degree = Math.round(event.values[0]+90);
		
		ImageView imgBlue = ((ImageView)fV(R.id.imgBussolaLancetta));
		if (imgBlue!=null) {
			if (m_sensors!=null) {
				// The needle bitmap is decoded and rotated again on each sensor event rather than
				// cached.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), m_idLancettaBussola);
				bitmap = ImageUtils.RotateBitmap(bitmap, SensorsUtils.Normalize0_360(360 - degree));
				imgBlue.setImageBitmap(bitmap);	
			}
		}
	        
    }
}
