/*
 * Adds the shared screen plumbing to the Facebook library's activity. On every resume it creates a
 * handler and registers with HandleMessageActivities, so integer codes sent through PostMessage
 * arrive as MessageReceived on the latest resumed screen. Before the superclass onCreate it builds
 * a LayoutUtils from the device's natural orientation. It also shows a one-button alert whose
 * button is routed to DialogPressedButtonOk by dialog code, runs a progress dialog that keeps the
 * screen on, and turns the Back key into the BackButtonPressed hook.
 */
package eu.fenrelix.vialattea.ar.baseclasses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.utils.HandleMessageActivities;
import eu.fenrelix.vialattea.ar.utils.LayoutUtils;
import eu.fenrelix.vialattea.ar.utils.MyLog;

import it.obvaria.gpslib.interfaces.HandleMessageInterface;

/**
 * Base of the Facebook screens: the Facebook session of FacebookActivity plus the CustomActivity
 * helpers they use (views, dialogs, progress dialog, messages, Back key).
 */
public class CustomFacebookActivity extends FacebookActivity {

	private static final String DIALOG_TITLE = "Vialattea AR";
	
	/**
	 * Read when the button is pressed, not when the dialog is built, so it holds the code of the
	 * latest ShowOneButtonDialog.
	 */
	public int m_currentDialogcode;
	AlertDialog.Builder m_builder;
	AlertDialog m_alert_1button;
	/**
	 * Created in onResume; null before the first resume.
	 */
	private Handler mHandler;
	/**
	 * Built in onCreate from the device's natural orientation.
	 */
	public LayoutUtils m_lu;
	
	/**
	 * Null while no progress dialog is open; CloseSimpleProgressDialog resets it.
	 */
	public ProgressDialog m_ProgressDialog=null;
	public Window m_window=null;

/**
 * Static nested class, so the handler holds no reference to the enclosing activity. It only
 * forwards to HandleMessageActivities.
 */
private static final class HandlerExtension extends Handler {
    @Override
    public void handleMessage(Message msg) {
        HandleMessageActivities.PostMessage(msg);
    }
}

/**
 * Runs on every onResume, so the shared interface always points at the most recently resumed
 * activity, and only that one gets MessageReceived.
 */
private void SetMessagingSystem() {
    // Create a Handler
	mHandler = new HandlerExtension();
    // Forward received messages to MessageReceived()
    HandleMessageActivities.setHandleMessageInterface(
	    new HandleMessageInterface(){
		public void gotMessage(final Message msg){
		    // Only the code is passed on; the Message's other fields are dropped.
		    MessageReceived(msg.what);
		}
	    });
}

/**
 * Override to handle messages posted through PostMessage. The default only logs the code.
 */
protected void MessageReceived(final int messageCode) {
	MyLog.d("Message Received! code " + messageCode);
}

/**
 * mHandler is created only in onResume, so this must not be called before the first onResume.
 */
public void PostMessage(int _messageCode) {
    // Message.obtain takes a message from the platform's recycled pool instead of allocating.
    Message msg = Message.obtain();
    msg.what = _messageCode;
    // Delivery is asynchronous: the no-argument Handler constructor bound mHandler to the thread
    // that ran onResume, the UI thread, and the message waits in its queue.
    mHandler.sendMessage(msg);
}

/**
 * Centres the dialog's message and title text. Either view may be absent depending on the dialog's
 * content, so each is checked. It is called after show, when the views exist.
 */
private void CentraTesto(Dialog _dialog) {
	
	TextView messageView = (TextView)_dialog.findViewById(android.R.id.message);

	if (messageView!=null) {
	   messageView.setGravity(Gravity.CENTER);
	}

	messageView = (TextView)_dialog.findViewById(android.R.id.title);

	if (messageView!=null) {
       messageView.setGravity(Gravity.CENTER);
	}
	
}

@Override
public void onResume() {
	super.onResume();
	// Registering again on each resume makes this screen the message target whenever it comes to
	// the front.
	SetMessagingSystem();
}

/**
 * Finds the device's natural orientation: rotation 0 or 180 with a landscape configuration, or 90
 * or 270 with portrait, means natural landscape. Example: rotation 90 while in portrait gives
 * landscape.
 */
private int getDeviceDefaultOrientation() {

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

	// Runs before super.onCreate, so m_lu already exists while the superclass creates the screen.
	m_lu = new LayoutUtils(getDeviceDefaultOrientation());

	super.onCreate(savedInstanceState);
	
}	

public void ShowSimpleProgressDialog() {
	try {
	// Keeps the screen on while the dialog is visible. CloseSimpleProgressDialog clears the flag,
	// and m_window must be set for either step to apply.
	if (m_window!=null) {
		m_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	// Creates and shows an indeterminate dialog with an empty title. Like all dialogs it must be
	// shown from the UI thread, unlike the close method.
	m_ProgressDialog=ProgressDialog.show(this, "", getString(R.string.dialog_attendere_prego),true);
	m_ProgressDialog.show();
}

public void CloseSimpleProgressDialog() {

	// Posted to the UI thread, so worker threads can call this. The field is nulled in finally, so
	// repeated calls are harmless.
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
				m_ProgressDialog=null;
			}

		}
	});

	
}

/**
 * Short form of findViewById.
 */
public View fV(int _id) {
	return findViewById(_id);
}

/**
 * Empty hook. Subclasses override it to react to the dialog button by dialog code.
 */
public void DialogPressedButtonOk(int _dialogCode) {
}

public void ShowOneButtonDialog(String _dialogMessage,String _btnText,int _dialogCode) {

	try {
	   // Stored before building, so the button listener can read it when pressed.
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

		          // Reads the field at press time, so it reports the code of the most recent
		          // ShowOneButtonDialog.
		          DialogPressedButtonOk(m_currentDialogcode);

	           }
	        });
	  
	   m_alert_1button = m_builder.create();
	   m_alert_1button.show();
	   CentraTesto(m_alert_1button);

	} catch (Exception ex) {
       // A failure while building or showing is only printed; no dialog appears and the caller is
       // not told.
       ex.printStackTrace();
    }

}

@Override
public boolean onKeyDown(int keycode, KeyEvent e) {
    // super runs first for every key. For BACK the hook's answer is returned: false keeps the
    // platform from closing the screen, true lets Back close it as usual. Other keys return super's
    // result, so the system still handles keys such as volume.
    boolean ret = super.onKeyDown(keycode, e);
    switch(keycode) {
	    case KeyEvent.KEYCODE_BACK:
            return BackButtonPressed();
    }

    return ret;
}

/**
 * Called from the Back key. Returns true to let Back close the screen as usual, false when the
 * subclass has handled it. The default does nothing and keeps the screen open, as in CustomActivity.
 */
public boolean BackButtonPressed() {
	return false;
}

}
