/*
 * Splash screen that records the CPU's maximum frequency and the app version, then runs a fixed
 * chain. Eula.show is called in onCreate, onEulaAgreedTo shows the changelog, onChangelogAgreedTo
 * schedules runAR after 1500 ms, and runAR starts MainAR and finishes the splash. MainAR therefore
 * opens only after both dialogs report agreement through these callbacks.
 */
package eu.fenrelix.vialattea.ar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.utils.SystemUtils;
import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.utils.ChangeLog;
import eu.fenrelix.vialattea.ar.utils.Eula;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import java.util.HashMap;
import java.util.Map;

public class Startup extends CustomActivity implements Eula.OnEulaAgreedTo, ChangeLog.OnChangelogAgreedTo  {
	
	private Handler mHandlerAR = new Handler();
	
	/**
	 * Delay in milliseconds between agreeing to the changelog and the launch of MainAR.
	 */
	private int SPLASH_DURATION_INTERVAL_MILLIS = 1500;
	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,               
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);		
		
        int maxMHZ;
        maxMHZ = SystemUtils.getMaxCPUFreqMHz();
        WriteDebugLog("CPU Max MHZ: " + maxMHZ);
        // Kept in Globals so other screens can read the value.
        Globals.setMaxMHZ(maxMHZ);
        
        m_display = Globals.obtainDisplayObject(getApplicationContext());
        
        mHandlerAR.removeCallbacks(runAR);
        
		// Get the current version
		PackageInfo pi;
		PackageManager pm;
		pm = this.getPackageManager();
		
		try 
		{
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			// Stored before Eula.show so onEulaAgreedTo can pass it to ChangeLog.show; if the
			// package lookup fails, only the stack trace is printed and no version is stored here.
			SoftwareVersion.setVersion(pi.versionName);
			
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("versionCode", "" + pi.versionCode);
			parameters.put("versionName", pi.versionName);
			FlurryAgent.onEvent(Events.APPINFO_CURRENT_VERSION, parameters);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Eula.show(this);
    }
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A splash closed during the delay starts no MainAR.
		mHandlerAR.removeCallbacks(runAR);
	}
	

	private Runnable runAR = new Runnable()
	{
		public void run() 
		{
			startAR();
			// Finishing right after the start takes the splash off the back stack, so Back from
			// MainAR does not return to it.
			finish();
		}		
	};

    private void startAR()
    {
        Intent intent = new Intent(this, MainAR.class);
        this.startActivity(intent);
    }
	
	public void onEulaAgreedTo() {
		ChangeLog.show(this, SoftwareVersion.getVersion());	
	}	

	public void onChangelogAgreedTo() {
		// Posting rather than starting directly keeps the splash visible for the set delay, and
		// onDestroy cancels this post if the activity goes away first.
		mHandlerAR.postDelayed(runAR, SPLASH_DURATION_INTERVAL_MILLIS);
	}
	
}
