/*
 * Dialog-style activity for editing either a track name or a track description. The presence of
 * the NAME extra decides the mode, and that choice picks the layout, the analytics event and the
 * result code. The existing text is preloaded into the edit field. On confirm, the trimmed text is
 * put under RETURNED_VALUE in the launching intent and returned to the caller.
 */
package eu.fenrelix.vialattea.ar.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

public class ToolNomeDescrizioneTraccia extends CustomActivity {

	public boolean isForName = false;
	
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Desc";
	public static final String RETURNED_VALUE = "RetVal";
	
	@Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
	
	@Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
	
	@Override
    public void BackButtonPressed() {
    	super.BackButtonPressed();
    	finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate so they are already in place while the base class's onCreate
		// runs.
		m_isDialog = true;
		m_hideTitle = true;
		super.onCreate(savedInstanceState);
		
	    Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
	    
	    // Name mode applies only when NAME is present; otherwise the DESCRIPTION extra is read.
	    isForName = (m_parametriPassati.getString(NAME) != null);
	
		if(isForName){
			setContentView(R.layout.tool_nometraccia);
			FlurryUtils.flurryOnEvent("ToolNomeTraccia", null);
		}
		else{
			setContentView(R.layout.tool_descrizionetraccia);
			FlurryUtils.flurryOnEvent("ToolDescrizioneTraccia", null);
		}
		
		CaricaDati();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        ShowSoftKeyboard((EditText) fV(R.id.txtTesto));
    }


	
	public void CaricaDati() {
		
		String desc = m_parametriPassati.getString(isForName ? NAME : DESCRIPTION);
		
		EditText eText = (EditText) fV(R.id.txtTesto);
		// An empty value leaves the field as the layout defines it.
		if(!desc.equals(""))
			eText.setText(desc);
	}
	
	@Override
    public void ButtonClickHandler(View view) {
         
		switch(view.getId()){
			case R.id.btnElimina:
				((EditText) fV(R.id.txtTesto)).setText("");
				break;
			case R.id.btnConferma:
				SalvaDati();
				break;
		}
    }
	
	
	
	private void SalvaDati() {
		
		EditText eText = (EditText) fV(R.id.txtTesto);
		getIntent().putExtra(RETURNED_VALUE, eText.getText().toString().trim());
		
		// Name results come back as DIALOG_RESULT_CONFIRM1 and descriptions as
		// DIALOG_RESULT_CONFIRM2, which lets the caller tell the two apart.
		if(isForName)
			setResult(DIALOG_RESULT_CONFIRM1, getIntent());
		else
			setResult(DIALOG_RESULT_CONFIRM2, getIntent());
		
		HideSoftKeyboard(eText);
		finish();
	}
}
