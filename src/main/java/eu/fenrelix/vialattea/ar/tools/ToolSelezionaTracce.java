/*
 * Full-screen list of all saved tracks, newest first, where the user ticks tracks and confirms an
 * action on them. Selected track ids live in m_hashSelezionati. The row click listener toggles it,
 * SelectAll fills or clears it, and ItemsAdapter reads it to draw each check mark. When the
 * FOR_DELETE extra is present, the action button asks for confirmation. Confirming returns the
 * selected ids as a comma-separated string, plus the delete action, to the caller.
 */
package eu.fenrelix.vialattea.ar.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import it.obvaria.gpslib.utils.ConvertUtils;
import it.obvaria.gpslib.utils.LibGPSUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ToolSelezionaTracce extends CustomActivity {
    
	public static final String FOR_DELETE = "forDelete";
	
	public static final String RETURNED_VALUE = "returnedVal";
	public static final String ACTION_DELETE = "delete"; 
	public static final String RETURNED_ACTION = "returnedAction";
	
	/**
	 * True only when the caller passed a FOR_DELETE extra; without it the action button opens no
	 * dialog.
	 */
	private boolean m_isForDelete = false;

							
	private final static int DIALOG_CODE_SEND = 20;
	private final static int DIALOG_CODE_DELETE = 10;
	
	private ItemsAdapter m_itemsAdapter;
	
	/**
	 * Selected track ids, each stored as both key and value, so elements() yields the ids
	 * themselves.
	 */
	Hashtable<String, String> m_hashSelezionati;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        FlurryUtils.flurryOnEvent("ToolSelezionaTracce", null);
        
        Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());

        // The title and fullscreen flags are set before setContentView, which Android requires for
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        
        if(m_parametriPassati != null)
        	m_isForDelete = (m_parametriPassati.getString(FOR_DELETE) == null ? false : true);
           
       
        // The one list layout serves every selection mode.
        setContentView(R.layout.tool_elencotracce_cancellare);
    }
    
    @Override
    public void onResume() {
    	super.onResume();

        // Reloading here also resets the selection, so returning to the screen starts with nothing
        // ticked.
        CaricaDati();
         
    }
    
    
    @Override
    public void DialogPressedButtonOk(int _dialogCode) {
    	
        switch (_dialogCode) {
        
            // Only the delete code adds an action; the id list below is returned for any dialog
            // code.
            case DIALOG_CODE_DELETE:
            	getIntent().putExtra(RETURNED_ACTION, ACTION_DELETE);
                break;
        }
        
        // Hashtable order is unspecified, so the ids need not follow the on-screen order, e.g.
        // selected ids 4 and 9 may come back as "9,4".
        Enumeration<String> en = m_hashSelezionati.elements();
        String elenco_idtrack = "";
        while(en.hasMoreElements())
        	elenco_idtrack += en.nextElement() + ","; 
        // The delete dialog only opens with a non-empty selection, so the string ends in a comma
        // here, e.g. "4,9," becomes "4,9".
        elenco_idtrack = elenco_idtrack.substring(0, elenco_idtrack.length() -1 ); // tolgo la virgola
        getIntent().putExtra(RETURNED_VALUE, elenco_idtrack);
        setResult(DIALOG_RESULT_CONFIRM, getIntent());
        
        finish();
    }
    
    public void CaricaDati()
    {
    	m_hashSelezionati = new Hashtable<String, String>();
    	
        // The newest start time comes first, and row positions in the list match indexes into
        // m_arrDati.
        m_arrDati = m_db.FastExecuteQuery("select * from GpsTrkTesta order by start_time_ts desc");

        ListView list = (ListView)fV(R.id.listView1);
        list.setItemsCanFocus(true);
        list.setTextFilterEnabled(true);
        list.setDividerHeight(0);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				
				// Tapping a row toggles its id in the set, then redraws only that row's check
				// image instead of rebuilding the adapter.
				String idTrack = DBUtils.getValue(m_arrDati, pos, "id_track");

				if(!m_hashSelezionati.containsKey(idTrack))
					m_hashSelezionati.put(idTrack, idTrack);
				else
					m_hashSelezionati.remove(idTrack);
	            
				ImageView img = (ImageView) v.findViewById(R.id.imgCheck);
				
				Drawable drawable;
				
		        if(m_hashSelezionati.containsKey(idTrack))
		        	drawable = getResources().getDrawable(R.drawable.btn_check_on);
		        else
		        	drawable = getResources().getDrawable(R.drawable.btn_check_off);
		        
		        img.setImageDrawable(drawable);

			}
        });
        
        PopolaLista();
    }
    
	private void PopolaLista() {
		
        ListView list = (ListView)fV(R.id.listView1);
        // Building a fresh adapter makes every visible row redraw its check from the current
        // selection.
        m_itemsAdapter = new ItemsAdapter(getApplicationContext(), R.layout.tool_elencotracce_seleziona_riga, m_arrDati);        
        list.setAdapter(m_itemsAdapter);
	}

    
    @Override
    public void BackButtonPressed() {
    	finish();
    }
    
    @Override
    public void ButtonClickHandler(View view) {
        super.ButtonClickHandler(view);
        
        switch(view.getId()){
        
	    	case R.id.btnSelectAll:
	    		SelectAll();
	    		break;
	    	case R.id.btnAction:
	    		
	    		// Ignored when nothing is selected, which keeps the id list in
	    		// DialogPressedButtonOk non-empty.
	    		if(!m_hashSelezionati.isEmpty())
	    			ChiediConfermaAction();
	    		break;
        }
    }
    
    
    private void SelectAll(){
    	
    	// Acts as a toggle: unless every row is already selected, all rows get selected. For
    	// example, 5 rows with 3 ticked become 5 ticked, and 5 of 5 become none.
    	if(m_hashSelezionati.size() != m_arrDati.size()){

        	for (int i=0; i < m_arrDati.size(); i++) {      
        		
        		String idTrack = DBUtils.getValue(m_arrDati, i, "id_track");
    			m_hashSelezionati.put(idTrack, idTrack);
        	}
        	
        	PopolaLista();
    	}
    	else{
    		
    		m_hashSelezionati.clear();
    		PopolaLista();
    	}
    }
    
    private void ChiediConfermaAction(){
    	
    	// Outside delete mode no action is offered.
    	if(m_isForDelete)
    		ShowTwoButtonsDialog(getString(R.string.dialog_confermi_cancellazione_tracce), getString(R.string.buttons_elimina), getString(R.string.buttons_no), DIALOG_CODE_DELETE);
    }
    
    
    
    /**
     * Row adapter over the query result; each row's check state is read from the shared selection
     * set, not stored in the row.
     */
    private class ItemsAdapter extends ArrayAdapter<Hashtable<String, String>>{
        
        private ArrayList<Hashtable<String, String>> items;
        
        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<Hashtable<String, String>> _items){
        	
			super(context, textViewResourceId, _items);
			this.items = _items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            // A row is inflated only when no recycled view is passed in; recycled views have every
            // field rewritten below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.tool_elencotracce_seleziona_riga, null);
    			System.gc();
            }
            
            v.setVerticalFadingEdgeEnabled(true);
            v.setHorizontalFadingEdgeEnabled(true);
            
            // Start, end and paused times are parsed as longs; a start time of zero or less shows
            // "-" for date, duration and speed.
            long start_ts = Long.valueOf(DBUtils.getValue(items, position, "start_time_ts"));
            long end_ts = Long.valueOf(DBUtils.getValue(items, position, "end_time_ts"));
            long paused_ms = Long.valueOf(DBUtils.getValue(items, position, "paused_ms"));
            
            String stringDate = GpxUtils.getStringDate(start_ts);

    		m_lu.TextView_SetText(v.findViewById(R.id.txtDataTraccia), 		start_ts <= 0 ? "-" : stringDate ); 		
    		m_lu.TextView_SetText(v.findViewById(R.id.txtNomeTraccia), 		DBUtils.getValue(items, position, "name"));
    		
    		BigDecimal big = new BigDecimal(DBUtils.getValue(items, position, "distance_km"));
    		// Truncates to three decimals, e.g. "12.34567" km becomes 12345.67, then 12345, then
    		// 12.345.
    		double distanza = big.multiply(new BigDecimal(1000)).longValue() / 1000.0;
    		
    		// Distance, elevation and speed are converted into the project's unit system, and a
    		// unit label is appended after each converted value.
    		ConvertUtils cUti = new ConvertUtils(ProjectConstants.getUnitSystem()); 
    		
    		m_lu.TextView_SetText(v.findViewById(R.id.txtDistanza), 		cUti.GetConvertedDistanceOnString((distanza)) + " " + getLabelKmMiles());
    		
    		// Elevation is cut to whole units by longValue before conversion, e.g. 153.8 becomes
    		// 153.
    		BigDecimal big1 = new BigDecimal(DBUtils.getValue(items, position, "elevpos"));
    		
    		m_lu.TextView_SetText(v.findViewById(R.id.txtElevazione), 		cUti.GetConvertedElevationOnString(big1.longValue()) + " " + getLabelMtFeet());
    		
    		m_lu.TextView_SetText(v.findViewById(R.id.txtDurata), 			start_ts > 0 ? GpxUtils.getDuration(start_ts, end_ts) : "-"); 
    		m_lu.TextView_SetText(v.findViewById(R.id.txtMedia), 			start_ts > 0 ? ( cUti.GetConvertedDistanceOnString(LibGPSUtils.getSpeed(start_ts, end_ts, paused_ms, (float)distanza)) + " " + getLabelKmMilesPerHour() ) : "-");

    		
    		ImageView img = (ImageView) v.findViewById(R.id.imgCheck);
    		String id_track = DBUtils.getValue(items, position, "id_track");
    		Drawable drawable;
                
    		// The check image follows the selection set, so a recycled row never keeps a previous
    		// row's state.
    		if(m_hashSelezionati.containsKey(id_track)){
    			drawable = getResources().getDrawable(R.drawable.btn_check_on);
        	}
    		else{
    			drawable = getResources().getDrawable(R.drawable.btn_check_off);
        	}
       
            img.setImageDrawable(drawable);
     
    		return v;
    	}
    }
}
