/*
 * Lists the messages not yet removed (issued = 0), newest first, and lets the user open one in a
 * two-button dialog whose confirm action marks it removed (issued = 1) and reloads the list.
 * ApriNotifica stores the tapped row's id in m_idMessage, and DialogPressedButtonOk reads it back,
 * so a row must be opened before the confirmation arrives. An orientation sensor listener drives
 * SetCurrentOrientation, which calls UpdateLayoutControls to swap layouts and then rebind the list
 * through CaricaDati. A Flurry session is opened in onStart and closed in onStop, and the listener
 * follows the same start/stop pairing.
 */
package eu.fenrelix.vialattea.ar;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import java.util.ArrayList;
import java.util.Hashtable;

public class ElencoNotifiche extends CustomActivity {
	
	private ItemsAdapter m_itemsAdapter;
	/**
	 * Id of the message last opened by ApriNotifica. It stays -1 until a row is tapped.
	 */
	private int m_idMessage = -1;
	private static final int DIALOG_CODE_NOTIFICA = 10;
	private boolean m_refreshingLayout = false;
	/**
	 * -1 matches neither ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE (0) nor
	 * SCREEN_ORIENTATION_PORTRAIT (1), so the first sensor reading that yields either one always
	 * triggers UpdateLayoutControls.
	 */
	int m_wantedOrientation = -1;
	
	
	private OrientationEventListener mOrientationEventListener;
	
	/** The method onStart Called after onCreate*/
    @Override
    public void onStart() {
        super.onStart();
        
        // COLLEGAMENTO FLURRY
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        
        if (mOrientationEventListener.canDetectOrientation())
        {
        	mOrientationEventListener.enable();
        }
    }

    /** The method onStop Called after onPause, when activity is no longer visible*/
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Off while the screen is hidden; onStart turns it back on.
		if (mOrientationEventListener.canDetectOrientation())
		{
			mOrientationEventListener.disable();
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		
        flurryInsertActivity("ElencoNotifiche");
        
		m_display = Globals.obtainDisplayObject(this.getApplicationContext());
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		// The first layout is always landscape. The portrait layout is loaded only through
		// UpdateLayoutControls once the sensor reports a reading.
		setContentView(R.layout.elenco_notifiche_landscape);
		

        mOrientationEventListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int orientation) {
				ElencoNotifiche.this.SetCurrentOrientation(orientation);
				return;
			}
		};
		// Auto-detect orientation on/off.
		if (mOrientationEventListener.canDetectOrientation())
		{
			mOrientationEventListener.enable();
		}
		
		
		
		
		
		
		// Binds the list to the layout just set, since CaricaDati looks up the list view in the
		// current content view.
		CaricaDati();

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	@Override
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		CloseMe();
		return;
	}
	
	/**
	 * Re-queries the database on every call. It is run from onCreate, after a removal, and after
	 * each layout swap.
	 */
	private void CaricaDati()
    {
		
        // CARICO I DATI CON UNA QUERY SUI MESSAGGI NON ANCORA RIMOSSI
		m_arrDati = m_db.FastExecuteQuery("select id_message "+
        										",msg_header" +
        										", msg_text" +
        										", msg_date" +  
        						   " from Messages where issued = 0 order by msg_date desc");
        
        // ARRAY ADAPTER CHE SI DEVE OCCUPARE DI CARICARE LE RIGHE DELLA LISTA
        m_itemsAdapter = new ItemsAdapter(this, R.layout.elenco_notifiche_riga, m_arrDati);
        
        
    	// Each call builds a fresh adapter over the newly queried rows and attaches it to the list
    	// view of the current layout, so it also works after setContentView has replaced the
    	// views.
    	ListView list=(ListView)fV(R.id.listaNotifiche);
        list.setAdapter(m_itemsAdapter);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> arg0, View arg1, int position,	long arg3) {
        		ApriNotifica(position);
        	    return;
        	 }
        	});
        
        // With no unremoved messages the list is hidden. INVISIBLE keeps the list's space in the
        // layout, unlike GONE.
        if (m_arrDati.size() == 0)
        	list.setVisibility(View.INVISIBLE);
        else
        	list.setVisibility(View.VISIBLE);

    }
	
	private void ApriNotifica(int position) {
		// The tapped position indexes m_arrDati directly because the adapter wraps that same list.
		// For example, tapping the first row reads the newest message's id.
		m_idMessage = Integer.valueOf(DBUtils.getValue(m_arrDati, position, "id_message"));
		String header = DBUtils.getValue(m_arrDati, position, "msg_header");
		String msg = DBUtils.getValue(m_arrDati, position, "msg_text");
		String issueDate = DBUtils.getValue(m_arrDati, position, "msg_date");
		
		// DIALOG_CODE_NOTIFICA is the code DialogPressedButtonOk matches to mark this message
		// removed.
		ShowTwoButtonsDialog(header + "\n\n" + msg,"Remove","Close",DIALOG_CODE_NOTIFICA);
		
	}
	
	@Override
	public void DialogPressedButtonOk(int _dialogCode)
	{
		super.DialogPressedButtonOk(_dialogCode);
		
		switch (_dialogCode) 
		{
			case DIALOG_CODE_NOTIFICA:
				DBClass db = new DBClass(this.getApplicationContext());
				// Setting issued to 1 excludes the row from CaricaDati's issued = 0 query, so the
				// reload below drops it from the list.
				db.FastExecuteQuery("update messages set issued = 1 where id_message = " + m_idMessage);
				CaricaDati();
				break;
		}
	}
	
	
	private void CloseMe()
	{
		if (mOrientationEventListener.canDetectOrientation())
        {
			mOrientationEventListener.disable();
        }
        finish();
	}
	
	
	/**
	  * Classe nidificata che si occupa di riempire la row dell'array passato preso dal db 
	  * con i valori ed il layout previsti.
	  *
	  */
	 private class ItemsAdapter extends ArrayAdapter<Hashtable<String, String>> {

	        private ArrayList<Hashtable<String, String>> items;


	        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<Hashtable<String, String>> _items) {
	                super(context, textViewResourceId, _items);
	                // Keeps the same list given to super, so getView reads the rows the adapter
	                // counts.
	                this.items = _items;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	                View v = convertView;
	                // A recycled row view is reused when one is supplied. A new row is inflated
	                // only when convertView is null.
	                if (v == null) {
	                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                    v = vi.inflate(R.layout.elenco_notifiche_riga, null);
	                }
	                               
	                String header = DBUtils.getValue(this.items, position, "msg_header");
	                String msg = DBUtils.getValue(this.items, position, "msg_text");
	                String issueDate = DBUtils.getValue(this.items, position, "msg_date");
	                
	                m_lu.TextView_SetText(v.findViewById(R.id.txtIssueDate), issueDate);
	                m_lu.TextView_SetText(v.findViewById(R.id.txtHeader), header);
	                m_lu.TextView_SetText(v.findViewById(R.id.txtMessage), msg);
	                
	                return v;
	        }
	}
	
	@Override
	public void ButtonClickHandler(View view)
	{	
		super.ButtonClickHandler(view);
    	switch (view.getId()){
    	
    		case R.id.btnBack:
    			this.CloseMe();
    			break;
    	
    	}
    	
    	
	}
	private void SetCurrentOrientation(int orientation)
	{
    	OrientationLayoutBean olb = m_lu.getScreenOrientation(orientation);    
    	int wantedOrientation = olb.getWantedOrientation();
    	// The button rotation is read here but not used by the code that follows.
    	int wantedButtonRotation = olb.getWantedButtonRotation();

		if (m_wantedOrientation != wantedOrientation && m_refreshingLayout == false)
		{
			m_refreshingLayout = true;
			m_wantedOrientation = wantedOrientation;

			this.setRequestedOrientation(wantedOrientation);
			
        	// UpdateLayoutControls replaces the content view and then rebinds the list.
        	UpdateLayoutControls();
        	m_refreshingLayout = false;
			
			
		}

	}
	
	@SuppressWarnings("deprecation")
	public void UpdateLayoutControls()
	{

		switch (m_wantedOrientation) 
		{
			// Orientations other than landscape and portrait leave the current content view in
			// place.
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: setContentView(R.layout.elenco_notifiche_landscape); 
											break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: 
											setContentView(R.layout.elenco_notifiche_portrait);
												break;
		}
		
		// On large screens the background follows the wanted orientation: bckg_landscape_2x for
		// landscape, bckg_2x otherwise.
		if(m_display.getDisplaySize() == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			int idBackground = 0;
	        
	        if (m_wantedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 
	        	idBackground = R.drawable.bckg_landscape_2x;
	        else 
	        	idBackground = R.drawable.bckg_2x;

	        LinearLayout mainLayout = (LinearLayout)fV(R.id.mainLayout);   
	        mainLayout.setBackgroundResource(idBackground);   
		}

		
		// Carico gli eventuali dati contenuti nei controlli della pagina
		CaricaDati();

	}
	

}
