/*
 * Shows the recorded GPS tracks stored in GpsTrkTesta, newest first, one row each with date, name,
 * distance, descent, duration and average speed. CaricaDati reads the rows into the inherited
 * m_arrDati and attaches a fresh adapter. It runs on create, on configuration change, after a
 * deletion, on any received message, and when a child screen reports a save or delete. Tapping a
 * row opens VediTraccia. The buttons start the recorder or the track selector used for deletion,
 * and onActivityResult acts on the action each child returns. The first visible row is kept in
 * Globals so that a reload can scroll back to it.
 */
package eu.fenrelix.vialattea.ar.tracce;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.tools.ToolGPSRecorder;
import eu.fenrelix.vialattea.ar.tools.ToolGPSRecorderPortrait;
import eu.fenrelix.vialattea.ar.tools.ToolSelezionaTracce;
import eu.fenrelix.vialattea.ar.tools.ToolSelezionaTraccePortrait;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;
import eu.fenrelix.vialattea.ar.utils.MyLog;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import it.obvaria.gpslib.beans.GPXTrackInfoBean;
import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.utils.ConvertUtils;
import it.obvaria.gpslib.utils.LibGPSUtils;
import it.obvaria.gpslib.utils.LibUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

public class ElencoTracce extends CustomActivity {
	private ItemsAdapter m_itemsAdapter;
	/**
	 * When true, the deletion selector opens in its portrait variant and the analytics event name
	 * in onCreate gets a Portrait suffix.
	 */
	public boolean m_isPortrait=false;
	String tracciaImportPathAndFile="";
	GPXTrackInfoBean trackInfoBean=null;
	String trackName="";
	String trackAuthor="";
	private static final int ACTION_DELETE=1;
	private static final int ACTION_EXPORT=2;
	

		
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		FlurryUtils.flurryOnEvent("ElencoTracce" + (m_isPortrait?"Portrait":""),null);
		    
	    // Replaces the default uncaught-exception handler for every thread in the process, not
	    // only this screen.
	    Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
	    
	    // Android requires window features to be requested before setContentView, so this and the
	    // fullscreen flags must stay ahead of the layout call.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    setContentView(R.layout.elencotracce);
	    
	    CaricaDati();			
	}
	
	public void onResume() {
		super.onResume();
		
		ListView list=(ListView) fV(R.id.listView1);
		// Reapplies the divider styling through the shared m_lu helper each time the screen
		// returns to the foreground.
		m_lu.setListviewDivider(list);
	}
	
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
        // Replacing the layout discards the old ListView and its adapter, so CaricaDati has to run
        // again to rebind the rows.
        setContentView(R.layout.elencotracce);
        CaricaDati();	  
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);      
	}

	public void CaricaDati(){
	    MyLog.d("CaricaDati");


	    // Each row comes back as a column-to-string Hashtable, and the list replaces m_arrDati,
	    // which ApriTraccia and CheckCancellaTracce index by position.
	    m_arrDati=m_db.FastExecuteQuery("select * from GpsTrkTesta order by start_time_ts desc");
	    
        // The white holder behind the list is hidden when there are no tracks.
        if (m_arrDati.size()==0){			
			fV(R.id.holderWhite).setVisibility(View.INVISIBLE);
		} else {		
			fV(R.id.holderWhite).setVisibility(View.VISIBLE);
		}
		
	    ListView list=(ListView) fV(R.id.listView1);
	    list.setItemsCanFocus(true);
	    
    	m_itemsAdapter = new ItemsAdapter(this.getApplicationContext(), R.layout.elencotracce_riga, m_arrDati);
    	list.setAdapter(m_itemsAdapter);	    
	    
    	list.setTextFilterEnabled(true);
    	list.setDividerHeight(0);
    	
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
                 // The first visible index is stored as a string before leaving, so the reload
                 // after returning can restore the scroll position.
                 Globals.setCurrFirstVisiblePosition(((ListView) findViewById(R.id.listView1)).getFirstVisiblePosition()+"");
                 ApriTraccia(position);				
			}
    	});
    	
        // Restores only a saved position (-1 means none) that still fits the rows; a saved 12 with
        // 10 rows left after a delete is skipped.
        if (Globals.getCurrFirstVisiblePosition()!=-1 && m_itemsAdapter.getCount()>Globals.getCurrFirstVisiblePosition())
           list.setSelection(Globals.getCurrFirstVisiblePosition());
 	    
	}

	private class ItemsAdapter extends ArrayAdapter<Hashtable<String, String>> {
        private ArrayList<Hashtable<String, String>> items;
        LibUtils utils = null;      

        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<Hashtable<String, String>> _items) {
                super(context, textViewResourceId, _items);
                items=_items;  
                
                utils = new LibUtils(); 
        } 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Recycled row views are reused, and a new row is inflated only when the list
                // supplies none.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.elencotracce_riga, null);
					System.gc();
                }
                
                v.setVerticalFadingEdgeEnabled(true); 
                v.setHorizontalFadingEdgeEnabled(true); 

                // Timestamps and pause time are parsed with Long.valueOf, which throws
                // NumberFormatException on a non-numeric column value.
                long start_ts=Long.valueOf(DBUtils.getValue(items, position, "start_time_ts"));
                long end_ts=Long.valueOf(DBUtils.getValue(items, position, "end_time_ts"));
                long paused_ms=Long.valueOf(DBUtils.getValue(items, position, "paused_ms"));
                String stringDate=GpxUtils.getStringDate(start_ts);
                
                // A start time of zero or less means no start was recorded, and it is shown as
                // "-".
                m_lu.TextView_SetText(v.findViewById(R.id.txtDataTraccia), start_ts<=0?"-":stringDate);	                		                
				m_lu.TextView_SetText(v.findViewById(R.id.txtNomeTraccia), DBUtils.getValue(items, position, "name"));	
				
				 // distance truncated to three decimals
				 BigDecimal big=new BigDecimal(DBUtils.getValue(items, position, "distance_km"));
				 // Truncates rather than rounds: "12.34567" becomes 12345.67, then longValue gives
				 // 12345, so the result is 12.345.
				 double distanza=big.multiply(new BigDecimal(1000)).longValue()/1000.0;
				
				 // One metric-mode converter per row formats distance, elevation and speed.
				 ConvertUtils cUtil=new ConvertUtils(LibConstants.SISTEMA_METRICO_DECIMALE);
				 m_lu.TextView_SetText(v.findViewById(R.id.txtDistanza), cUtil.GetConvertedDistanceOnString(distanza) +" "+getLabelKmMiles());
		                
		         // The stored descent is shown with a leading minus sign, and longValue drops its
		         // fractional metres.
		         BigDecimal big1=new BigDecimal(DBUtils.getValue(items, position, "elevneg"));
		         m_lu.TextView_SetText(v.findViewById(R.id.txtElevazione), "-"+cUtil.GetConvertedElevationOnString(big1.longValue())+" "+getLabelMtFeet());		                
		                
		         // Duration is computed only when a real start time exists.
		         m_lu.TextView_SetText(v.findViewById(R.id.txtDurata), start_ts>0? GpxUtils.getDuration(start_ts,end_ts):"-");
                		                                		                
         		// Average speed uses start, end and paused milliseconds with the truncated
         		// distance, then goes through the distance formatter.
         		m_lu.TextView_SetText(v.findViewById(R.id.txtMedia), start_ts>0? cUtil.GetConvertedDistanceOnString(LibGPSUtils.getSpeed(start_ts, end_ts,paused_ms,(float)distanza)) +" "+getLabelKmMilesPerHour() : "-");		                		                

                return v;
        }
	}
	
	private void ApriTraccia(int position) {
		// Position indexes m_arrDati directly, which matches the rows because the adapter was
		// built on this same list.
		String idTrack=m_arrDati.get(position).get("id_track");
	    Intent myIntent=new Intent(getApplicationContext(), VediTraccia.class);
	    myIntent.putExtra(VediTraccia.ID_TRACK, idTrack);
	    // Every child screen is started with request code 0, so results are told apart by result
	    // code and returned action, not by request.
	    startActivityForResult(myIntent, 0);
		
	}
	
	public void BackButtonPressed() {
		super.BackButtonPressed();
		finish();
	}

	/**
	 * Only the delete and new-track buttons add behaviour here; other ids get just the base
	 * handling.
	 */
	public void ButtonClickHandler(View view) {
		super.ButtonClickHandler(view);	
		switch (view.getId()) {  
		case R.id.btnElimina:
			CheckCancellaTracce();
			break;
		case R.id.btnNuovaTraccia:
			RegistraGPSTrack();
			break;			
		}
	}
	
	private void RegistraGPSTrack() {
		Intent myIntent=null;
		// Opens the rotating recorder when display rotation is allowed, otherwise the
		// portrait-locked one.
		if (isDisplayRotationAllowed()) {
		   myIntent=new Intent(getApplicationContext(), ToolGPSRecorder.class);		   
		} else {
		   myIntent=new Intent(getApplicationContext(), ToolGPSRecorderPortrait.class);				   
		}			
		startActivityForResult(myIntent, 0);		
	}
	
	public void MenuButtonPressed() {
		super.MenuButtonPressed();

	}
	
	private void CheckCancellaTracce() {
		// The selector opens only when at least one track exists, and FOR_DELETE tells it the
		// selection is for deletion.
		if (m_arrDati.size()>0) {
		   Intent myIntent=new Intent(getApplicationContext(), m_isPortrait? ToolSelezionaTraccePortrait.class : ToolSelezionaTracce.class);
		   myIntent.putExtra(ToolSelezionaTracce.FOR_DELETE, "true");
		   startActivityForResult(myIntent, 0);
		}
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// Only DIALOG_RESULT_CONFIRM is handled, and its extras are read without a null check, so
		// every confirming child must return them.
		switch (resultCode) {
		case DIALOG_RESULT_CONFIRM:				
			if (data.getExtras().getString(ToolSelezionaTracce.RETURNED_ACTION).equals(ToolSelezionaTracce.ACTION_DELETE)) {
				String traccePerStringa=data.getExtras().getString(ToolSelezionaTracce.RETURNED_VALUE);					
			    CancellaTracce(traccePerStringa);
			    // Leaving the switch here skips the VediTraccia check, because CancellaTracce
			    // already reloads the list.
			    break;
			} else
			if (data.getExtras().getString(VediTraccia.RETURNED_ACTION).equals(VediTraccia.ACTION_SAVED_OR_DELETED)) {
				CaricaDati();
			}
		    break;
		}
	}

	protected void MessageReceived(int messageCode) {
		super.MessageReceived(messageCode);
		
		// Any message code triggers a full reload.
		CaricaDati();
	}
	
	/**
	 * idTracks is the id string from the selector, passed unchanged to GpxUtils on the shared
	 * database; the list reloads whether the delete succeeded or failed.
	 */
	private void CancellaTracce(String idTracks) {
		GpxUtils uti=new GpxUtils(m_db);
		if (uti.CancellaTracce(idTracks)) {
			ShowOneButtonDialog(getString(R.string.dialog_cancellazione_completata), getString(R.string.buttons_chiudi));	
		} else {
			ShowOneButtonDialog(getString(R.string.dialog_cancellazione_non_completata), getString(R.string.buttons_chiudi));
		}			
		CaricaDati();

	}
	
}
