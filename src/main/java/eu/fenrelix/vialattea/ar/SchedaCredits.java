/*
 * Shows the app version and the time of the last point-of-interest data update in full screen, and
 * swaps between the landscape and portrait layouts as the device turns. onCreate builds an
 * OrientationEventListener. onCreate and onStart switch it on, and onStop and CloseMe switch it
 * off. Each reading goes to SetCurrentOrientation, which requests the mapped orientation and calls
 * UpdateLayoutControls. Because that replaces the whole view tree, UpdateLayoutControls reapplies
 * the background and calls CaricaDati again to refill both texts. m_wantedOrientation and
 * m_refreshingLayout are the state these steps share.
 */
package eu.fenrelix.vialattea.ar;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

public class SchedaCredits extends CustomActivity
{
	OrientationEventListener mOrientationEventListener;
	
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
        flurryInsertActivity("SchedaCredits");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			        
        setContentView(R.layout.scheda_credits_landscape);
        
									    
		// Listeners
	    // -----------------------------------------------------------------------------------
	    mOrientationEventListener = new OrientationEventListener(SchedaCredits.this, SensorManager.SENSOR_DELAY_NORMAL )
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
	
	
	/**
	 * The listener is switched off before finish so that no later orientation reading rebuilds the
	 * layout of a closing screen.
	 */
	private void CloseMe()
	{
		if (mOrientationEventListener.canDetectOrientation() == true)
			mOrientationEventListener.disable();
		
		finish();
	}
    
    
    @Override
    public void BackButtonPressed()
    {
    	super.BackButtonPressed();
    	
    	CloseMe();
    }

    
	private void CaricaDati()
	{
		// cerco di caricare la data di ultimo aggiornamento dati dal db
        // --------------------------------------------------------------------
		m_lu.TextView_SetText(fV(R.id.txtVersion), "version " + SoftwareVersion.getVersion());
    	
    	m_arrDati = m_db.FastExecuteQuery("select lastpoiupdate from configuration");
    	
    	try
    	{ 
    		// lastpoiupdate is read as a digit string laid out as year, month, day, hour and
    		// minute: characters 0-3 stay as text, 4-5 become the month number, 6-7 the day, 8-9
    		// the hour, and 10-11 stay as text.
    		String lastUpd = getFirstValue("lastpoiupdate");
    		
    		String y = lastUpd.substring(0, 4);
	    	int m = Integer.parseInt(lastUpd.substring(4, 6));
	    	int d = Integer.parseInt(lastUpd.substring(6, 8));
	    	int h = Integer.parseInt(lastUpd.substring(8, 10));
	    	String mi = lastUpd.substring(10, 12);
	    	
	    	// Parsing drops leading zeros from the month, day and hour but not from the minutes,
	    	// so a month part "03", day "05", hour "09" and minutes "07" give "5 march <year>
	    	// 9:07".
	    	lastUpd = d + " " + decodMese(m) + " " + y + " " + h + ":" + mi;
			
			m_lu.TextView_SetText(fV(R.id.txtLastUpdate), "data updated on " + lastUpd);
    	}
    	catch(Exception ex)
    	{
    		m_lu.TextView_SetText(fV(R.id.txtLastUpdate), "data updated on n. a.");    		
    	}
	}
	
	/**
	 * Maps 1 to 12 onto English month names; any other number gives an empty string, which leaves
	 * a gap in the date text.
	 */
	private String decodMese(int _mese)
	{
		String ret = "";
		
		switch (_mese) 
		{
		case 1:
			ret = "january";
			break;
		case 2:
			ret = "february";
			break;
		case 3:
			ret = "march";
			break;
		case 4:
			ret = "april";
			break;
		case 5:
			ret = "may";
			break;
		case 6:
			ret = "june";
			break;
		case 7:
			ret = "july";
			break;
		case 8:
			ret = "august";
			break;
		case 9:
			ret = "september";
			break;
		case 10:
			ret = "october";
			break;
		case 11:
			ret = "november";
			break;
		case 12:
			ret = "december";
			break;
		}
		
		return ret;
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
	
	
	    
    private boolean m_refreshingLayout = false;
    /**
     * Starts at -1, which matches no requested orientation, so the first reading always builds a
     * layout.
     */
    int m_wantedOrientation = -1;
	private void SetCurrentOrientation(int orientation)
	{
		OrientationLayoutBean bean = m_lu.getScreenOrientation(orientation);
		int wantedOrientation = bean.getWantedOrientation();
		String descOrientation = bean.getWantedOrientationDesc();
		
		// Acts only when the mapped orientation differs from the current one; m_refreshingLayout
		// blocks a nested call while the layout is being rebuilt.
		if ( m_wantedOrientation != wantedOrientation && m_refreshingLayout == false)
        {
    		m_refreshingLayout = true;    		
    		m_wantedOrientation = wantedOrientation;
    		
    		WriteDebugLog("SchedaInfo - SET: " + descOrientation + " : " + orientation);
    		
    		setRequestedOrientation(wantedOrientation);
    		UpdateLayoutControls();
    		
    		m_refreshingLayout = false;
        }		
	}
	
	// Imposto i controlli in funzione del layout
	
	public void UpdateLayoutControls()
	{
		// An orientation other than landscape or portrait keeps the current content view, but the
		// background and texts below are still reapplied.
		switch( m_wantedOrientation )
		{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			{
				setContentView(R.layout.scheda_credits_landscape);
				break;
			}
	        
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			{
				setContentView(R.layout.scheda_credits_portrait);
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
		
		// A new content view starts with default texts, so the version and update date are filled
		// in again.
		CaricaDati();
	}
}
