/*
 * Lists the lifts and other points of one ski area, named by the skiarea extra, from the Point
 * table. CaricaDati shows the area name, queries the matching rows into m_arrDati and binds them
 * through ItemsAdapter, whose rows show a title and an icon chosen from lift type and status.
 * Tapping a row opens SchedaPOI with that row's fields and daskiarea set. The orientation
 * listener, enabled in onCreate and onStart and disabled in onStop and CloseMe, drives
 * SetCurrentOrientation, which requests the new orientation, swaps the layout and re-runs
 * CaricaDati so the list is rebuilt on the new views.
 */
package eu.fenrelix.vialattea.ar;

import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.POIUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import java.util.ArrayList;
import java.util.Hashtable;

public class SchedaSkiArea extends CustomActivity {

	/**
	 * Replaced on every CaricaDati call, since each layout switch creates a new ListView that
	 * needs its own adapter.
	 */
	private ItemsAdapter m_itemsAdapter;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Set for the span of a layout refresh so a sensor callback arriving meanwhile is ignored.
	 */
	private boolean m_refreshingLayout = false;
	/**
	 * -1 matches no orientation constant, so the first real reading forces a layout refresh.
	 */
	int m_wantedOrientation = -1;
	
	@Override
	public void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.enable();
		}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Off while the screen is hidden; onStart turns it back on.
		if (mOrientationEventListener.canDetectOrientation()) {
			mOrientationEventListener.disable();
		}
	}	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		
		flurryInsertActivity("SchedaSkiArea");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,               
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
    	setContentView(R.layout.scheda_skiarea_landscape);
		
    	// Created before onStart, which dereferences it, can run.
    	mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				SetCurrentOrientation(orientation);
			}
        };
        // Automatically enable our onOrientationChanged code defined above
        // whenever the physical device orientation changes
        if (mOrientationEventListener.canDetectOrientation()) {
        	mOrientationEventListener.enable();
        }		
    	
        // m_display must be set before any sensor callback reaches UpdateLayoutControls, which
        // reads it.
        m_display = Globals.obtainDisplayObject(getApplicationContext());
        
    	CaricaDati();

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
      super.onConfigurationChanged(newConfig);
    }	
	
	
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		CloseMe();
	}
	
	private void CaricaDati()
	{
		String skiarea;

		skiarea = m_parametriPassati.getString("skiarea");
		
		View txt;
		
		txt = fV(R.id.txtSkiArea);
		m_lu.TextView_SetText(txt, "Ski Area<br>" + skiarea);
		
		// The area name is embedded with single quotes doubled, and the skiarea <> '' test keeps
		// points without an area out of the list. The columns are listed by name because the
		// adapter and the click handler read them by name.
		m_arrDati = m_db.FastExecuteQuery("select id_point, title, status, id_lifttype, descr, imgdetail, skiarea, id_pointtype from Point " +
				"where skiarea <> '' and skiarea = '" + skiarea.replace("'", "''") + "'");
		
		m_itemsAdapter = new ItemsAdapter(this, R.layout.scheda_skiarea_riga, m_arrDati);
		ListView list = (ListView)fV(R.id.listaImpianti);
		list.setAdapter(m_itemsAdapter);
		// The listener reads m_arrDati at click time, the same list the adapter draws, so a
		// position maps to the row shown; after a reload it reads the new list.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// id_pointtype becomes SchedaPOI's tipo_impianto, which decides which status
				// panels it shows; id_lifttype is used only for the icon in this list.
				ApriSchedaImpianto(
						DBUtils.getValue(m_arrDati, position, "title")
						, DBUtils.getValue(m_arrDati, position, "status")
						, DBUtils.getValue(m_arrDati, position, "descr")
						, DBUtils.getValue(m_arrDati, position, "imgdetail")
						, DBUtils.getValue(m_arrDati, position, "skiarea")
						, DBUtils.getValue(m_arrDati, position, "id_pointtype")
						
				
				);
				
			}
		});
		
	}

	/**
	 * Every extra is a string, including the type, which SchedaPOI parses back to a number;
	 * daskiarea "1" makes SchedaPOI's ski-area button close back to this list.
	 */
	private void ApriSchedaImpianto(String _title, String _status, String _desc, String _imgUrl, String _skiArea, String _IdPointType)
	{
		Intent schedaimpianto = new Intent(this, SchedaPOI.class);
		
			schedaimpianto.putExtra("impianto", _title);
			schedaimpianto.putExtra("dati", _desc);
			schedaimpianto.putExtra("status", _status);
			schedaimpianto.putExtra("imgurl", _imgUrl);
			schedaimpianto.putExtra("skiarea", _skiArea);
			schedaimpianto.putExtra("tipo_impianto", _IdPointType);
			schedaimpianto.putExtra("daskiarea", "1");
			
		startActivity(schedaimpianto);
	}
	
	private void CloseMe()
	{
		if (mOrientationEventListener.canDetectOrientation()) {
        	mOrientationEventListener.disable();
        }		
		// Stopping the listener first means no sensor callback can request a new orientation or
		// reload the list while the activity is finishing.
		finish();
	}	

	public void ButtonClickHandler(View v)
	{
		super.ButtonClickHandler(v);
		
		switch (v.getId())
		{
			case R.id.btnBack:
			{
				CloseMe();
				break;
			}
		}
	}
	
	private void SetCurrentOrientation(int _orientation)
	{
		int wantedOrientation;
		OrientationLayoutBean oob;
		oob = m_lu.getScreenOrientation(_orientation);
		wantedOrientation = oob.getWantedOrientation();
		
		// Gestisce il cambio del layout dell'activity e dei suoi controlli con il cambio di orientamento
		if (m_wantedOrientation != wantedOrientation)
		{
			if (m_refreshingLayout == false)
			{
				m_refreshingLayout = true;
				m_wantedOrientation = wantedOrientation;
				
				this.setRequestedOrientation(wantedOrientation);
				UpdateLayoutControls();
				
				m_refreshingLayout = false;
			}
		}
		
	}
	
	
	/**
	 * setContentView drops the old views, so CaricaDati re-runs the query and builds a fresh
	 * adapter for the new ListView. An orientation other than landscape or portrait keeps the
	 * current layout but still reloads. When getDisplaySize returns 3, the main layout gets the 2x
	 * background for the orientation.
	 */
	public void UpdateLayoutControls()
	{
		// A seconda dell'orientamento corrente setta il layout da usare
		switch(m_wantedOrientation)
		{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			{
				this.setContentView(R.layout.scheda_skiarea_landscape);
				break;
			}
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			{
				this.setContentView(R.layout.scheda_skiarea_portrait);
				break;
			}
		}
		
		if (m_display.getDisplaySize() == 3)
		{
			int idBackground = 0;
			
			if (m_wantedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				idBackground = R.drawable.bckg_landscape_2x;
			}
			else
				idBackground = R.drawable.bckg_2x;
			
			LinearLayout ll;
			ll = (LinearLayout)fV(R.id.mainLayout);
			ll.setBackgroundResource(idBackground);		
		}	
		
		
		// C'è stato un cambiamento di orientamento, quindi ricarichiamo i dati dentro i widget
		
		CaricaDati();
	}	
	
	
	
	
	/**
	 * Keeps its own reference to the row list so getView can read fields by position and column
	 * name through DBUtils.getValue.
	 */
	private class ItemsAdapter extends ArrayAdapter<Hashtable<String,String>> {

        private ArrayList<Hashtable<String, String>> items;

        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<Hashtable<String, String>> _items) {
                super(context, textViewResourceId, _items);
                this.items = _items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as it is, with only its text and icon reset; a new row
                // is inflated without a parent.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.scheda_skiarea_riga, null);
                }
                
                String status;
                int id_lifttype;
                
                status = DBUtils.getValue(items, position, "status");
                // id_lifttype must hold numeric text or Integer.parseInt throws; together with
                // status it selects the 2x drawable id from POIUtils.
                id_lifttype = Integer.parseInt(DBUtils.getValue(items, position, "id_lifttype"));
            	
                View txt;
                
                txt = v.findViewById(R.id.txtImpianto);
                m_lu.TextView_SetText(txt, DBUtils.getValue(items, position, "title"));
                

                Drawable mIcon =  getResources().getDrawable(POIUtils.getPOIDrawableId2x(id_lifttype,status)); 
                ImageView img = (ImageView) v.findViewById(R.id.imgImpianto);
                
                img.setImageDrawable(mIcon);

                return v;
        }
    }
}
