/*
 * Base map screen that subclasses build on. onCreate installs a global crash handler, keeps the
 * launch extras, makes the window full screen with no title, and only then calls the map
 * superclass. It offers shared helpers: a spinning progress dialog, one-, two- and three-button
 * alert dialogs, an email chooser, a network check and distance or speed labels picked from the
 * project's unit system. Dialog button presses come back through the empty DialogPressedButton*
 * hooks with the code given at show time. The Back and Menu keys go to the empty BackButtonPressed
 * and MenuButtonPressed hooks, which subclasses override.
 */
package eu.fenrelix.vialattea.ar.baseclasses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.beans.EmailAttachmentBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.LayoutUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import java.util.HashMap;
import java.util.Map;
import it.obvaria.gpslib.constants.LibConstants;

/**
 * Classe base per i Maps, derivata da MapActivity
 *
 */
public class CustomTrackMapActivity extends MapActivity {

		
	// PUBLIC	
	public Dialog m_dial;
	/**
	 * Built in onCreate from the device's natural orientation, so it is null before onCreate runs.
	 */
	public LayoutUtils m_lu;
	/**
	 * Extras of the launching intent; null when the screen was started without extras.
	 */
	public Bundle m_parametriPassati;
	public String m_locale = "";
	public ProgressDialog m_ProgressDialog = null;
	/**
	 * Not assigned in this class, so the progress helpers only touch the screen-on flag once a
	 * subclass sets it.
	 */
	public Window m_window = null;
	
	// PACKAGE-PRIVATE	
	AlertDialog m_alert_1button;
	AlertDialog m_alert_2buttons;
	AlertDialog m_alert_3buttons;
	/**
	 * Code of the latest dialog shown. The button listeners read this field when clicked, so if a
	 * second dialog is shown before the first is answered, both report the second code.
	 */
	int m_currentDialogcode;
	AlertDialog.Builder m_builder;

	
	// Mostra il simple progress dialog (quello con la clessidra che gira)
	public void ShowSimpleProgressDialog() 
	{	
		ShowSimpleProgressDialog(getString(R.string.dialog_attendere_prego));	
	}

	// Mostra il simple progress dialog (quello con la clessidra che gira)
	public void ShowSimpleProgressDialog(String _title) 
	{	
		try
		{
			// Keeps the screen on while waiting; CloseSimpleProgressDialog clears the flag again.
			if (m_window != null)
			{
				m_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// The true argument makes the dialog indeterminate (a spinning wheel). The title is empty
		// and the text becomes the message. The reference is kept so the close method can dismiss
		// it.
		m_ProgressDialog = ProgressDialog.show(this, "", _title, true);
		m_ProgressDialog.show(); 
	}
	
	// Chiude il simple progress dialog (quello con la clessidra che gira)
	public void CloseSimpleProgressDialog() 
	{	
		// Runs on the UI thread so background work can call it when it finishes; runOnUiThread
		// runs the code at once if already on that thread.
		runOnUiThread(new Runnable() {
			public void run() {

				try
				{
					if (m_window != null)
					{
						m_window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				try
				{
					// The null check makes a repeated close, or a close with no dialog shown, do
					// nothing, and clearing the field keeps it that way.
					if (m_ProgressDialog != null)
					{
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	// Mostra dialog con un bottone
	public void ShowOneButtonDialog(String _dialogMessage, String _btnText, int _dialogCode)
	{
		try
		{
			m_currentDialogcode = _dialogCode;
			m_builder = new AlertDialog.Builder(this);
			m_builder.setTitle("Vialattea AR");
			m_builder.setIcon(R.drawable.dialog_icon);
			// Not cancelable, so Back cannot close it: the button is the only way out, and it
			// always reaches DialogPressedButtonOk.
			m_builder.setMessage(_dialogMessage).setCancelable(false)
				.setPositiveButton(_btnText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							try
							{
								dialog.dismiss();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							DialogPressedButtonOk(m_currentDialogcode);
					}});

			m_alert_1button = m_builder.create();
			m_alert_1button.show();
			// Centering comes after show(), when the dialog's message and title views exist.
			CentraTesto(m_alert_1button);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	// Mostra il dialog con 2 bottoni
	public void ShowTwoButtonsDialog(String _dialogMessage, String _textOk, String _textCancel, int _dialogCode)
	{
		try
		{
			m_currentDialogcode = _dialogCode;
			m_builder = new AlertDialog.Builder(this);
			m_builder.setTitle("Vialattea AR");
			m_builder.setIcon(R.drawable.dialog_icon);
			m_builder.setMessage(_dialogMessage).setCancelable(false)
				.setPositiveButton(_textOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							try
							{
								dialog.dismiss();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							DialogPressedButtonOk(m_currentDialogcode);
					}})
				.setNegativeButton(_textCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							try
							{
								dialog.dismiss();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							DialogPressedButtonCancel(m_currentDialogcode);
					}});

			m_alert_2buttons = m_builder.create();
			m_alert_2buttons.show();
			CentraTesto(m_alert_2buttons);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	// Mostra il dialog con 3 bottoni
	public void ShowThreeButtonsDialog(String _dialogMessage, String _textOk, String _textNeutral, String _textCancel, int _dialogCode)
	{
		try
		{
			m_currentDialogcode = _dialogCode;	
			
			m_builder = new AlertDialog.Builder(this);
			m_builder.setTitle("Vialattea AR");
			m_builder.setIcon(R.drawable.dialog_icon);
			m_builder.setMessage(_dialogMessage).setCancelable(false)
				.setPositiveButton(_textOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							try
							{
								dialog.dismiss();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							
							DialogPressedButtonOk(m_currentDialogcode);
					}})
				.setNeutralButton(_textNeutral, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							
							DialogPressedButtonNeutral(m_currentDialogcode);
					}})
				.setNegativeButton(_textCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							try
							{
								dialog.dismiss();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
							DialogPressedButtonCancel(m_currentDialogcode);
					}});

			m_alert_3buttons = m_builder.create();
			m_alert_3buttons.show();
			CentraTesto(m_alert_3buttons);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}	
	
	

	public void SendEmail(final String subject, final String message, final EmailAttachmentBean attachmentBean)
	{
		// An empty recipient leaves the address for the user to fill in the mail app and makes the
		// other overload add the footer line.
		SendEmail("", subject, message, attachmentBean);
	}
	
	public void SendEmail(final String recipient, final String subject, final String message, final EmailAttachmentBean attachmentBean)
	{

		String msg = message;

		// recipient must not be null, since this check is outside the try. An empty string appends
		// a footer after three newlines; a named recipient leaves the body unchanged.
		if(recipient.equals(""))
		{
			msg += "\n\n\npowered by Vialattea AR";
		}

		try 
		{
			// Parameters of the analytics event: a timestamp from DBUtils, the subject and the
			// content type chosen below.
			Map<String, String> event = new HashMap<String, String>();
			event.put("timestamp", DBUtils.getDateForDb());
			event.put("subject", subject);

			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

			if (attachmentBean != null) 
			{
				emailIntent.setType(attachmentBean.getContentType());
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + attachmentBean.getFilePath() + "/" + attachmentBean.getFileName()));
				event.put("content_type", attachmentBean.getContentType());
			} 
			else 
			{
				emailIntent.setType("text/html");
				event.put("content_type", "text/html");
			}

			FlurryUtils.flurryOnEvent(Events.SEND_EMAIL, event);
			
			// The chooser lets the user pick the app that sends the message. Any exception up to
			// here is shown as a short toast with its message.
			this.startActivity(Intent.createChooser(emailIntent, "Send Email"));
		} 
		catch (final Exception e) 
		{
			MessageToast(e.getMessage());
		}

	}	
	
	public void MessageToast(String _text)
	{			
		Toast.makeText(getApplicationContext(), _text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Empty hooks for subclasses; each receives the code that was passed to the Show*Dialog call.
	 */
	public void DialogPressedButtonOk(int _dialogCode) {}
	public void DialogPressedButtonNeutral(int _dialogCode) {}
	public void DialogPressedButtonCancel(int _dialogCode) {}

	/**
	 * Returns false when there is no active network; otherwise returns true while that network is
	 * connected or still connecting.
	 */
	public boolean isOnline() { //Determina se il networkinfo è attivo oppure no 
        boolean ret = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo()!=null)
        {
            ret = cm.getActiveNetworkInfo().isConnectedOrConnecting();      
        }
        return ret; 
	}

	/**
	 * Centers the message and the title of a dialog that has already been shown, skipping either
	 * view if the dialog has none.
	 */
	public void CentraTesto(Dialog _dialog)
	{				
		TextView messageView = (TextView)_dialog.findViewById(android.R.id.message);
		
		if (messageView != null)
		{
			messageView.setGravity(Gravity.CENTER);
	    }
		
		TextView titleView = (TextView)_dialog.findViewById(android.R.id.title);
		
		if (titleView != null)
		{
			titleView.setGravity(Gravity.CENTER);
		}
	}
	@Override	
	public void onCreate(Bundle savedInstanceState) 
	{
		// Set again on each onCreate, replacing the default handler for every thread in the
		// process.
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		
		m_parametriPassati = getIntent().getExtras();
        
		// Istanzio layoututils
		m_lu = new LayoutUtils(getDeviceDefaultOrientation());
		
		// Both window calls come before super.onCreate and before any content is set, because a
		// window feature must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
	}
	/**
	 * Works out the orientation the device has at rotation 0. A tablet at rotation 0 that reports
	 * landscape gives landscape. A phone turned to rotation 90 also reports landscape, but 90 with
	 * landscape does not match, so it gives portrait.
	 */
	public int getDeviceDefaultOrientation() {
		  
		  WindowManager lWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		  Configuration cfg = getResources().getConfiguration();
		  int lRotation = lWindowManager.getDefaultDisplay().getRotation();
		   
		  if (((lRotation == Surface.ROTATION_0 || lRotation == Surface.ROTATION_180) &&
				  cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
				  ((lRotation == Surface.ROTATION_90 || lRotation == Surface.ROTATION_270) &&
						  cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
				   ) {
			  return Configuration.ORIENTATION_LANDSCAPE;
		  }
		  else {
			  return Configuration.ORIENTATION_PORTRAIT;
		  }
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	public String getLabelKmMilesPerHour()
	{		
		// The metric unit system picks label_kmH; any other value picks label_miH.
		if(ProjectConstants.getUnitSystem() == LibConstants.SISTEMA_METRICO_DECIMALE)
	    {
	    	return getString(R.string.label_kmH);
	    }
	    else
	    {
	    	return getString(R.string.label_miH);
	    }
	}
	
	public String getLabelKmMiles()
	{		
		// Same rule as the speed label: km for metric, otherwise miles.
		if(ProjectConstants.getUnitSystem() == LibConstants.SISTEMA_METRICO_DECIMALE)
	    {
	    	return getString(R.string.label_km);
	    }
	    else
	    {
	    	return getString(R.string.label_miglia);
	    }
	}
	
	
	public String getLabelMtFeet()
	{		
		// Same rule again: metres for metric, otherwise feet.
		if(ProjectConstants.getUnitSystem() == LibConstants.SISTEMA_METRICO_DECIMALE)
	    {
	    	return getString(R.string.label_metri);
	    }
	    else
	    {
	    	return getString(R.string.label_piedi);
	    }
	}
	
	
	/**
	 * Shorthand for findViewById; returns null when the id is not in the current layout.
	 */
	public View fV(int _id) 
	{
		return this.findViewById(_id);
	}
	
	/**
	 * Required by the map superclass; false means no route is shown.
	 */
	protected boolean isRouteDisplayed() 
	{ 
		return false; 
	}

	public void BackButtonPressed()
	{
    	
	}
	
	public void MenuButtonPressed()
	{
    	
	}
	
	/**
	 * Back and Menu are always consumed (true) and only reach the hooks, so Back does not close
	 * the screen unless a subclass's BackButtonPressed does. Other keys keep the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
	     boolean handled = true;
	     
	     switch (keyCode)
	     {
	         case KeyEvent.KEYCODE_BACK:
	        	 BackButtonPressed();
	        	 break;
	             
	         case KeyEvent.KEYCODE_MENU:
	        	 MenuButtonPressed();
	        	 break;

	         default:
	             handled = super.onKeyDown(keyCode, event);
	             break;
	     }
	     
	     return handled;    
	 }
}
