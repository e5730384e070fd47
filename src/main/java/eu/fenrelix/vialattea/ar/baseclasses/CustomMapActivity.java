package eu.fenrelix.vialattea.ar.baseclasses;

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
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;

import eu.fenrelix.arlib.baseclasses.globals.Globals;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.utils.MathUtils;
import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.SchedaCredits;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class CustomMapActivity extends MapActivity{
	
	public static final int ORIENTATION_PORTRAIT_BUTTONS_DOWN = 0;
	public static final int ORIENTATION_LANDSCAPE_BUTTONS_DX = 1;
	public static final int ORIENTATION_PORTRAIT_BUTTONS_UP = 2;
	public static final int ORIENTATION_LANDSCAPE_BUTTONS_SX = 3;
	
	
	// variabili ad uso generale dell'applicazione
	public String m_CurrentActivity = "";
	private static ProgressDialog m_StaticProgressDialog = null;
	public Bundle m_parametriPassati ; // parametri passati a questa activity tramite intent
	public String m_ApplicationTitle; // titolo della applicazione prelevato dalle risorse
	public DBClass m_db; //classe per accedere al database
		
	
	public boolean m_onEmulator = false;
	
	// colore standard di evidenziazione dei pulsanti
	public final int m_customButtonColor = Color.GREEN;
	
	// variabile fondamentale - contiene tutti i dati della riga selezionata ed è comune a tutta la activity
	// chiunque può far riferimento ad essa per ottenere le informazioni native dal database
	public ArrayList<Hashtable<String, String>> m_arrDati;
	
	// progress dialog attivo generico della pagina
	public ProgressDialog m_ProgressDialog = null;
	
	// variabili interne alla pagina per alert e dialogs
	AlertDialog.Builder m_builder;
	AlertDialog m_alert;
	int m_currentDialogcode;
	Dialog m_dial;
	
	// DisplayInfosBean -> width, height, zoomlevel correnti
	public DisplayInfosBean m_display;
	
	//MathUtils
	public MathUtils m_mathUtils;
	
	// LAYOUT UTILITIES CLASS
	public LayoutUtils m_lu;
	
	public float m_radianCorrector=0;
	
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	public int m_defaultDisplayOrientation=-1;
	
	
	// FLURRY.COM - INSERISCI UNA SESSIONE UTENTE ...
	public void flurryInsertActivity(String _activityName){
		Map<String, String>  params = new HashMap<String,String>();
		// Each event carries the current time, formatted as DBUtils stores dates.
		params.put("timestamp", DBUtils.getDateForDb());
		FlurryAgent.onEvent(_activityName,params);
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
	}

	
	/**
	 * Gestione DATE INIZIO e FINE SOS
	 * @param btnId
	 * @param dtIni
	 * @param dtFin
	 */
	public void ChangeSOSVisibility(int btnId,String dtIni,String dtFin){
		View btnSOS = fV(btnId);
		
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		
		// da stringa in formato 01-06-2013
		// devo ricavare un time stamp del giorno di inizio
		// e un time stamp del giorno di fine
		
		String [] dt = dtIni.split("\\-");
		// Strings are day-month-year, as in "01-06-2013". Calendar months are zero-based, so that
		// string becomes year 2013, month 5, day 1. A string without three dash-separated numbers
		// throws here, and nothing in this method catches it.
		cal.set(Integer.valueOf(dt[2]), Integer.valueOf(dt[1])-1, Integer.valueOf(dt[0]));
		long tsStart = cal.getTimeInMillis();
		
		dt = dtFin.split("\\-");
		cal.set(Integer.valueOf(dt[2]), Integer.valueOf(dt[1])-1, Integer.valueOf(dt[0]), 23, 59, 59);
		cal.set(Calendar.MILLISECOND, 999);
		long tsEnd = cal.getTimeInMillis();
		
		// ora gestione
		long tsNow = System.currentTimeMillis();
		
		// Both limits are inclusive. The start keeps the time of day of the Calendar instance, and
		// the end is the last instant of its day, so the end day counts in full.
		btnSOS.setEnabled((tsNow >= tsStart) && (tsNow <= tsEnd));

	}
	
	
	// SOCCORSO DIALOG
	Dialog sosDialog = null;
	public void ShowSOSDialog(final Location loc){
		// Only one SOS dialog at a time. Both buttons, the Back key and a failure to build it reset
		// sosDialog to null, which lets the next call build a new one.
		if (sosDialog == null){
	        try{
		            currentSOSLocation = loc;
		
		            sosDialog= new Dialog(this);
		            sosDialog.setCanceledOnTouchOutside(false);
		            sosDialog.setContentView(R.layout.dialog_richiestasos);
		            sosDialog.setCancelable(true);
		            sosDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            	public void onCancel(DialogInterface dialog) {
		            		sosDialog = null;
		            	}
		            });
		
		            arrSos = m_db.FastExecuteQuery("select * from RichiesteSoccorso order by ordinamento");
		            m_lu.Spinner_Carica(arrSos, "desc_richiesta", getApplicationContext(),sosDialog.findViewById(R.id.SpinnerElencoReason),false);
	
			            Spinner spin = (Spinner)sosDialog.findViewById(R.id.SpinnerElencoReason);
			            spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
							@Override
							public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
								// Code and description are looked up in arrSos by the spinner's
								// position, so the spinner must be filled from that same list.
								currentSOSCode = m_lu.Spinner_GetValue(sosDialog.findViewById(R.id.SpinnerElencoReason), arrSos, "cod_richiesta");
								currentSOSDesc = m_lu.Spinner_GetValue(sosDialog.findViewById(R.id.SpinnerElencoReason), arrSos, "desc_richiesta");
								
								
							}
							@Override
							public void onNothingSelected(AdapterView<?> parent) {
									
							}
			
			            });
			            
			            // Preset from the first row so a code exists even before the spinner
			            // reports a selection. An empty RichiesteSoccorso table throws here, and
			            // the outer catch clears the unshown dialog.
			            currentSOSCode = arrSos.get(0).get("cod_richiesta");
			            
				            Button btnSalva = (Button)sosDialog.findViewById(R.id.btnContinua);
				            btnSalva.setOnClickListener(new View.OnClickListener() {
				
							@Override
							public void onClick(View arg0) {
				                if (sosDialog != null){
	
				                    try {
				                        sosDialog.dismiss();
				                    } catch (Exception ex){
				                        ex.printStackTrace();
				                    }
	
				                    // The dialog is dismissed and cleared before the SMS screen
				                    // opens, so a later ShowSOSDialog starts from scratch.
				                    sosDialog = null;
				                    SendMyPositionSms(currentSOSLocation, currentSOSCode,currentSOSDesc);
				                }
				
							}
				
				            });
					            
						            Button btnChiudi = (Button)sosDialog.findViewById(R.id.btnCancel);
						            btnChiudi.setOnClickListener(new View.OnClickListener() {
						
										@Override
										public void onClick(View arg0) {
							                if (sosDialog != null){
	
							                    try {
							                        sosDialog.dismiss();
							                    } catch (Exception ex){
							                        ex.printStackTrace();
							                    }
	
							                    sosDialog = null;
							                }
										}
						            });
							            sosDialog.show(); 
						
							            if (sosDialog.findViewById(android.R.id.title)!=null) sosDialog.findViewById(android.R.id.title).setVisibility(View.GONE);
	        }catch(Exception ex){
	            sosDialog = null;
	            ex.printStackTrace();
	        }
	    }
	}
	
	Location currentSOSLocation;
	String currentSOSCode="";
	String currentSOSDesc="";
	ArrayList<Hashtable<String, String>> arrSos = null;
	
	public void SendMyPositionSms(Location loc, String code, String desc)
	{

	    try {
	            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
	
	            // This type, with the "address" and "sms_body" extras, opens the messaging app
	            // with the message prefilled. The user still has to send it.
	            smsIntent.setType("vnd.android-dir/mms-sms");
	
	            ArrayList<Hashtable<String,String>> conf = m_db.FastExecuteQuery("select numbersos from configuration");
	            // The SOS number is taken from the first row of the configuration table. An empty
	            // table throws and is caught below.
	            String telNumeroSoc = conf.get(0).get("numbersos");
	
	            smsIntent.putExtra("address",telNumeroSoc);
	            smsIntent.putExtra("sms_body",getMyLocationMessage(loc, code,desc));
	
	            startActivity(smsIntent);
	
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}

	public String getMyLocationMessage(Location loc,String code, String desc)
	{
	    String messageBody = getString(R.string.label_my_position);
	    // The placeholders |LAT|, |LON|, |CODE| and |DESCRIPTION| in label_my_position are
	    // replaced by plain text. For example, latitude 45.07 becomes "45.07", using the default
	    // double-to-string conversion.
	    messageBody = messageBody.replace("|LAT|", loc.getLatitude()+"");
	    messageBody = messageBody.replace("|LON|", loc.getLongitude()+"");
	    messageBody = messageBody.replace("|CODE|", code);
	    messageBody = messageBody.replace("|DESCRIPTION|", desc);
	    return messageBody;
	}
    
    
    /** ------------------------------------------------
     * INTERCETTA FRECCIA BACK E MENU (FORZATURA)
     */
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    // super.onKeyDown runs for every key. BACK and MENU return false after calling their hooks,
    // and every other key returns super's result, so the system still handles keys such as volume.
    boolean ret = super.onKeyDown(keyCode, event);
    
    	switch (keyCode) {
	   		case KeyEvent.KEYCODE_BACK:
	   			ret = false;
	   			BackButtonPressed();
	   			break;
	
	   		case KeyEvent.KEYCODE_MENU:
	   			ret = false;
	   			MenuButtonPressed();
	   			break;
    	}
    
    return ret;
    }
    
    /**
     * pulsante back premuto
     */
    public void BackButtonPressed(){}
    /**
     * menu opzioni premuto
     */
    public void MenuButtonPressed(){}
    
    
        
	 @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
	 
	/**
	 * this will convert are degree to correction radian correction using orientation property.
	 * @param _displayOrientation
	 */
	public void SetRadianCorrector(int _displayOrientation)
	{
	    // Worked values: BUTTONS_DOWN gives 180°, which is π ≈ 3.1416 rad. Both landscape cases
	    // give 90°, which is ≈ 1.5708 rad. BUTTONS_UP and any unknown value give 0.
	    int degreeCorrector = 0;
	    switch (_displayOrientation)
	    {
	        case ORIENTATION_PORTRAIT_BUTTONS_DOWN:
	            degreeCorrector = 180;
	            break;

	        case ORIENTATION_LANDSCAPE_BUTTONS_DX:
	            degreeCorrector = 90;
	            break;

	        case ORIENTATION_PORTRAIT_BUTTONS_UP:
	            degreeCorrector = 0;
	            break;

	        case ORIENTATION_LANDSCAPE_BUTTONS_SX:
	            degreeCorrector = 90;
	            break;

	        default:
	            break;
	    }
	    m_radianCorrector =(float) Math.toRadians(degreeCorrector);
	}
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	//forzatura tema per evitare problemi di CUSTOM-TEMA a livello di sistema
        setTheme(android.R.style.Theme_Light);
        
        
        
    	m_ApplicationTitle = getResources().getString(R.string.MAIN_TITLE);  
    	m_parametriPassati = getIntent().getExtras();
    	
    	m_db = new DBClass(getApplicationContext());
    	
    	// True only when Build.PRODUCT is exactly "google_sdk" or "sdk".
    	m_onEmulator = Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk");
    	
    	
    	
	      		// leggo l'orientamento di default del display
	    		m_defaultDisplayOrientation =getWindowManager().getDefaultDisplay().getRotation();
	    		
	    		m_lu = new LayoutUtils(m_defaultDisplayOrientation);
    		
    	
    	// INIZIALIZZO LA CLASSE DI METODI GENERALI MATEMATICI ...
        DisplayInfosBean disInfo = new DisplayInfosBean();
	    disInfo.setCurrentOrientation(1);
	    
	    Globals.setScreenWidth(((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth());
	    Globals.setScreenHeight(((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight());
	
	    disInfo.setCurrentWidth(Globals.getScreenWidth());
	    disInfo.setCurrentHeight(Globals.getScreenHeight());
	      
	    // The width is in pixels as seen at creation, so it depends on the rotation at that
	    // moment. For example, 1024 gives font 15 with the normal background, and 1080 gives font
	    // 20 with the 2x background.
	    if(disInfo.getCurrentWidth() <= 1024)
	    {
	        Globals.setPOILabelFontSize(15);
	        Globals.setPOILabelBackgroundImageId(R.drawable.poi_overlay_bg);
	    }
	    else
	    {
	        Globals.setPOILabelFontSize(20);
	        Globals.setPOILabelBackgroundImageId(R.drawable.poi_overlay_bg_2x);
	    }    
    
	    m_mathUtils = new MathUtils(disInfo);
   		
        // super.onCreate runs last, so every shared field (database, LayoutUtils, MathUtils,
        // screen globals) is already set when a subclass continues after its own super.onCreate
        // call. The theme must also be set before any view is inflated.
        super.onCreate(savedInstanceState);
    }
    

    /**
     * mostro i puntini ... di attesa
     */
    public void ShowSimpleProgressDialog()
    {
    	m_ProgressDialog = ProgressDialog.show(this, "", "Attendere, prego ...", true);
    }
    /**
     * chiudo i puntini ... di attesa
     */
    public void CloseSimpleProgressDialog()
    {
    	try
    	{
    		// Calling this with no dialog open only clears the field.
    		if (m_ProgressDialog != null)
    		{
    			m_ProgressDialog.dismiss();
    			
				// turn on display
			    PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			    // Reports user activity to the power manager after the wait ends.
			    powerManager.userActivity(SystemClock.uptimeMillis(), false);
    		}    		
    		m_ProgressDialog = null;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public static void StaticShowSimpleProgressDialog(Context _ctx, String _msg)
    {
    	// A single static dialog is shared by all callers. Each Show overwrites the reference, and
    	// Close dismisses only the latest one.
    	m_StaticProgressDialog = ProgressDialog.show(_ctx, "", _msg, true);
    }
    public static void StaticCloseSimpleProgressDialog(Context _ctx)
    {    	
    	// As in the instance version, failures are only printed. userActivity needs a permission
    	// that only system apps hold, so on a phone it throws, and the reference is reset all the same.
    	try
    	{
    		if (m_StaticProgressDialog != null)
    		{
    			m_StaticProgressDialog.dismiss();
    			
				// turn on display
			    PowerManager powerManager = (PowerManager)_ctx.getSystemService(Context.POWER_SERVICE);
			    powerManager.userActivity(SystemClock.uptimeMillis(), false);
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	m_StaticProgressDialog = null;
    	
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	
		final int action = event.getAction();
		// The switch has only a default branch, so every touch goes to the superclass.
		switch (action){
			default:
				return super.onTouchEvent(event);
		}
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    
    /**
     * An inner class that keeps a single view reference. Instances hold the enclosing activity.
     */
    public class ViewHolder {
        View view;
        

        public ViewHolder(View _v){

            view = _v;
        }

        public View getView() {
            return view;
        }
    }
	
    public void TitoloApp(String _titolo)
    {
    	m_CurrentActivity = _titolo;
    	// Produces "<MAIN_TITLE> v<version>". The name passed in is kept only as the log prefix
    	// used by WriteLog.
    	String title = this.m_ApplicationTitle + " v" + eu.fenrelix.vialattea.ar.SoftwareVersion.SoftwareVersion.getVersion();
    	this.setTitle(title);
    }
    
    
    public void HighLight(Button _btn, boolean _highlight, int _color)
    {
    	Drawable d = _btn.getBackground();
    	if (_highlight)
    	{
    		// MULTIPLY tints the existing background, so its shading is kept. Passing false
    		// removes the tint.
    		PorterDuffColorFilter filter = new PorterDuffColorFilter(_color, PorterDuff.Mode.MULTIPLY);
    		d.setColorFilter(filter);
    	}
    	else
    	{
    		_btn.invalidateDrawable(d);
    		d.clearColorFilter();
    	}
    }
    
    
    public void MessageToast(String _text)
    {
    	WriteLog(_text);
    	Toast.makeText(getApplicationContext(), _text, Toast.LENGTH_SHORT).show();
    }
    public void MessageToastLong(String _text)
    {
    	WriteLog(_text);
    	Toast.makeText(getApplicationContext(), _text, Toast.LENGTH_LONG).show();
    }
    
	public View fV(int _id)
	{
		return findViewById( _id);
	}
	
    public void WriteDebugLog(String _text)
    {
    }
    public void WriteLog(String _text)
    {
    	// Every line is tagged VIALATTEA_AR and prefixed with the name set by TitoloApp. That
    	// prefix is empty until TitoloApp is called.
    	Log.i(ProjectConstants.TAG, m_CurrentActivity + " - " + _text);
    }
    
    
    /** -------------------------
     *  DIALOGS.. (ALERT)
     */
    
    /**
     * click sul pulsante ok del dialog generico
     */
    public void DialogPressedButtonOk(int _dialogCode){};
    
    /**
     * click sul pulsante cancel del dialog generico
     */
    public void DialogPressedButtonCancel(int _dialogCode){};
    
    /**
     * click sul pulsante option one del dialog generico
     */
    public void DialogPressedButtonOptionOne(int _dialogCode){};
    
    /**
     * click sul pulsante option two del dialog generico
     */
    public void DialogPressedButtonOptionTwo(int _dialogCode){};
    
    /**
     * mostro una finestra di dialogo con due scelte
     * @param _dialogMessage
     * @param _textOk
     * @param _textCancel
     * @param _dialogCode
     */
    public void ShowTwoButtonsDialog(String _dialogMessage, String _textOk, String _textCancel, int _dialogCode)
    {
	    try
	    {
	        // The dialog code lives in one shared field and is read when a button is clicked, not
	        // when the dialog is built. If a second dialog is shown before the first is answered,
	        // the first dialog's buttons report the second code.
	        m_currentDialogcode = _dialogCode;
	
	        m_builder = new AlertDialog.Builder(this);
	        // Because the dialog is not cancelable, it can only close through a button, so exactly
	        // one hook is called for it.
	        m_builder.setMessage(_dialogMessage).setCancelable(false).setPositiveButton(_textOk, new DialogInterface.OnClickListener(){
	        	public void onClick(final DialogInterface dialog, final int id) {
	                    try
	                    {
	                        dialog.dismiss();
	                    }catch(Exception ex){ex.printStackTrace();}
	
	                    DialogPressedButtonOk(m_currentDialogcode);
	        		}
		        })
		        .setNegativeButton(_textCancel, new DialogInterface.OnClickListener()
		        {
		        	public void onClick(final DialogInterface dialog, final int id) {
		                    try
		                    {
		                        dialog.dismiss();
		                    }catch(Exception ex){ex.printStackTrace();}
		                    DialogPressedButtonCancel(m_currentDialogcode);
		        		}
		        });
	        	m_alert = m_builder.create();
	        	m_alert.show();
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
    }
    
    
    
    
    /**
     * mostro una finestra di dialogo con un pulsante
     * @param _dialogMessage
     * @param _btnText
     * @param _dialogCode
     */
    public void ShowOneButtonDialog(String _dialogMessage, String _btnText, int _dialogCode)
    {
	    try
	    {
	        m_currentDialogcode = _dialogCode;
	
	        m_builder = new AlertDialog.Builder(this);
	        m_builder.setMessage(_dialogMessage).setCancelable(false).setPositiveButton(_btnText, new DialogInterface.OnClickListener(){
	        	public void onClick(final DialogInterface dialog, final int id) {
	                    try
	                    {
	                        dialog.dismiss();
	                    }catch(Exception ex){ex.printStackTrace();}
	
	                    DialogPressedButtonOk(m_currentDialogcode);
	        		}
		        });
	        	m_alert = m_builder.create();
	        	m_alert.show();
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
    }
    
    
    
    
    /**
     * mostro una finestra di dialogo con tre scelte
     * @param _dialogMessage
     * @param _btnCancelText
     * @param _btnOption1Text
     * @param _btnOption2Text
     * @param _dialogCode
     */
    public void ShowThreeButtonsDialog(String _dialogMessage, String _btnCancelText, String _btnOption1Text, String _btnOption2Text, int _dialogCode)
    {
	    try
	    {
	        m_currentDialogcode = _dialogCode;
	
	        m_builder = new AlertDialog.Builder(this);
	        // The buttons map as follows: negative goes to DialogPressedButtonCancel, positive
	        // (option one) goes to DialogPressedButtonOptionOne, and neutral (option two) goes to
	        // DialogPressedButtonOptionTwo.
	        m_builder.setMessage(_dialogMessage).setCancelable(false).setNegativeButton(_btnCancelText, new DialogInterface.OnClickListener()
	        	{
		        	public void onClick(final DialogInterface dialog, final int id) {
		                    try
		                    {
		                        dialog.dismiss();
		                    }catch(Exception ex){ex.printStackTrace();}
	
		                    DialogPressedButtonCancel(m_currentDialogcode);
		        		}
			        }
	        )
	        .setPositiveButton(_btnOption1Text, new DialogInterface.OnClickListener()
	        {
	        	public void onClick(final DialogInterface dialog, final int id) {
	                    try
	                    {
		                        dialog.dismiss();
		                    }catch(Exception ex){ex.printStackTrace();}
	
		                    DialogPressedButtonOptionOne(m_currentDialogcode);
		        		}
			        }
	        )
			.setNeutralButton(_btnOption2Text, new DialogInterface.OnClickListener()
			{
			    	public void onClick(final DialogInterface dialog, final int id) {
	                    try
	                    {
		                        dialog.dismiss();
		                    }catch(Exception ex){ex.printStackTrace();}
	
		                    DialogPressedButtonOptionTwo(m_currentDialogcode);
		        		}
			});
	        	m_alert = m_builder.create();
	        	m_alert.show();
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
    }
    
    public void VibrazioneBreve()
    {
        ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE)).vibrate(80);
    }
    public String getFirstValue(String _column)
    {
    	// These helpers read m_arrDati, so a subclass must fill it before calling them.
    	return DBUtils.getFirstValue(m_arrDati, _column);
    }
    public String getValue(int _idx, String _column)
    {
    	return DBUtils.getValue(m_arrDati, _idx, _column);
    }
    public String getNumericFirstValue(String _column, boolean _wantZero)
    {
    	return DBUtils.getNumericFirstValue(m_arrDati, _column, _wantZero);
    }
    
    
    // CONTEXT
    public Context getActivityContext()
    {
    	return this;
    }
    

    // ----------------
    // SHOW CREDITS DIALOG
    public void ButtonClickHandler(View v) {
    	switch (v.getId()) {
    		// Only btnCredits is handled. Clicks from any other view id do nothing.
    		case R.id.btnCredits:
    			ShowCredits();
    			break;

    	}
     	
     }
     
     private void ShowCredits() {
    	 // faccio partire l'intent per la scheda credits ..
    	Intent credits = new Intent(this, SchedaCredits.class);
		startActivity(credits);
		
     }
     
     private void ApriBrowser(String _url) {
    	 // The connectivity check happens only here. openUrl starts the intent directly.
    	 if (!isOnline())
    	 {
    		 MessageToast("An internet connection is needed to proceed");
    	 }
    	 else
    	 {
    		 openUrl(_url);
    	 }
    	 
    	
    	 
    	 
     }

     public void openUrl(String _url){
			// startActivity throws if no installed app can view the URI.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(_url));
			startActivity(i);
		}

     public boolean isOnline()
     {
    	 boolean ret = false;
    	 
    	 ConnectivityManager cm =
				 (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	 
    	 // No active network, for example in airplane mode, counts as offline.
    	 if( cm.getActiveNetworkInfo() != null)
		 {
    		ret = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		 }
    	 
    	 
    	 return ret;
     }
    
    
    
}
