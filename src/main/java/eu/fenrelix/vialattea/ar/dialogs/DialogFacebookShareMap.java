/*
 * Shows a track map image with a caption and posts both as a photo to the Facebook Graph
 * "me/photos" endpoint. onCreate reads the title, description and image path from the intent
 * extras. On the first resume it requests a session with publish permission if none is open, and
 * onSessionStateChange then keeps isSharingAllowed in step with that session. The caption switches
 * between a read-only label and an edit field. The upload callback stores its outcome in m_shareOk
 * and posts a message, which MessageReceived turns into a one-button dialog whose OK closes the
 * activity.
 */
package eu.fenrelix.vialattea.ar.dialogs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAgent;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomFacebookActivity;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.utils.DBUtils;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.MyLog;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import it.obvaria.gpslib.utils.LibImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogFacebookShareMap extends CustomFacebookActivity {

	
	/**
	 * Intent extra key for the window title; onCreate also reads the "trackDesc" and "filePath"
	 * extras.
	 */
	public final static String DIALOG_TITLE = "Title";
	
	/**
	 * Codes given to ShowOneButtonDialog and returned to DialogPressedButtonOk.
	 */
	private final int DIALOG_ERROR = 1;
	private final int DIALOG_SHARE_OK = 2;
	private final int DIALOG_SHARE_KO = 3;
	
	private TextView m_lblCaption;
	private EditText m_txtCaption;
	
	/**
	 * Set in onCreate and read again in CondividiImmagine, which uploads the file's raw bytes
	 * rather than the displayed bitmap.
	 */
	private String mFilePath = "";
	
	/**
	 * Decides whether the share button uploads or retries opening the session.
	 */
	private boolean isSharingAllowed = false;
	
	Bundle bundle = null;

	/**
	 * Limits the session check to the first resume, so coming back from the login screen does not
	 * start it again.
	 */
	private boolean isFirstTime = true;

	/**
	 * Written by the request callback and read by MessageReceived to pick the success or error
	 * dialog.
	 */
	private boolean m_shareOk = true;

	
	// questo deve essere un override per gestire il tasto fisico indietro.
	@Override
	public boolean BackButtonPressed() {
		// Annulla either closes the activity or, while the caption is being edited, only discards
		// the edit.
		Annulla();
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share_map_facebook);

		////////////// ELEMENTS //////////////
		m_lblCaption = (TextView) fV(R.id.labelCaption);
		m_txtCaption = (EditText) fV(R.id.txtCaption);
		
		bundle = getIntent().getExtras();
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		
		FlurryUtils.flurryInsertActivity("FacebookShareMap");
		
		this.setTitle(bundle.getString(DIALOG_TITLE));

		/// TRACK DESCRIPTION
		// sostituisce tutti i \n con <br>
		String caption = bundle.getString("trackDesc").replace("\n", "<br>");
		m_lu.TextView_SetText(findViewById(R.id.labelCaption), caption);
		
		findViewById(R.id.labelCaption).setClickable(true);
		
		////////////// IMMAGINE //////////////
		ImageView img = (ImageView) findViewById(R.id.immagine);
		
		// If the file cannot be read or decoded, the app icon is shown instead; mFilePath keeps
		// the extra, so a later share still reads that path.
		try {
			// set immagine
			LibImageUtils imageUtils = new LibImageUtils();
			mFilePath = bundle.getString("filePath");
			Bitmap bitmap = imageUtils.FileToNonScaledRoundedBitmap(getApplicationContext(), mFilePath);
			img.setImageBitmap(bitmap);
			
		} catch (Exception e) {
			img.setImageDrawable(getResources().getDrawable(R.drawable.icon));
		}
		
		// The edit field starts as a hidden copy of the label; TextViewClickHandler swaps the two.
		m_txtCaption.setText(m_lblCaption.getText());
		m_txtCaption.setVisibility(View.INVISIBLE);
		
		btnPhotoPressed(true);
	}
	
	@Override
	protected void onSessionStateChange(SessionState state, Exception exception) {
		// Runs on every state change, so a session that closes later turns sharing off again.
		isSharingAllowed = state.isOpened( ); // controlla che la sessione di facebook sia stata attivata correttamente
	}
	
	@Override
	public void onResume( ) {
		super.onResume( );
		
		if ( isFirstTime ) {
			isFirstTime = false;
			
			// With a session already open, sharing is enabled at once; otherwise isSharingAllowed
			// stays false until onSessionStateChange reports an open session.
			if ( isSessionOpen( ) ) {
				getSession( ).getAccessToken( ); // ??? ... forse potrebbe servire
				isSharingAllowed = true;
			} else {
				isSharingAllowed = false;

				
				this.OpenFBSession();
			}
		}
	}
	
	
	private void OpenFBSession(){
		try {
			// A session stuck in OPENING is closed first so that a new publish request can start.
			if ( getSessionState( ) == SessionState.OPENING ) { // Stato già in esecuzione
				getSession( ).close( );
			}
			List<String> permissions = new ArrayList<String>( );
			permissions.add("publish_actions");
			openSessionForPublish("YOUR_FACEBOOK_APP_ID", permissions);
		} catch (Exception ex) {
			ex.printStackTrace( );
			
			// Any failure to start opening shows an error whose OK finishes the activity.
			ShowOneButtonDialog(getString(R.string.dialog_error_facebook), getString(R.string.buttons_chiudi), DIALOG_ERROR);
		}		
	}
	
	public void Annulla( ) {
		// A visible label means no edit is in progress, so cancel leaves; otherwise the typed text
		// is reset to the label's text, the share icon comes back and the photo tab is enabled
		// again.
		if ( m_lblCaption.getVisibility() == View.VISIBLE ) {
			finish( );
		} else {
			m_txtCaption.setText(m_lblCaption.getText());
			
			m_txtCaption.setVisibility(View.INVISIBLE);
			m_lblCaption.setVisibility(View.VISIBLE);

			ImageButton btn = (ImageButton) fV(R.id.btnCondividi);
			btn.setImageDrawable(getResources().getDrawable(R.drawable.share_64));		

			fV(R.id.btnPhoto).setEnabled(true);
		}		
	}
	
	public void ButtonClickHandler(View view) {
		
		
		switch(view.getId()) { 
			case(R.id.btnPhoto): 
				btnPhotoPressed(true);
				
				break;
			case( R.id.btnText): 
				btnPhotoPressed(false);

				break;			
			case( R.id.btnCondividi): 
				
				// In label mode the button shares or retries the session; in edit mode it shows
				// the accept icon and commits the typed text to the label.
				if ( m_lblCaption.getVisibility() == View.VISIBLE ) {
					if ( isSharingAllowed ) {
						CondividiImmagine( );
					} else {
						OpenFBSession( );
					}				
				} else {				
					m_lblCaption.setText(m_txtCaption.getText());
					
					m_txtCaption.setVisibility(View.INVISIBLE);
					m_lblCaption.setVisibility(View.VISIBLE);
	
					ImageButton btn = (ImageButton) fV(R.id.btnCondividi);
					btn.setImageDrawable(getResources().getDrawable(R.drawable.share_64));		
	
					fV(R.id.btnPhoto).setEnabled(true);
				}		
				
				
				break;

			
			} 
		}

	/**
	 * true shows the photo layout and false shows the text layout with its tap-to-edit hint; in
	 * both cases only the button for the other tab stays enabled.
	 */
	private void btnPhotoPressed(boolean _pressed){
		if (_pressed){
			fV(R.id.layoutPhoto).setVisibility(View.VISIBLE);
			fV(R.id.layoutText).setVisibility(View.INVISIBLE);
			fV(R.id.labelToccaPerModificare).setVisibility(View.INVISIBLE);
			fV(R.id.btnPhoto).setEnabled(false);
			fV(R.id.btnText).setEnabled(true);
		}else{
			fV(R.id.layoutPhoto).setVisibility(View.INVISIBLE);
			fV(R.id.layoutText).setVisibility(View.VISIBLE);
			fV(R.id.labelToccaPerModificare).setVisibility(View.VISIBLE);
			fV(R.id.btnPhoto).setEnabled(true);
			fV(R.id.btnText).setEnabled(false);
		}
	}
	
    @Override
	public void DialogPressedButtonOk(int _dialogCode){
		// All three dialog codes end the activity; any other code is ignored.
		switch (_dialogCode) {
			case (DIALOG_ERROR):
				finish();
				break;
			case (DIALOG_SHARE_OK):
				finish();
				break;
			case (DIALOG_SHARE_KO):
				finish();
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * The Flurry session is started here and ended in onStop.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}		
	
	/**
	 * Uploads the label text, so an unconfirmed edit is not sent. The Flurry event is logged
	 * before the request starts, so it is recorded even when the upload fails.
	 */
	private void CondividiImmagine( ) {
		getSession( ).getAccessToken( ); // ??? ... forse potrebbe servire

		String caption = m_lblCaption.getText( ).toString( );
		
		byte[] data = null;
		LibImageUtils mLIU = new LibImageUtils( );
		data = mLIU.FileToBytes(mFilePath);

		Bundle postParams = new Bundle( );
		postParams.putByteArray("picture", data);
		
		postParams.putString("caption", caption);

		Map<String, String> map = new HashMap<String, String>();	// for flurry notification
		map.put("caption", caption);
		map.put("timestamp", DBUtils.getDateForDb());
				
		FlurryUtils.flurryOnEvent(Events.MAP_ON_FACEBOOK, map);
		
		// create the Callback

		Request.Callback callback= new Request.Callback( ) {
			// The progress dialog is closed first. Success means only that the response carries no
			// FacebookRequestError; a missing "id" is just logged, and a null graph object throws
			// and counts as a failure.
			public void onCompleted( Response response ) {
				CloseSimpleProgressDialog( );
				boolean result = false;

			try {
				GraphObject go = response.getGraphObject( );
				JSONObject jso = go.getInnerJSONObject( );
				try {
					jso.getString("id");
				} catch (JSONException e) {
					MyLog.d("JSON error " + e.getMessage( ));
				}

				FacebookRequestError error = response.getError( );
				if ( error != null ) {
					result = false;
				} else {
					result = true;
				}
			} catch ( Exception ex ) {
				ex.printStackTrace( );
				result = false;
			}

			if ( result == false )
				m_shareOk = false;
			else
				m_shareOk = true;
			
			PostMessage(0);
			}
		};
		
		
		try {
			Request request = new Request(getSession( ), "me/photos", postParams, HttpMethod.POST, callback);
			m_window = getWindow( );
			
			// The progress dialog stays up until the callback closes it.
			ShowSimpleProgressDialog( );		
			
			Request.executeBatchAsync(request);
		} catch (Exception e) {
			e.printStackTrace( );
			// If building or starting the request throws, the error dialog appears and its OK
			// finishes the activity.
			ShowOneButtonDialog(getString(R.string.dialog_error_facebook), getString(R.string.buttons_chiudi), DIALOG_SHARE_KO);
		}

	}	

	@Override
	protected void MessageReceived(int messageCode) {
		super.MessageReceived(messageCode);
		
        // The message code is ignored; the dialog depends only on m_shareOk.
        if ( !m_shareOk ) {
        	ShowOneButtonDialog(getString(R.string.dialog_error_facebook), getString(R.string.buttons_chiudi), DIALOG_SHARE_KO);
        } else {
        	ShowOneButtonDialog(getString(R.string.message_toast_foto_pubblicata), getString(R.string.buttons_chiudi), DIALOG_SHARE_OK);
        }

	}

	/**
	 * A click on the caption label enters edit mode and disables the photo tab; the icon change
	 * below runs for any view passed in.
	 */
	public void TextViewClickHandler( View view ) {
		switch( view.getId( ) ) {
			case( R.id.labelCaption):
				m_lblCaption.setVisibility(View.INVISIBLE);
				m_txtCaption.setVisibility(View.VISIBLE);
				fV(R.id.btnPhoto).setEnabled(false);
			default:
				break;
		}
		ImageButton btn = (ImageButton) fV(R.id.btnCondividi);
		btn.setImageDrawable( getResources( ).getDrawable( R.drawable.button_accept ) );		
	}
	
}
