/*
 * Full-screen web page screen. onCreate reads a URL from the passed parameters under KEY_URL_VALUE
 * and hands it to the WebViewActivity base class with pinch-to-zoom turned off. The hardware back
 * key closes the screen only from the root page, while the on-screen back button always closes it.
 * Flurry sessions follow onStart and onStop.
 */
package eu.fenrelix.vialattea.ar;

import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.vialattea.ar.baseclasses.WebViewActivity;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

public class SchedaMySki extends WebViewActivity
{
	@Override
	public void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
        flurryInsertActivity("SchedaMySki");
	    
	    CaricaDati();
    }      	
    
    
    @Override
    public void onResume()
    {    	
		super.onResume();		    	
    }

    
	public static final String KEY_URL_VALUE = "<URL>";
	
    public void CaricaDati()
	{
    	String url = m_parametriPassati.getString(KEY_URL_VALUE);
    	
    	m_isPinchToZoomAllowed = false;
    	InitializeWebView(url);
	}
	    
	
	@Override
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		
		// Off the root page the activity stays open, and only the base class's handling of the key
		// runs.
		if (m_isOnRootPage == true)
		{			
			finish();
		}
	}
	
	@Override
	public void ButtonClickHandler(View view) 
	{
		super.ButtonClickHandler(view);
		
		switch(view.getId())
		{
			case R.id.btnBack:
			{
				finish();
				break;
			}
		}
	}

}
