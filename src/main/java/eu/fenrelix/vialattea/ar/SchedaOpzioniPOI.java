/*
 * Options screen for point-of-interest display and updates, and for the GPS service. CaricaDati
 * fills the controls from two stores: the configuration table through m_db, and a JSON settings
 * object read with JsonUtils from a LibDBClass. SalvaDati writes both stores back. CloseMe saves
 * first and finishes only if saving succeeds; the back key, the back button and both refresh
 * requests all close through it. Rotation follows the same listener path as the credits screen,
 * and each rebuild calls CaricaDati, so the controls are reloaded from what is stored.
 */
package eu.fenrelix.vialattea.ar;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.POIUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import it.obvaria.gpslib.db.LibDBClass;
import it.obvaria.gpslib.service.ServiceGPSListener;
import it.obvaria.gpslib.utils.ConvertUtils;
import it.obvaria.gpslib.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedaOpzioniPOI extends CustomActivity
{
	OrientationEventListener mOrientationEventListener;
	
	/**
	 * Rows carry id_pointtype and description. A row's list position equals its spinner position,
	 * which SalvaDati uses to map the selection back to an id.
	 */
	ArrayList<Hashtable<String, String>> m_arrTipiPOI;
	ItemsAdapter m_arrayAdapter;
	
	/**
	 * Frequency rows from caricaArrayFrequenze: id holds the interval in minutes and val holds the
	 * label shown.
	 */
	ArrayList<Hashtable<String, String>> m_arrFreq;
	
	@Override
	public void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// The listener is built in onCreate, which runs before onStart, so it exists by the time
		// this runs.
		if (mOrientationEventListener.canDetectOrientation() == true)
			mOrientationEventListener.enable();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Off while the screen is hidden; onStart turns it back on.
		if (mOrientationEventListener.canDetectOrientation() == true)
			mOrientationEventListener.disable();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
        flurryInsertActivity("SchedaOpzioniPOI");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			        
        setContentView(R.layout.scheda_opt_landscape);
        
									    
		// Listeners
	    // -----------------------------------------------------------------------------------
	    mOrientationEventListener = new OrientationEventListener(SchedaOpzioniPOI.this, SensorManager.SENSOR_DELAY_NORMAL )
	    {
	        @Override
	        public void onOrientationChanged(int orientation) 
	        {
	        	SetCurrentOrientation(orientation);
	        }
	    };

	    if (mOrientationEventListener.canDetectOrientation() == true) 
	    	mOrientationEventListener.enable();
	    
	    m_display = Globals.obtainDisplayObject(getApplicationContext());
	    	       
	    CaricaDati();
    }
    
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	
	private boolean CloseMe()
	{
		boolean res = true;
		
		// Saving comes first; if it fails, the listener stays on and the screen stays open.
		if (SalvaDati() == true)
		{			
			if (mOrientationEventListener.canDetectOrientation() == true)
				mOrientationEventListener.disable();
			
			finish();
		}
		else
			res = false;
		
		return res;
	}
    
    
    @Override
    public void BackButtonPressed()
    {
    	super.BackButtonPressed();
    	
    	CloseMe();
    }

    
    
	private void CaricaDati()
	{
    	m_db.OpenDb();
    	
		// TIPOLOGIE DI PUNTO
		// -------------------------------------------------------------
		String query = "select distinct pointtypedescription.id_pointtype id_pointtype, pointtypedescription.description description " +
					   "from pointtypedescription, point " +
					   "where pointtypedescription.id_pointtype = point.id_pointtype " +
					   "order by sort_field";
		
		m_arrTipiPOI = m_db.ExecuteQuery(query);
		
		// imposto l' adapter per lo spinner dei tipi di punto
		m_arrayAdapter = new ItemsAdapter(SchedaOpzioniPOI.this, R.layout.scheda_opt_spinner, m_arrTipiPOI);
		
		Spinner spin = (Spinner)fV(R.id.spinnerPOIVis);
		spin.setAdapter(m_arrayAdapter);
		// Selects the row whose id_pointtype equals the stored wanted type.
		m_lu.Spinner_SetToValue(spin, m_arrTipiPOI, "id_pointtype", ProjectConstants.getWantedIdPOIType());
		
		// FREQUENZA RIASCIONE
		// -------------------------------------------------------------
		m_arrDati = m_db.FastExecuteQuery("select * from Configuration");
        
    	m_db.CloseDb();
    	
    	ToggleButton tog = (ToggleButton)fV(R.id.toggleUpdateOnStartup);
    	// Only the stored string "1" checks a toggle; "0" or any other value leaves it unchecked.
    	tog.setChecked(getFirstValue("updatestartup").equals("1"));
    	
    	ToggleButton tog1 = (ToggleButton)fV(R.id.toggleEnabledLiveUpdate);
    	tog1.setChecked(getFirstValue("liveupdateenabled").equals("1"));
    	
    	ToggleButton tog2 = (ToggleButton)fV(R.id.toggleOnNextStartup);
    	tog2.setChecked(getFirstValue("fullpoiupdateonnextstartup").equals("1"));
    	
    	ToggleButton tog3 = (ToggleButton)fV(R.id.toggleOnEachStartup);
    	tog3.setChecked(getFirstValue("fullpoiupdateoneachstartup").equals("1"));
    	
    	ToggleButton tog4 = (ToggleButton)fV(R.id.togglePushMessaging);
    	tog4.setChecked(getFirstValue("liveNotificationsUpdateEnabled").equals("1"));
    	
    	Spinner spin1 = (Spinner)fV(R.id.spinnerFrequency);
    	m_arrFreq = caricaArrayFrequenze();
    	m_lu.Spinner_Carica(m_arrFreq, "val", SchedaOpzioniPOI.this, spin1, false);
    	// Selects the frequency row whose id matches liveupdatefrequency; for example, a stored
    	// "10" picks "10 minutes".
    	m_lu.Spinner_SetToValue(spin1, m_arrFreq, "id", getFirstValue("liveupdatefrequency"));
    	
    	// OPZIONI GPS SERVICE
    	// -------------------------------------------------------------
    	JSONObject json = JsonUtils.getSettings(new LibDBClass(getApplicationContext()));
    	CaricaDatiGPS(json);
	}
	
	public void CaricaDatiGPS( JSONObject json )
	{
		try 
		{
			// getInt throws JSONException for a missing or non-numeric key. That skips every
			// remaining step, so the later controls keep their layout defaults.
			int level = json.getInt("detail_level");
			TraduciLivelloDettaglio(level);
			
			SeekBar seek = (SeekBar)fV(R.id.seekBarLivelloDettaglio);
			// The maximum is the last index of detailLevelsDist, so any progress value is a valid
			// index for TraduciLivelloDettaglio.
			seek.setMax(ServiceGPSListener.detailLevelsDist.length - 1);
			seek.setProgress(level);
			seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
	            public void onStopTrackingTouch(SeekBar seekBar) 
	            {
	            }
	            
	            public void onStartTrackingTouch(SeekBar seekBar) 
	            {
	            }
	            
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	            {
	            	TraduciLivelloDettaglio(progress);
	            }
	        });
			
			ToggleButton check = (ToggleButton)fV(R.id.toggleSoundEffects);
			check.setChecked(json.getInt("sound_effects") == 1);
						
			ToggleButton check1 = (ToggleButton)fV(R.id.toggleAutoPausa);
			// The listener is attached before setChecked, so loading the stored auto_pause value
			// also enables or disables the auto-pause bar.
			check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					fV(R.id.seekBarLivelloAutopausa).setEnabled(isChecked);
				}
			});
			
			check1.setChecked(json.getInt("auto_pause") == 1);
			
			level = json.getInt("auto_pause_level");						
			TraduciLivelloAutoPausa(level);
			
			SeekBar seek1 = (SeekBar)fV(R.id.seekBarLivelloAutopausa);
			seek1.setMax(ServiceGPSListener.autoPauseLevels.length - 1);
			seek1.setProgress(level);
			seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
	            public void onStopTrackingTouch(SeekBar seekBar) 
	            {
	            }
	            
	            public void onStartTrackingTouch(SeekBar seekBar) 
	            {
	            }
	            
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	            {
	            	TraduciLivelloAutoPausa(progress);
	            }
	        });
			
			// setChecked notifies the listener only when the state changes. When the stored value
			// equals the current state the listener never runs, so this line sets the bar's state
			// in either case.
			seek1.setEnabled(check1.isChecked());
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void TraduciLivelloDettaglio(int level)
	{
		// detailLevelsTime is in milliseconds and is divided as a long, so 2500 shows as 2
		// seconds. ConvertUtils formats the distance for the project unit system.
		m_lu.TextView_SetText(fV(R.id.txtLivelloDettaglio), getString(R.string.label_ogni) + " " + new ConvertUtils(ProjectConstants.getUnitSystem()).DoubleToString(ServiceGPSListener.detailLevelsDist[level]) + " " + getString(R.string.label_metri_long) + " " + getString(R.string.label_e_almeno) +  " " + (ServiceGPSListener.detailLevelsTime[level] / 1000L) + " " + getString(R.string.label_secondi));
	}
	
	private void TraduciLivelloAutoPausa(int level)
	{
		// level indexes autoPauseLevels directly, so it must lie between 0 and the last index; the
		// seek bar's maximum keeps it in that range.
		m_lu.TextView_SetText(fV(R.id.txtLivelloAutoPausa), getString(R.string.label_se_fermi_per) + " " + ServiceGPSListener.autoPauseLevels[level] + " " + getString(R.string.label_secondi));
	}
	
	private boolean SalvaDati()
	{
		boolean ret = true;
		
		// With no point types, nothing in this block is written, including the toggles and the
		// frequency; only the GPS settings are saved.
		if (m_arrTipiPOI.size() > 0)
		{
			Spinner spin = (Spinner)fV(R.id.spinnerPOIVis);
			// The selected position indexes m_arrTipiPOI; for example, position 0 gives the first
			// type's id_pointtype.
			String vis_poitype = DBUtils.getValue(m_arrTipiPOI, spin.getSelectedItemPosition(), "id_pointtype");
			ProjectConstants.setWantedIdPOIType( vis_poitype );
			
			ToggleButton tog = (ToggleButton)fV(R.id.toggleUpdateOnStartup);
			String updatestartup = tog.isChecked() ? "1" : "0";
			
			ToggleButton tog1 = (ToggleButton)fV(R.id.toggleEnabledLiveUpdate);
			String liveupdateenabled = tog1.isChecked() ? "1" : "0";
			
			ToggleButton tog2 = (ToggleButton)fV(R.id.toggleOnNextStartup);
			String fullpoiupdateonnextstartup = tog2.isChecked() ? "1" : "0";
			
			ToggleButton tog3 = (ToggleButton)fV(R.id.toggleOnEachStartup);
			String fullpoiupdateoneachstartup = tog3.isChecked() ? "1" : "0";
			
			ToggleButton tog4 = (ToggleButton)fV(R.id.togglePushMessaging);
			String livenotificationsupdateenabled = tog4.isChecked() ? "1" : "0";
			
			Spinner spin1 = (Spinner)fV(R.id.spinnerFrequency);
			String liveupdatefrequency = DBUtils.getValue(m_arrFreq, spin1.getSelectedItemPosition(), "id");
			
			// The refresh interval in Globals changes only when live update is on; for example,
			// selecting "30 minutes" sets 30.
			if (liveupdateenabled.equalsIgnoreCase("1"))
				Globals.setMinutesRefreshPOIs(Integer.parseInt(liveupdatefrequency));
			
			// The statement has no where clause, so every row of configuration gets these values.
			// Each concatenated value is "0", "1" or an id from m_arrFreq.
			String query = "update configuration set " +
							"updatestartup = " + updatestartup +
							",  liveupdateenabled = " + liveupdateenabled +
							",  liveNotificationsUpdateEnabled = " + livenotificationsupdateenabled +
							",  fullpoiupdateonnextstartup = " + fullpoiupdateonnextstartup +
							",  fullpoiupdateoneachstartup = " + fullpoiupdateoneachstartup +
							",  liveupdatefrequency = " + liveupdatefrequency;

			m_db.FastExecuteUpdate(query);
		}
		
		// ret is still true at this point, so the result is whatever SalvaDatiGPS returns.
		if (ret == true)
			ret = SalvaDatiGPS();
		
		return ret;
	}
	
	private boolean SalvaDatiGPS()
	{
		boolean ret = true;
		
		JSONObject json = new JSONObject();
		
		try
		{
			json.put("detail_level", 		((SeekBar)fV(R.id.seekBarLivelloDettaglio)).getProgress());
			// These flags are stored as the strings "1" or "0"; org.json getInt in CaricaDatiGPS
			// converts such numeric strings back to 1 or 0.
			json.put("sound_effects", 		((ToggleButton)fV(R.id.toggleSoundEffects)).isChecked() ? "1" : "0");
			json.put("auto_pause", 			((ToggleButton)fV(R.id.toggleAutoPausa)).isChecked() ? "1" : "0");
			json.put("auto_pause_level",	((SeekBar)fV(R.id.seekBarLivelloAutopausa)).getProgress());
			// use_geoid is always written as "0", since no control on this screen sets it.
			json.put("use_geoid", 			"0");
		}
		catch(Exception ex)
		{
			ret = false;
			ex.printStackTrace();
		}
		
		if (ret == true)
			ret = JsonUtils.setSettings(json, new LibDBClass(getApplicationContext()) );
		
		return ret;
	}
	
	/**
	 * A fixed list in spinner order. id is the interval in minutes as text, so position 5 gives
	 * "60", labelled 1 hour.
	 */
	private ArrayList<Hashtable<String, String>> caricaArrayFrequenze()
	{
		ArrayList<Hashtable<String, String>> arrFreq = new ArrayList<Hashtable<String, String>>();
		
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("id", "1");
		hash.put("val", "1 minute");		
		arrFreq.add(hash);
		
		Hashtable<String, String> hash1 = new Hashtable<String, String>();
		hash1.put("id", "3");
		hash1.put("val", "3 minutes");		
		arrFreq.add(hash1);
		
		Hashtable<String, String> hash2 = new Hashtable<String, String>();
		hash2.put("id", "5");
		hash2.put("val", "5 minutes");		
		arrFreq.add(hash2);
		
		Hashtable<String, String> hash3 = new Hashtable<String, String>();
		hash3.put("id", "10");
		hash3.put("val", "10 minutes");		
		arrFreq.add(hash3);
		
		Hashtable<String, String> hash4 = new Hashtable<String, String>();
		hash4.put("id", "30");
		hash4.put("val", "30 minutes");		
		arrFreq.add(hash4);
		
		Hashtable<String, String> hash5 = new Hashtable<String, String>();
		hash5.put("id", "60");
		hash5.put("val", "1 hour");		
		arrFreq.add(hash5);
		
		return arrFreq;
	}
	
	
	@Override
	public void ButtonClickHandler(View view) 
	{
		switch(view.getId())
		{
			case R.id.btnBack:
			{
				CloseMe();
				break;
			}
		}
	}
	
	
	// tipo di download: 2 = completo, 1 = solo differenze
	public void TextViewClickHandler(View view) 
	{
		switch(view.getId())
		{
			case R.id.txtRefreshFull:
			{
				RefreshPOIRequested(2);
				break;
			}
			case R.id.txtRefreshDelta:
			{
				RefreshPOIRequested(1);
				break;
			}
		}
	}
	
	/**
	 * Image taps trigger the same two requests as the matching texts.
	 */
	public void ImageViewClickHandler(View view) 
	{
		switch(view.getId())
		{
			case R.id.imgRefreshFull:
			{
				RefreshPOIRequested(2);
				break;
			}
			case R.id.imgRefreshDelta:
			{
				RefreshPOIRequested(1);
				break;
			}
		}
	}
	
	
	private void RefreshPOIRequested(int _downloadType)
	{
		// When offline, only the toast is shown: nothing is saved or recorded, and the screen
		// stays open.
		if (! isOnline() )
		{
			MessageToast("An internet connection is needed to proceed");
			return;
		}
		
		// Highlights the row of the pressed option, full or delta, before the screen closes.
		LinearLayout lin = (LinearLayout)fV( (_downloadType == 2) ? R.id.linearLayoutRefreshFull : R.id.linearLayoutRefreshDelta); 
		lin.setBackgroundResource(R.drawable.buttons_pressed_background);
		
		// The request is recorded in Globals before CloseMe runs, so it stays set even if saving
		// keeps the screen open.
		Globals.setDownloadPOIRequest(_downloadType);
		
		CloseMe();
	}
	    
	    
    private boolean m_refreshingLayout = false;
    int m_wantedOrientation = -1;
    
	private void SetCurrentOrientation(int orientation)
	{
		OrientationLayoutBean bean = m_lu.getScreenOrientation(orientation);
		int wantedOrientation = bean.getWantedOrientation();
		
		// Runs only when the mapped orientation changes. m_refreshingLayout blocks a nested call
		// during the rebuild, and the -1 starting value makes the first reading always apply.
		if ( m_wantedOrientation != wantedOrientation && m_refreshingLayout == false)
        {
    		m_refreshingLayout = true;    		
    		m_wantedOrientation = wantedOrientation;
    		
    		setRequestedOrientation(wantedOrientation);
    		UpdateLayoutControls();
    		
    		m_refreshingLayout = false;
        }		
	}
	
	// Imposto i controlli in funzione del layout
	
	public void UpdateLayoutControls()
	{
		// Any other orientation keeps the current content view; the background step and CaricaDati
		// still run.
		switch( m_wantedOrientation )
		{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			{
				setContentView(R.layout.scheda_opt_landscape);
				break;
			}
	        
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			{
				setContentView(R.layout.scheda_opt_portrait);
				break;
			}
		}
		
		// display 2x: sfondo ad alta risoluzione
		if (m_display.getDisplaySize() == 3)
		{
			int idBackground;
			if( m_wantedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				idBackground = R.drawable.bckg_landscape_2x;
			else
				idBackground = R.drawable.bckg_2x;
			
			LinearLayout mainLayout = (LinearLayout)fV(R.id.mainLayout);
			mainLayout.setBackgroundResource(idBackground);
		}
		
		// The new views start from layout defaults, so every control is reloaded from the stored
		// settings, and on-screen edits that were not saved are replaced.
		CaricaDati();
	}
	
	
	// ---------------------------------------------------------------------------------------
	// tipi di punti
	// ---------------------------------------------------------------------------------------
		
	private class ItemsAdapter extends ArrayAdapter<Hashtable<String, String>> 
	{
        /**
         * The same list the spinner shows, kept so getView can read id_pointtype and description
         * by position.
         */
        private ArrayList<Hashtable<String, String>> items;

		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<Hashtable<String, String>> _items) 
        {
                super(context, textViewResourceId, _items);
                this.items = _items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                View v = convertView;
                // Reuses a recycled row when one is given, and inflates scheda_opt_spinner only
                // when convertView is null.
                if (v == null) 
                {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.scheda_opt_spinner, null);
                }
                
            	// id_pointtype must be numeric, or parseInt throws while the row is drawn; the
            	// parsed number picks the icon through POIUtils.
            	int id_lifttype = Integer.parseInt(DBUtils.getValue(items, position, "id_pointtype"));
            	
                // imposto il titolo
                View view = v.findViewById(R.id.descTipoPOI);
                m_lu.TextView_SetText(view, DBUtils.getValue(items, position, "description"));                
                
                // imposto l' icona
                int id_img = POIUtils.getSplitterPOIDrawableId(id_lifttype);
            	Drawable drawable = getResources().getDrawable(id_img);
            	ImageView img = (ImageView)v.findViewById(R.id.imgPOI);
            			
            	img.setImageDrawable(drawable);
                
                return v;
        }
        
        /**
         * Drop-down rows reuse getView, so the open list shows the same icon and description as
         * the closed spinner.
         */
        @Override
        public View getDropDownView (int position, View convertView, ViewGroup parent)
        {
        	return getView(position, convertView, parent);
        }
        
	}
}
