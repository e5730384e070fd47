/*
 * Shows a full-screen exit confirmation. Its OK button returns result code
 * CONFERMATA_USCITA_DA_PROGRAMMA and finishes, while its Cancel button and Back only finish. An
 * orientation sensor listener feeds SetCurrentOrientation, which requests the new orientation and
 * reloads the landscape or portrait layout through CaricaLayout. The listener is enabled in
 * onCreate and onStart, and disabled in onStop and in CloseMe before finish.
 */
package eu.fenrelix.vialattea.ar;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

public class DialogUscita extends CustomActivity {

/**
 * Result code passed to setResult when the user confirms, so a caller that started this activity
 * for a result can compare against it.
 */
public static final int CONFERMATA_USCITA_DA_PROGRAMMA = 111;
	
	OrientationEventListener mOrientationEventListener;
	
	private boolean m_refreshingLayout = false;
	/**
	 * Starts as landscape, so the first CaricaLayout in onCreate loads the landscape layout. A
	 * later sensor reading reloads only when it maps to a different orientation.
	 */
	int m_wantedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		       
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        mOrientationEventListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int orientation) {
				DialogUscita.this.SetCurrentOrientation(orientation);
				return;
			}
		};
		// Auto-detect orientation on/off.
		if (mOrientationEventListener.canDetectOrientation())
		{
			mOrientationEventListener.enable();
		}
		
		
		// Must be set before CaricaLayout, which reads m_display to decide whether to set the
		// large-screen background.
		m_display = Globals.obtainDisplayObject(this.getApplicationContext());
   		
        CaricaLayout();
        
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (mOrientationEventListener.canDetectOrientation())
		{
			mOrientationEventListener.enable();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Off while the dialog is hidden; onStart turns it back on.
		if (mOrientationEventListener.canDetectOrientation())
		{
			mOrientationEventListener.disable();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	@Override
	public void ButtonClickHandler(View view)
	{	
		switch (view.getId()) {
		case R.id.dialogBtnOK:
			// Returns the intent that launched this activity as the result data, together with the
			// confirmation code. Cancel sets no result.
			this.setResult(CONFERMATA_USCITA_DA_PROGRAMMA, this.getIntent());
			CloseMe();
			break;
		case R.id.dialogBtnAnnulla:
			CloseMe();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed here and goes through CloseMe so the listener is disabled; other keys
			// return super's result, so the system still handles keys such as volume.
			boolean ret = super.onKeyDown(keyCode, event);
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	CloseMe();
	            return true;
	    }
		return ret;
	}
	
	private void CloseMe()
	{
		if (mOrientationEventListener.canDetectOrientation())
        {
			mOrientationEventListener.disable();
        }
        finish();
	}
	
	
	private void SetCurrentOrientation(int orientation)
	{
    	OrientationLayoutBean olb = m_lu.getScreenOrientation(orientation);    
    	int wantedOrientation = olb.getWantedOrientation();

		// Reloads only on an actual change. m_refreshingLayout is true only while the reload below
		// runs, so a call made during it is ignored.
		if (m_wantedOrientation != wantedOrientation && m_refreshingLayout == false)
		{
			m_refreshingLayout = true;
			m_wantedOrientation = wantedOrientation;

			this.setRequestedOrientation(wantedOrientation);
			CaricaLayout();
			m_refreshingLayout = false;
		}

	}
	
	private void CaricaLayout()
	{
		if (m_wantedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 
        	setContentView(R.layout.dialog_uscita_landscape);
        else 
        	setContentView(R.layout.dialog_uscita_portrait);  
		
		
		// On large screens the layout background is replaced: landscape uses bckg_landscape_2x,
		// and any other wanted orientation uses bckg_2x.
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

		
	}
	

}
