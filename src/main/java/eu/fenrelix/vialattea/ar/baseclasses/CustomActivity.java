/*
 * Gives the activities that extend it shared startup, dialogs, messaging and small helpers.
 * onCreate builds the database helper, layout utilities, global screen sizes and math utilities
 * before calling super, and onResume re-registers the handler so codes sent with PostMessage come
 * back through the overridable MessageReceived. The alert dialog methods store a dialog code in
 * one shared field and report clicks to empty hooks (DialogPressedButtonOk, Neutral and Cancel)
 * that subclasses override, and key presses and generic button clicks reach BackButtonPressed and
 * MenuButtonPressed the same way. The SOS flow fills a dialog from a database table, then opens an
 * SMS composer with the position and chosen reason, addressed to a number read from the
 * configuration table.
 */
package eu.fenrelix.vialattea.ar.baseclasses;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.utils.MathUtils;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.SchedaCredits;
import eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion;
import eu.fenrelix.vialattea.ar.beans.EmailAttachmentBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.HandleMessageActivities;
import eu.fenrelix.vialattea.ar.utils.LayoutUtils;
import eu.fenrelix.vialattea.ar.utils.MyLog;

import it.obvaria.gpslib.constants.LibConstants;
import it.obvaria.gpslib.interfaces.HandleMessageInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class CustomActivity extends Activity {

	/**
	 * Dialog code passed to the hooks when the two-argument ShowOneButtonDialog is used, so a
	 * subclass can tell that dialog apart from coded ones.
	 */
	public static final int DIALOG_ONE_BUTTON=1111111;

	public static final int DIALOG_RESULT_CONFIRM=1000;
	public static final int DIALOG_RESULT_CONFIRM1=99995;
	public static final int DIALOG_RESULT_CONFIRM2=99999;
	
	public static final int ORIENTATION_PORTRAIT_BUTTONS_DOWN = 0;		// schermo verticale, bottoni sotto
	public static final int ORIENTATION_LANDSCAPE_BUTTONS_DX = 1;		// schermo orizzontale, bottoni dx
	public static final int ORIENTATION_PORTRAIT_BUTTONS_UP = 2;		// schermo verticale bottoni sopra
	public static final int ORIENTATION_LANDSCAPE_BUTTONS_SX = 3; 		// schermo orizzontale bottoni sx

	public static final String DIALOG_TITLE = "Vialattea AR";
	
	/**
	 * Prefix that WriteLog puts before every log line; it stays empty until TitoloApp stores a
	 * name.
	 */
	public String m_CurrentActivity="";
	public String m_ApplicationTitle;
	public DisplayInfosBean m_display;
	public Bundle m_parametriPassati;
	public DBClass m_db;
	/**
	 * Rows read by getFirstValue, getValue and getNumericFirstValue; this class never assigns it,
	 * so it must be filled before those helpers are called.
	 */
	public ArrayList<Hashtable<String, String>> m_arrDati;
	/**
	 * Code of the most recently shown alert dialog. Button callbacks read it at click time, so
	 * when a second dialog is shown before the first is answered, clicks on either report the
	 * newer code.
	 */
	public int m_currentDialogcode;
	int m_currentDialogcode2;
	AlertDialog.Builder m_builder;
	public AlertDialog m_alert_2buttons;
	AlertDialog m_alert_1button;
	AlertDialog m_alert_3buttons;
	public Dialog m_dial,m_dial2;
	/**
	 * Both flags are read in onCreate before super.onCreate runs, so a subclass must set them
	 * before that point for the theme and the title feature to take effect.
	 */
	public boolean m_isDialog=false;
	public boolean m_hideTitle=false;
	/**
	 * True when the build product name matches one of the two emulator names checked in onCreate.
	 */
	public boolean m_onEmulator=false;
	private Handler mHandler;
	private EditText et;
	public LayoutUtils m_lu;
	public final int m_customButtonColor = Color.GREEN;
	

	/**
	 * Set by ShowSimpleProgressDialog and cleared to null by CloseSimpleProgressDialog even when
	 * dismissing fails.
	 */
	public ProgressDialog m_ProgressDialog=null;
	/**
	 * Never assigned in this class; the keep-screen-on flag in the progress dialog methods is
	 * applied only once a subclass sets it.
	 */
	public Window m_window=null;
    /**
     * Static, so one progress dialog reference is shared by every instance; each static show
     * replaces it and the static close dismisses only the latest.
     */
    private static ProgressDialog m_StaticProgressDialog=null;

    public MathUtils m_mathUtils;
    /**
     * Stays -1 until onCreate computes the device's natural orientation and hands it to
     * LayoutUtils.
     */
    public int m_defaultDisplayOrientation=-1;
    
    /**
     * Non-null exactly while an SOS dialog is open or being built; ShowSOSDialog checks it to
     * refuse a second dialog.
     */
    Dialog sosDialog = null;
    Location currentSOSLocation = null;
	String currentSOSCode = "";
	String currentSOSDesc = "";
    ArrayList<Hashtable<String, String>> arrSos = null;

	
/**
 * Shows the soft keyboard for the given field after a short delay, without blocking the UI thread
 * during the wait.
 */
public void ShowSoftKeyboard(EditText _et) {
		
	// The target goes into a field rather than a captured local, so two quick calls both end up
	// showing the keyboard for the later field.
	et = _et;
	
	Thread backgroundThread = new Thread(new Runnable() {
		@Override
		public void run() {
		      try {
		         // Waits 150 ms on the background thread; an interrupt only cuts the wait short
		         // and the keyboard is still requested.
		         Thread.sleep(150);
		      } catch (InterruptedException e) {
		         e.printStackTrace();
		      }

			// The input method call must run on the UI thread, so the work is posted back with
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (et != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							// SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for
							// example through HideSoftKeyboard.
							imm.showSoftInput(et,InputMethodManager.SHOW_FORCED);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}						
				}
			});

		}    	
	});

	backgroundThread.start();
	
}

/**
 * Hides the keyboard using the field's window token; a null field does nothing and failures are
 * only printed.
 */
public void HideSoftKeyboard(EditText _et) {
	if (_et != null) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_et.getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

/**
 * Reports user activity to the power manager with the current uptime, which resets the idle timer
 * and can turn the screen back on.
 */
public void WakeMeUp() {
	try {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
        	powerManager.userActivity(SystemClock.uptimeMillis(), false);
        }			
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

public void ShowSOSDialog(Location loc) {

	// Only one SOS dialog at a time. The field is cleared by the two buttons below, by the Back key
	// and when the dialog cannot be built, and until then further calls do nothing.
	if (sosDialog == null) {

		try {

			// Kept in a field because the Send button reads it later, when the dialog is
			// confirmed.
			currentSOSLocation = loc;
			
			sosDialog = new Dialog(this);
			sosDialog.setCanceledOnTouchOutside(false);
			sosDialog.setContentView(R.layout.dialog_richiestasos);
			sosDialog.setCancelable(true);
			// Cancelling by the Back key goes through here, so the next ShowSOSDialog call can
			// open a new dialog.
			sosDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					sosDialog = null;
				}
			});

		    // Rows must carry desc_richiesta for the spinner labels and cod_richiesta for the code
		    // sent, in the table's ordinamento order.
		    arrSos = m_db.FastExecuteQuery("select * from RichiesteSoccorso order by ordinamento");

			m_lu.Spinner_Carica(arrSos, "desc_richiesta", this.getApplicationContext(), sosDialog.findViewById(R.id.SpinnerElencoReason), false);

			Spinner spin = (Spinner) sosDialog.findViewById(R.id.SpinnerElencoReason);
			
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
				@Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Both values are read from the same selected row, so the code and description
					// sent always match each other.
					currentSOSCode = m_lu.Spinner_GetValue(sosDialog.findViewById(R.id.SpinnerElencoReason), arrSos, "cod_richiesta");
					currentSOSDesc = m_lu.Spinner_GetValue(sosDialog.findViewById(R.id.SpinnerElencoReason), arrSos, "desc_richiesta");
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// non fare nulla!
				}
				
			});

			// Seeds the code from the first row so sending works even if no selection event fires.
			// An empty table throws here and the catch clears the unshown dialog.
			currentSOSCode = arrSos.get(0).get("cod_richiesta");

			Button btnSalva = (Button) sosDialog.findViewById(R.id.btnContinua);
			btnSalva.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) { 
				      if (sosDialog != null) {
				    	  try {
				    		  sosDialog.dismiss();
				    	  } catch(Exception ex) {
				    		  ex.printStackTrace();
				    	  }
				    	  sosDialog = null;
				    	  // The field is cleared before sending, so a new SOS dialog can open
				    	  // while or after the SMS composer is shown.
				    	  SendMyPositionSms(currentSOSLocation, currentSOSCode, currentSOSDesc);
				      }
				  }
			});

			Button btnChiudi = (Button) sosDialog.findViewById(R.id.btnCancel);
			btnChiudi.setOnClickListener(new View.OnClickListener() {
				  public void onClick(View v) { 
				      if (sosDialog != null) {
				    	  try {
				    		  sosDialog.dismiss();
				    	  } catch(Exception ex) {
				    		  ex.printStackTrace();
				    	  }
				    	  sosDialog = null;
				      }
				  }
			});

			sosDialog.show();
			
			// The window title view exists only after show, so it is hidden here rather than
			// before the dialog is displayed.
			if (sosDialog.findViewById(android.R.id.title) != null) {
				sosDialog.findViewById(android.R.id.title).setVisibility(View.GONE);
			}

		} catch(Exception ex) {
			sosDialog = null;
			ex.printStackTrace();
		}

	}
}

/**
 * Opens the SMS composer prefilled with the SOS number and the position message; the user still
 * sends it. Any failure, including an empty configuration table, is printed and nothing opens.
 */
public void SendMyPositionSms(Location loc, String code, String desc) {
	try {
		Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);  
	    smsIntent.setType("vnd.android-dir/mms-sms");  
	    
	    ArrayList<Hashtable<String, String>> conf = m_db.FastExecuteQuery("select numbersos from configuration");
	    // Only the first configuration row is used.
	    String numbersos = conf.get(0).get("numbersos");
	    
	    smsIntent.putExtra( "address", numbersos);
	    smsIntent.putExtra("sms_body", getMyLocationMessage(loc, code, desc));  
	    startActivity(smsIntent);  
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

/**
 * Fills the label_my_position template by replacing each placeholder with the location's latitude,
 * longitude and the code and description; loc must not be null.
 */
public String getMyLocationMessage(Location loc, String code, String desc) {
	String messageBody = getString(R.string.label_my_position);
	messageBody = messageBody.replace("|LAT|", loc.getLatitude() + "");
	messageBody = messageBody.replace("|LON|", loc.getLongitude() + "");
	messageBody = messageBody.replace("|CODE|", code);
	messageBody = messageBody.replace("|DESCRIPTION|", desc);
	return messageBody;
}

/**
 * Enables the view only while the current time lies between the start and end dates; a missing
 * view skips the enable step, but the dates are still parsed and malformed text throws.
 */
public void ChangeSOSVisibility(int btnId, String dtIni, String dtFin) {

	View v = this.fV(btnId);

	Calendar cal = Calendar.getInstance(Locale.getDefault());
	// Dates are day-month-year separated by dashes. Field 1 is the 1-based month, hence the -1 for
	// Calendar. The start keeps the clock time of this call, and the end is the last instant of its
	// day, so the end day counts in full.
	String[] dt = dtIni.split("\\-");
	cal.set(Integer.valueOf(dt[2]), Integer.valueOf(dt[1])-1, Integer.valueOf(dt[0]));
	long tsStart = cal.getTimeInMillis();
	
	dt = dtFin.split("\\-");
	cal.set(Integer.valueOf(dt[2]), Integer.valueOf(dt[1])-1, Integer.valueOf(dt[0]), 23, 59, 59);
	cal.set(Calendar.MILLISECOND, 999);
	long tsEnd = cal.getTimeInMillis();

	long tsNow = System.currentTimeMillis();

	// Both bounds are inclusive, so the view is enabled from the start timestamp through the last
	// millisecond of the end day.
	if (v != null) {
		v.setEnabled(tsNow >= tsStart && tsNow <= tsEnd);
	}

}
// =================================================================================================
// Invio mail con allegato
// =================================================================================================

public void SendEmail(String subject, String message, EmailAttachmentBean attachmentBean) {
	
	
	SendEmail("", subject, message, attachmentBean);
	
	
}

/**
 * Opens a chooser for an email intent with optional attachment and records a Flurry event first,
 * so the event is logged even if the user cancels the chooser.
 */
public void SendEmail(String recipient, String subject, String message, EmailAttachmentBean attachmentBean) {

	// The footer is appended only when no recipient is given; a null recipient throws here,
	// outside the try block.
	if (recipient.equals("")) {
		message += "\n\n\npowered by Vialattea AR";
	}

    try {

    	Map<String, String> flurryKeys = new HashMap<String, String>();
		flurryKeys.put("timestamp",DBUtils.getDateForDb());
		flurryKeys.put("subject", subject);

        // create the Intent
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

        // A single recipient entry is always passed, even when it is the empty string.
        intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { recipient });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
   
     	// Overriding the content type if necessary
        if (attachmentBean != null) {

            intent.setType(attachmentBean.getContentType());
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+ attachmentBean.getFilePath() +"/"+attachmentBean.getFileName()));
            
            flurryKeys.put("content_type", attachmentBean.getContentType());

            
        } else {
            intent.setType("text/html");

            flurryKeys.put("content_type", "text/html");
        	
        }
        
        // Send event to Flurry
        FlurryUtils.flurryOnEvent(Events.SEND_EMAIL, flurryKeys);
        
        // start the Intent
        startActivity(Intent.createChooser(intent, "Send Email"));

    } catch (Exception ex) {
        // Any failure is both logged and toasted with the exception message.
        MessageToast(ex.getMessage());
    }

}

// =================================================================================================
	
/**
 * @return true if sensors are on and the display can be rotated
 */
public boolean isDisplayRotationAllowed() {
	// Reads the system auto-rotate setting, treating a missing value as 0 (rotation off).
	return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
}

public String getLabelKmMilesPerHour() {
	String ret="";
	// Any unit system other than metric gets the miles label; the two methods below choose between
	// km and miles, and between metres and feet, the same way.
	if (ProjectConstants.getUnitSystem() == LibConstants.SISTEMA_METRICO_DECIMALE) {
		// Km/ora
		ret=getString(R.string.label_kmH);
	} else {
		// Miglia/ora
		ret=getString(R.string.label_miH);
	}
	return ret;
}

public String getLabelKmMiles() {
	String ret="";
	if (ProjectConstants.getUnitSystem() == LibConstants.SISTEMA_METRICO_DECIMALE) {
		// Km
		ret=getString(R.string.label_km);
	} else {
		// Miglia
		ret=getString(R.string.label_miglia);
	}
	return ret;
}

public String getLabelMtFeet() {
	String ret="";
	if (ProjectConstants.getUnitSystem() == LibConstants.SISTEMA_METRICO_DECIMALE) {
		ret=getString(R.string.label_metri);
	} else {
		ret=getString(R.string.label_piedi);
	}
	return ret;
}

/**
 * Static nested handler, so it holds no reference to the activity; each message is passed to
 * HandleMessageActivities.
 */
private static final class HandlerExtension extends Handler {
    @Override
    public void handleMessage(Message msg) {
        HandleMessageActivities.PostMessage(msg);
    }
}

/**
 * Runs on every onResume, so the registration is renewed whenever the activity returns to the
 * foreground.
 */
private void SetMessagingSystem() {
    // Create a Handler
	mHandler = new HandlerExtension();
    // Forward received messages to MessageReceived()
    HandleMessageActivities.setHandleMessageInterface(
	    new HandleMessageInterface(){
		public void gotMessage(final Message msg){
		    // Only the message's what code reaches the hook; arguments and objects in the message
		    // are dropped.
		    MessageReceived(msg.what);
		}
	    });
}

/**
 * Empty hook apart from logging; subclasses override it to react to codes sent with PostMessage.
 */
protected void MessageReceived(final int messageCode) {
	// usare l'opportunità o meno di fare l'override di questo metodo
	
	MyLog.d("Message Received! code " + messageCode);

}

/**
 * mHandler is created in onResume, so this must not be called before the first resume.
 */
public void PostMessage(int _messageCode) {
    Message msg = Message.obtain();
    msg.what = _messageCode;
    mHandler.sendMessage(msg);
}

/**
 * Centers the message and title text of an already shown dialog; either view may be absent and is
 * then skipped.
 */
public void CentraTesto(Dialog _dialog) {
	
	TextView messageView = (TextView)_dialog.findViewById(android.R.id.message);

	if (messageView!=null) {
	   messageView.setGravity(Gravity.CENTER);
	}

	messageView = (TextView)_dialog.findViewById(android.R.id.title);

	if (messageView!=null) {
       messageView.setGravity(Gravity.CENTER);
	}
	
}

/**
 * Sends a Flurry event named after the activity with the current database-format timestamp.
 */
public void flurryInsertActivity(String _activityName) {

	Map<String, String> flurryKeys = new HashMap<String, String>();
	flurryKeys.put("timestamp", DBUtils.getDateForDb());
	FlurryAgent.onEvent(_activityName, flurryKeys);

}

/**
 * Opens the URL with whatever app handles ACTION_VIEW; if none exists startActivity throws to the
 * caller.
 */
public void openUrl(String _url) {
	Intent i = new Intent(Intent.ACTION_VIEW);
	i.setData(Uri.parse(_url));
	startActivity(i);
}

/**
 * Returns null when the asset cannot be opened; on success the caller owns the stream and must
 * close it.
 */
public static InputStream getInputStreamAssetsPOIs(Context _context) {
	InputStream is = null;
	
	try {
		
		is = _context.getAssets().open("all_pois.xml");
		
	} catch (IOException e) {
		e.printStackTrace();
	}
		
	return is;
}

@Override
public void onResume() {
	super.onResume();
	// Runs after super.onResume so the message handler is set up on every return to the
	// foreground.
	SetMessagingSystem();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
}

/**
 * Finds the device's natural orientation by comparing the current rotation with the current
 * configuration. For example, rotation 90 with a portrait configuration means the unrotated device
 * is landscape, while rotation 0 with portrait gives portrait.
 */
public int getDeviceDefaultOrientation() {

    WindowManager lWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Configuration cfg = getResources().getConfiguration();
    int lRotation = lWindowManager.getDefaultDisplay().getRotation();

    if( ( (lRotation == Surface.ROTATION_0 || lRotation == Surface.ROTATION_180) &&
          cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
         ||
       ( (lRotation == Surface.ROTATION_90 || lRotation == Surface.ROTATION_270) &&
          cfg.orientation == Configuration.ORIENTATION_PORTRAIT))
    {
        return Configuration.ORIENTATION_LANDSCAPE;
    }
    else
    {
        return Configuration.ORIENTATION_PORTRAIT;
    }

}

@Override
public void onCreate(Bundle savedInstanceState) {

	// Theme and window features must be set before super.onCreate and before any content view,
	// which is why this setup precedes the super call.
	if (!m_isDialog) {
		setTheme(android.R.style.Theme_Light);
	}
	
	if (m_hideTitle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	m_ApplicationTitle=getResources().getString(R.string.MAIN_TITLE);
	
	m_parametriPassati=getIntent().getExtras();

	m_db=new DBClass(getApplicationContext());
	
	// Compares the build product name against two fixed emulator product names.
	m_onEmulator=Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk");
	
	// Must be computed before LayoutUtils is created, since the constructor receives it.
	m_defaultDisplayOrientation = getDeviceDefaultOrientation();
	m_lu = new LayoutUtils(m_defaultDisplayOrientation);
	
	// Determinazioni sugli aspetti della superficie di visualizzazione

    DisplayInfosBean displayInfo=new DisplayInfosBean();
    displayInfo.setCurrentOrientation(Configuration.ORIENTATION_PORTRAIT);
    // The screen size goes into Globals, where other code reads it; the orientation is recorded as
    // portrait whatever the real one is.
    Globals.setScreenWidth(((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth());
    Globals.setScreenHeight(((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight());
    displayInfo.setCurrentWidth(Globals.getScreenWidth());
    displayInfo.setCurrentHeight(Globals.getScreenHeight());

    // Determino la dimensione dei font delle etichette POI sullo schermo
    if (displayInfo.getCurrentWidth()<=1024) {
        // The split is at 1024 pixels of width: a 720-pixel-wide screen gets size 15 and the
        // normal background, while 1440 pixels gets size 20 and the 2x background.
        Globals.setPOILabelFontSize(15);
        Globals.setPOILabelBackgroundImageId(R.drawable.poi_overlay_bg);
    } else {
    	Globals.setPOILabelFontSize(20);
        Globals.setPOILabelBackgroundImageId(R.drawable.poi_overlay_bg_2x);
    }

    // Built last so it receives the fully filled display info.
    m_mathUtils = new MathUtils(displayInfo);

	super.onCreate(savedInstanceState);
	
}	


public void ShowSimpleProgressDialog() {
	ShowSimpleProgressDialog(getString(R.string.dialog_attendere_prego));
}

/**
 * Shows a non-cancelable indeterminate progress dialog and keeps the screen on while m_window is
 * set; it touches views directly, so it must be called on the UI thread.
 */
public void ShowSimpleProgressDialog(String _title) {
	try {
	if (m_window!=null) {
		m_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	// ProgressDialog.show already displays the dialog, so the following show call finds it
	// visible.
	m_ProgressDialog=ProgressDialog.show(this, "", _title,true);
	m_ProgressDialog.show();
}

public void CloseSimpleProgressDialog() {

	// Posted to the UI thread so background work can call this when it finishes.
	runOnUiThread(new Runnable() {
		@Override
		public void run() {

			try {
				if (m_window!=null) {
					m_window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			
			try {
				if (m_ProgressDialog!=null) {
					m_ProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Cleared in finally, so a failed dismiss still leaves no stale reference and a
				// repeated close does nothing.
				m_ProgressDialog=null;
			}

		}
	});

	
}

/**
 * Shows a progress dialog from any context without needing an activity instance; a failure leaves
 * the shared field null.
 */
public static void StaticShowSimpleProgressDialog(Context _ctx, String _msg) {
	try {
		m_StaticProgressDialog = ProgressDialog.show(_ctx, "", _msg, true);
	} catch (Exception ex) {
		m_StaticProgressDialog=null;
		ex.printStackTrace();
	}
}

public static void StaticCloseSimpleProgressDialog(Context _ctx) {
	try {
		if (m_StaticProgressDialog!=null) {
			m_StaticProgressDialog.dismiss();
			// After dismissing, the screen is also woken, as WakeMeUp does.
			PowerManager powerManager = (PowerManager) _ctx.getSystemService(Context.POWER_SERVICE);
			// riaccende lo schermo se spento
	        powerManager.userActivity(SystemClock.uptimeMillis(), false);
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	// Reset even when dismissing throws, so a second close does nothing.
	m_StaticProgressDialog=null;
}

/**
 * Stores the name as the log prefix; the window title is built from the application title and the
 * software version, not from the argument.
 */
public void TitoloApp(String _titolo) 
{
	m_CurrentActivity=_titolo;
	String titolo=m_ApplicationTitle + " v" + SoftwareVersion.getVersion();
	setTitle(titolo);
}

public void HighLight(Button _btn,boolean _highlight,int _color) {
	Drawable d=_btn.getBackground();
	if (_highlight) {
		// MULTIPLY tints the existing background by the color, keeping its shape and shading.
		PorterDuffColorFilter filter=new PorterDuffColorFilter(_color,PorterDuff.Mode.MULTIPLY);
		d.setColorFilter(filter);
	} else {
        // Clearing the filter restores the background's original colors.
        _btn.invalidateDrawable(d);
        d.clearColorFilter();
	}
}

/**
 * Logs the text with the activity prefix, then shows a short toast through the application
 * context.
 */
public void MessageToast(String _text) {
	WriteLog(_text);
	Toast.makeText(getApplicationContext(), _text,Toast.LENGTH_SHORT).show(); 
}

public void MessageToastLong(String _text) {
	WriteLog(_text);
	Toast.makeText(getApplicationContext(), _text,Toast.LENGTH_LONG).show(); 
}

public View fV(int _id) {
	return findViewById(_id);
}

public void WriteDebugLog(String _text) 
{
}

public void WriteLog(String _text) 
{
	Log.i(ProjectConstants.TAG, m_CurrentActivity + " - " + _text);
}

/**
 * Counts a network that is still connecting as online; with no active network it returns false.
 */
public boolean isOnline() {
	boolean ret=false;
	ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	if (cm.getActiveNetworkInfo()!=null) {
		ret = cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	return ret;
}

/**
 * Scans every running service, with no limit on the count, and compares full class names exactly.
 */
public boolean isServiceRunning(String _serviceCompleteName) {
	
	boolean ret=false;
	
	ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    if (_serviceCompleteName.equals(service.service.getClassName())) {
	    	ret=true;
	    	break;
	    }
	}

    return ret;
	
}

/**
 * Empty hooks that subclasses override; each receives the code stored by the dialog method that
 * opened the dialog.
 */
public void DialogPressedButtonOk(int _dialogCode) {
}

public void DialogPressedButtonNeutral(int _dialogCode) {
	
}

public void DialogPressedButtonCancel(int _dialogCode) {
	
}

// When true, the positive and negative buttons of the dialogs are swapped
private boolean ICSButtons() {
	
		try {
			int sdk = Build.VERSION.SDK_INT;
		}  catch(Exception ex) {
			ex.printStackTrace();
		}

		return false;
}
       
/**
 * In the two-button dialog below, each button's label and callback come from the same ICSButtons
 * result, so the hook called always matches the text shown on the clicked button.
 */
public void ShowTwoButtonsDialog(String _dialogMessage,String _textOk,String _textCancel,int _dialogCode) {
    try {
	   m_currentDialogcode=_dialogCode;
	   m_builder = new AlertDialog.Builder(this);
	   
	   	m_builder.setTitle(DIALOG_TITLE);
		m_builder.setIcon(R.drawable.dialog_icon);

	    m_builder
	        .setMessage(_dialogMessage)
	        .setCancelable(false)
	        .setPositiveButton(ICSButtons() ? _textCancel : _textOk, new DialogInterface.OnClickListener() {
	           // Each callback dismisses first and only then calls the hook, so a hook may open
	           // another dialog.
	           public void onClick(DialogInterface dialog, int id) {
		    	  
		          try {
		              dialog.dismiss();
		          } catch (Exception ex) {
		              ex.printStackTrace();
		          }
		          if (ICSButtons()) {
		        	  DialogPressedButtonCancel(m_currentDialogcode);
		          } else {
			    	  DialogPressedButtonOk(m_currentDialogcode);
		          }
 
	           }
	        })
	        .setNegativeButton(!ICSButtons() ? _textCancel : _textOk, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

		          try {
		              dialog.dismiss();
		          } catch (Exception ex) {
		              ex.printStackTrace();
		          }

		          if (ICSButtons()) {
			    	  DialogPressedButtonOk(m_currentDialogcode);
		          } else {
		        	  DialogPressedButtonCancel(m_currentDialogcode);
		          }

	           }
	        });
	  
	   m_alert_2buttons = m_builder.create();
	   m_alert_2buttons.show();
	   CentraTesto(m_alert_2buttons);

    } catch(Exception ex) {
    	ex.printStackTrace();
    }

}

/**
 * Uses DIALOG_ONE_BUTTON as the code reported to DialogPressedButtonOk.
 */
public void ShowOneButtonDialog(String _dialogMessage,String _btnText) {
	ShowOneButtonDialog(_dialogMessage,_btnText,DIALOG_ONE_BUTTON);
}
	   
/**
 * Not cancelable, so the only way to close it is the button, which always reports through
 * DialogPressedButtonOk.
 */
public void ShowOneButtonDialog(String _dialogMessage,String _btnText,int _dialogCode) {

	try {
	   m_currentDialogcode=_dialogCode;
	   m_builder = new AlertDialog.Builder(this);
	   m_builder.setTitle(DIALOG_TITLE);
	   m_builder.setIcon(R.drawable.dialog_icon);
	   
	    m_builder
	        .setMessage(_dialogMessage)
	        .setCancelable(false)
	        .setPositiveButton(_btnText, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

		          try {
		              dialog.dismiss();
		          } catch (Exception ex) {
		              ex.printStackTrace();
		          }

		          DialogPressedButtonOk(m_currentDialogcode);

	           }
	        });
	  
	   m_alert_1button = m_builder.create();
	   m_alert_1button.show();
	   CentraTesto(m_alert_1button);

	} catch (Exception ex) {
       ex.printStackTrace();
    }

}

/**
 * Same pattern as the two-button dialog, with a neutral button added that always reports through
 * DialogPressedButtonNeutral.
 */
public void ShowThreeButtonsDialog(String _dialogMessage,String _textOk,String _textNeutral,String _textCancel,int _dialogCode) {
	try {
	   m_currentDialogcode=_dialogCode;
	   m_builder = new AlertDialog.Builder(this);
	   m_builder.setTitle(DIALOG_TITLE);
	   m_builder.setIcon(R.drawable.dialog_icon);

	    m_builder
	        .setMessage(_dialogMessage)
	        .setCancelable(false)
	        .setPositiveButton(ICSButtons() ? _textCancel : _textOk, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

		          try {
		              dialog.dismiss();
		          } catch (Exception ex) {
		              ex.printStackTrace();
		          }

		          if (ICSButtons()) {
		        	  DialogPressedButtonCancel(m_currentDialogcode);
		          } else {
			    	  DialogPressedButtonOk(m_currentDialogcode);
		          }
				   
	           }
	        })
	        
	         .setNeutralButton(_textNeutral, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {

	               DialogPressedButtonNeutral(m_currentDialogcode);

	            }
	         })
	        
	        .setNegativeButton(!ICSButtons() ? _textCancel : _textOk, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

		          try {
		              dialog.dismiss();
		          } catch (Exception ex) {
		              ex.printStackTrace();
		          }

		          if (ICSButtons()) {
			    	  DialogPressedButtonOk(m_currentDialogcode);
		          } else {
			    	  DialogPressedButtonCancel(m_currentDialogcode);
		          }
				  
	           }
	        });
	  
	   m_alert_3buttons = m_builder.create();
	   m_alert_3buttons.show();
	   CentraTesto(m_alert_3buttons);

	} catch (Exception ex) {
       ex.printStackTrace();
    }

}

/**
 * Vibrates for 80 ms.
 */
public void VibrazioneBreve() {
    Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    v.vibrate(80);
}

/**
 * These three read from m_arrDati through DBUtils, so they depend on that list being filled first.
 */
public String getFirstValue(String _column) {
	return DBUtils.getFirstValue(m_arrDati,_column); 
}

public String getValue(int _idx,String _column) {
	return DBUtils.getValue(m_arrDati,_idx,_column);
}

public String getNumericFirstValue(String _column,boolean _wantZero) {
	return DBUtils.getNumericFirstValue(m_arrDati, _column, _wantZero);
}

/**
 * Returns the application context, not the activity itself, so it cannot be used where an activity
 * context is required.
 */
public Context getActivityContext() {
	return this.getApplicationContext();
}

/**
 * Maps a pixel size to a class: below 800 gives 0, exactly 800 gives 1, exactly 1024 gives 2, and
 * anything else gives 3, so 900 and 1280 both give 3.
 */
public int getDisplaySize(int _value) {
	int ret=0;
	if (_value<800) {
		ret=0;
	} else if (_value==800) 
	{
		ret=1;
	} else if (_value==1024) {
		ret=2;
	} else {
		ret=3;
	}
	return ret;
}

@Override
public boolean onKeyDown(int keycode, KeyEvent e) {
    // super runs first for every key. MENU and BACK then return false after their hooks, and every
    // other key returns super's result, so the system still handles keys such as volume.
    boolean ret = super.onKeyDown(keycode, e);
    switch(keycode) {
        case KeyEvent.KEYCODE_MENU:
            MenuButtonPressed(); // creare una funzione da richiamare quando si clicca il bottone menù
            return false;
	    case KeyEvent.KEYCODE_BACK:
	    	BackButtonPressed();
            return false;
    }

    return ret;
}

/**
 * Empty hooks that subclasses override; they are reached from onKeyDown and from
 * ButtonClickHandler.
 */
public void BackButtonPressed() {
}

public void MenuButtonPressed() {
}


/**
 * Dispatches by view id; ids other than the two handled here are ignored.
 */
public void ButtonClickHandler(View view) {
	
	// Gestore generico pulsanti
	
	switch(view.getId()) {
		case R.id.btnCredits:
			ShowCredits();
			break;
		case R.id.btnBack:
			BackButtonPressed();
			break;
	}
    
}


/**
 * Opens the credits screen as a new activity on top of the current one.
 */
private void ShowCredits() {
	Intent credits=new Intent(this,SchedaCredits.class);
	startActivity(credits);
}

/**
 * Inner class, so each holder also keeps a reference to the enclosing activity.
 */
public class ViewHolder {

	View view;
	
	public ViewHolder(View _v) {
		view=_v;
	}
	
	public View getView() {
		return view;
	}
	
}

private void ApriBrowser(String _url) {
	if (!isOnline()) {
		MessageToast("An internet connection is needed to proceed");
	} else {
		openUrl(_url);
	}
}


}
