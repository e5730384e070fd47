/*
 * Shows the detail card for one point of interest from the extras in m_parametriPassati: its name,
 * description text, an optional picture fetched from imgurl, and, for point type 1, one of three
 * status panels. An OrientationEventListener, enabled in onCreate and onStart and disabled in
 * onStop and CloseMe, feeds SetCurrentOrientation. That method requests the matching orientation
 * and calls UpdateLayoutControls, which swaps the layout and calls CaricaDati again, so every
 * layout switch rebinds all widgets. The ski-area button either closes back to a SchedaSkiArea
 * that opened this card or starts a new one.
 */
package eu.fenrelix.vialattea.ar;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;
import eu.fenrelix.vialattea.ar.utils.ImageUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

public class SchedaPOI extends CustomActivity {

	/**
	 * Downloaded picture kept across layout reloads; CaricaDati only fetches while it is null, so
	 * after the first success later rotations reuse it instead of downloading again.
	 */
	Bitmap m_imgDetail = null;
	/**
	 * Ski area name handed to SchedaSkiArea by ApriSchedaSkiArea; it is only assigned when the
	 * point type is 1.
	 */
	String m_SkiArea = "";
	/**
	 * True when the extras contain a daskiarea key with any value, as SchedaSkiArea sets; it
	 * decides whether the ski-area button closes this card or opens a new list.
	 */
	boolean daSkiArea = false;
	OrientationEventListener mOrientationEventListener;
	/**
	 * Set for the span of a layout refresh so a sensor callback arriving meanwhile does not start
	 * a second one.
	 */
	private boolean m_refreshingLayout = false;
	/**
	 * Last orientation requested; -1 matches no orientation constant, so the first reading that
	 * yields a real one triggers a layout refresh.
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
		
		flurryInsertActivity("SchedaPOI");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,               
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		
    	setContentView(R.layout.scheda_poi_landscape);

    	// Created here because onStart, onStop and CloseMe all dereference it, and onCreate runs
    	// before any of them.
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
    	
        // UpdateLayoutControls reads m_display, so it has to be set before a sensor callback can
        // reach that method.
        m_display = Globals.obtainDisplayObject(getApplicationContext());
        
    	CaricaDati();

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
      super.onConfigurationChanged(newConfig);
    }	
	
	
	private void CloseMe()
	{
		if (mOrientationEventListener.canDetectOrientation()) {
        	mOrientationEventListener.disable();
        }		
		finish();
	}
	
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		CloseMe();
	}
	
	private void CaricaDati()
	{
		String impianto;
		String dati;
		String status;
		String imgUrl;
		String skiarea;
		int tipo_impianto;
		
		impianto = m_parametriPassati.getString("impianto");
		dati = m_parametriPassati.getString("dati");		
		status = m_parametriPassati.getString("status");
		imgUrl = m_parametriPassati.getString("imgurl");
		skiarea = m_parametriPassati.getString("skiarea");
		// The type arrives as a string extra; Integer.valueOf throws if it is missing or not a
		// number.
		tipo_impianto = Integer.valueOf(m_parametriPassati.getString("tipo_impianto")); 
		
		daSkiArea = m_parametriPassati.getString("daskiarea") != null;
		
		// Skips the download when imgurl is empty, when a picture is already cached, or when
		// offline. The fetch runs synchronously inside this call, and any exception leaves
		// m_imgDetail null so the picture block is hidden further down.
		if (!imgUrl.equals("") && m_imgDetail == null 
				&& isOnline() == true)
		{
			try
			{
				m_imgDetail = ImageUtils.BitmapFromURL(imgUrl);
			}
			catch(Exception _ex)
			{
				m_imgDetail = null;
			}
				
		}
		
		// Each layout holds open, closed and unknown panels, and every branch hides two so one
		// remains. Example: type 1 with status "OPEN" (case ignored) keeps the open panel, type 1
		// with any other word keeps the unknown panel, and any other type keeps the unknown panel
		// and also hides the ski-area button.
		switch (tipo_impianto)
		{
			case 1:
			{
				if (status.equalsIgnoreCase("open"))
				{
					View ll;
					ll = fV(R.id.linearLayoutClose);
					ll.setVisibility(View.GONE);
					ll = fV(R.id.linearLayoutUnknown);
					ll.setVisibility(View.GONE);
					m_SkiArea = skiarea;
				}
				else if (status.equalsIgnoreCase("closed"))
				{
					View ll;
					ll = fV(R.id.linearLayoutOpen);
					ll.setVisibility(View.GONE);
					ll = fV(R.id.linearLayoutUnknown);
					ll.setVisibility(View.GONE);
					m_SkiArea = skiarea;
				}
				else
				{
					View ll;
					ll = fV(R.id.linearLayoutOpen);
					ll.setVisibility(View.GONE);
					ll = fV(R.id.linearLayoutClose);
					ll.setVisibility(View.GONE);
					m_SkiArea = skiarea;
				}
				break;
			}
			default:
			{
				View ll;
				ll = fV(R.id.linearLayoutClose);
				ll.setVisibility(View.GONE);
				ll = fV(R.id.linearLayoutOpen);
				ll.setVisibility(View.GONE);
				
				View btn;
				btn = fV(R.id.btnSkiArea);
				btn.setVisibility(View.GONE);
					
				break;
			}
		}


		View txt;
		
		txt = fV(R.id.txtImpianto);
		m_lu.TextView_SetText(txt, impianto);
		
		txt = fV(R.id.txtDati);
		m_lu.TextView_SetText(txt, dati);
		
		// With no picture the whole container is hidden rather than leaving an empty image area.
		if (m_imgDetail != null)
		{
			ImageView img;
			img = (ImageView)fV(R.id.imgDetail);
			img.setImageBitmap(m_imgDetail);	
		}
		else
		{
			View ll;
			ll = fV(R.id.linearImgDetail);
			ll.setVisibility(View.GONE);
		}
		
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
			case R.id.btnSkiArea:
			{
				// A set daskiarea means a SchedaSkiArea lies beneath this card, so finishing
				// returns to it instead of stacking another copy.
				if (daSkiArea == true)
				{
					// Se eravamo stati aperti da SchedaSkiArea chiudiamo. 
					CloseMe();
				}
				else
				{
					ApriSchedaSkiArea();
				}
				break;
			}
		}
	}

	protected void ApriSchedaSkiArea()
	{
		Intent intnt = new Intent(this, SchedaSkiArea.class);
		intnt.putExtra("skiarea", m_SkiArea);
		startActivity(intnt);
	}
	
	
	private void SetCurrentOrientation(int _orientation)
	{
		int wantedOrientation;
		OrientationLayoutBean oob;
		oob = m_lu.getScreenOrientation(_orientation);
		wantedOrientation = oob.getWantedOrientation();
	
		// Readings arrive continuously, so the layout is touched only when the mapped orientation
		// differs from the last one requested.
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
	 * setContentView throws away all current views, which is why CaricaDati must run again at the
	 * end. An orientation other than landscape or portrait keeps the current layout but still
	 * reloads the data. When getDisplaySize returns 3, the main layout gets the 2x background that
	 * matches the orientation.
	 */
	public void UpdateLayoutControls()
	{
		switch(m_wantedOrientation)
		{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			{
				this.setContentView(R.layout.scheda_poi_landscape);
				break;
			}
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			{
				this.setContentView(R.layout.scheda_poi_portrait);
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
	
}
