/*
 * Shows the stored statistics of one recorded GPS track and lets the user rename it, edit its
 * description, open it on a map, email it as an exported GPX file or delete it. The header row
 * comes from the GpsTrkTesta table and the point count from GpsTrkRighe. CaricaDati runs on
 * creation and whenever onConfigurationChanged is delivered: it reopens the database, resolves the
 * track id from the launch extras (falling back to the newest track) and fills the text views. It
 * also stores the distance, gain and duration fields that the map launch reuses later. Clicks,
 * dialog confirmations and editor results arrive through ButtonClickHandler, DialogPressedButtonOk
 * and onActivityResult, and edits are written straight to the database.
 */
package eu.fenrelix.vialattea.ar.tracce;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.beans.EmailAttachmentBean;
import eu.fenrelix.vialattea.ar.beans.ResultBean;
import eu.fenrelix.vialattea.ar.contants.ProjectConstants;
import eu.fenrelix.vialattea.ar.db.DBClass;
import eu.fenrelix.vialattea.ar.interfaces.TaskEnded;
import eu.fenrelix.vialattea.ar.tasks.ExportTracceTask;
import eu.fenrelix.vialattea.ar.tools.ToolNomeDescrizioneTraccia;
import eu.fenrelix.vialattea.ar.utils.FlurryUtils;
import eu.fenrelix.vialattea.ar.utils.GpxUtils;
import eu.fenrelix.vialattea.ar.utils.StorageUtils;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

import it.obvaria.gpslib.beans.TrackDataBean;
import it.obvaria.gpslib.utils.ConvertUtils;
import it.obvaria.gpslib.utils.LibGPSUtils;
import it.obvaria.gpslib.utils.LibUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

public class VediTraccia extends CustomActivity 
{
	

	/**
	 * Track id for the email path; EmailTraccia sets it before the export starts so
	 * SpedisciEmail_Track can parse it with Integer.valueOf once the task ends.
	 */
	String idTraccia;
	ArrayList<Hashtable<String, String>> mArrTipoAllenamento;
	ArrayList<Hashtable<String, String>> mArrTipoPrivacy;
	/**
	 * Distance read from distance_km, truncated to three decimals by CaricaDati; feeds the shown
	 * distance, the average speed and the map extras.
	 */
	private double distance;
	/**
	 * End timestamp from end_time_ts; when it is zero or negative the end time is shown as "-".
	 */
	private long m_endTS;
	/**
	 * Formatted positive elevation gain with its unit label, kept so ApriGoogleMap can pass it as
	 * the GAIN extra prefixed with "+ ".
	 */
	private String elevPos;
	/**
	 * Formatted total duration, or "-" when start_time_ts is not positive; passed to the map
	 * screen as DURATION.
	 */
	private String duration;
	
	/**
	 * Code of the "internet needed" prompt; confirming it reopens the map with the online check
	 * skipped.
	 */
	private static final int DIALOG_CODE_MAPPA_GOOGLE = 70;

	
    private static final int DIALOG_SALVATAGGIO_OK = 20;
    private static final int DIALOG_CONFERMI_CANCELLAZIONE = 30; 
    /**
     * Shown after a successful deletion; like DIALOG_SALVATAGGIO_OK, confirming it returns
     * ACTION_SAVED_OR_DELETED to the caller and closes the screen.
     */
    private static final int DIALOG_EXPORT_TRACK_OK = 50;
    public static final String ACTION_SAVED_OR_DELETED = "saved_or_deleted";
    public static final String RETURNED_ACTION = "returnedAction";
    /**
     * Extra key that carries the track id both into this screen and on into the map screen.
     */
    public static final String ID_TRACK = "IdTrack";
    
	public static final int DIALOG_RESULT_MODIFY_TRACK = 10;
    
	/**
	 * Id of the track on screen; it is concatenated unquoted into every SQL string below, so it
	 * must stay a plain integer text.
	 */
	private String mIdTrack="";
	public boolean m_isPortrait = false;


	@Override  
	public void onCreate(Bundle savedInstanceState) 
	{  
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler for uncaught exceptions, not only this
		// activity's thread.
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		
		// Window features must be requested before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		FlurryUtils.flurryOnEvent("VediTraccia" + (m_isPortrait ? "Portrait" : ""), null);
	
		setContentView(R.layout.veditraccia);
		
		CaricaDati();
    }


	

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Re-inflating the layout discards the previous views, so CaricaDati must run again to
		// refill them.
		setContentView(R.layout.veditraccia);
		
		CaricaDati();
	}




	/**
	 * Opens the database here and closes it in finally; any exception (empty table, unparsable
	 * number) is only printed, leaving the views not yet filled as inflated.
	 */
	public void CaricaDati()
	{
		m_db = new DBClass(getApplicationContext());
		m_db.OpenDb();
		
		try
		{
		 	String idPassato = m_parametriPassati.getString(ID_TRACK);
		 	// Only an optional minus followed by digits is accepted after trimming: " 42 " becomes
		 	// "42", while "42a" or null becomes null and triggers the newest-track fallback below.
		 	mIdTrack = isNumericId(idPassato) ? idPassato.trim() : null;
		 	
		 	//Se la traccia non è più sul DB, prendi l'ultima come default
		 	if(mIdTrack == null || m_db.ExecuteQuery("select 1 from GpsTrkTesta where id_track = " + mIdTrack).size()==0)
		 	{
		 		// Takes the highest id; if the table is empty, get(0) throws and the catch leaves
		 		// the screen unfilled.
		 		mIdTrack = m_db.ExecuteQuery("select id_track from GpsTrkTesta order by id_track desc").get(0).get("id_track");
		 	}
		 	
		 	m_arrDati = m_db.FastExecuteQuery("select * from GpsTrkTesta where id_track = " + mIdTrack);
		 	
		 	// Header values arrive as strings; parseLong throws on empty or non-numeric text,
		 	// which aborts the rest of the filling.
		 	long paused_ms = Long.parseLong(getFirstValue("paused_ms"));
			long start_ts = Long.parseLong(getFirstValue("start_time_ts")); 
			String sDateStart = GpxUtils.getStringDate(start_ts);
			String oraIni = GpxUtils.getStringDateTime(start_ts);
			// Keeps the text from the first space on, i.e. the time part with its leading space;
			// without a space indexOf gives -1 and substring throws.
			oraIni = oraIni.substring(oraIni.indexOf(" "));
			
			m_endTS = Long.parseLong(getFirstValue("end_time_ts"));
			String oraFin = GpxUtils.getStringDateTime(m_endTS);
			oraFin = oraFin.substring(oraFin.indexOf(" "));
			
			//DISTANCE
			BigDecimal big = new BigDecimal(getFirstValue("distance_km"));
			// Scaling by 1000 and taking longValue truncates to thousandths before the division
			// below: "12.34567" gives 12345, then 12.345.
			distance = (big.multiply(new BigDecimal(1000))).longValue();
			distance /=1000;
			
			// Elevations are truncated to whole values by longValue before unit conversion, e.g.
			// 153.9 becomes 153.
			ConvertUtils cUti = new ConvertUtils(ProjectConstants.getUnitSystem());
			BigDecimal big1 = new BigDecimal(getFirstValue("elevpos"));
			elevPos = (cUti.GetConvertedElevationOnString(big1.longValue())) + " " + getLabelMtFeet();
			BigDecimal big2 = new BigDecimal(getFirstValue("elevneg"));
			String elevNeg = (cUti.GetConvertedElevationOnString(big2.longValue())) + " " + getLabelMtFeet();
			BigDecimal big3 = new BigDecimal(getFirstValue("maxele"));
			String elevMax = (cUti.GetConvertedElevationOnString(big3.longValue())) + " " + getLabelMtFeet();
			BigDecimal big4 = new BigDecimal(getFirstValue("minele"));
			String elevMin = (cUti.GetConvertedElevationOnString(big4.longValue())) + " " + getLabelMtFeet();
			
			//SPEED
			String avgSpeed= (cUti.GetConvertedDistanceOnString(LibGPSUtils.getSpeed(start_ts, Long.parseLong(getFirstValue("end_time_ts")), paused_ms, (float)distance))) + " "+getLabelKmMilesPerHour();
			
			m_lu.TextView_SetText(fV(R.id.txtNome), getFirstValue("name"));
			m_lu.TextView_SetText(fV(R.id.txtDescrizione), getFirstValue("description"));
			// A non-positive start timestamp marks a track without timing data; date, times,
			// durations and average speed then all show "-".
			m_lu.TextView_SetText(fV(R.id.txtDataTraccia), start_ts>0 ? sDateStart:"-");
			
			m_lu.TextView_SetText(fV(R.id.txtOraInizio), start_ts>0 ? oraIni:"-");
			m_lu.TextView_SetText(fV(R.id.txtOraFine), m_endTS>0 ? oraFin:"-");
			
			duration = start_ts>0 ? GpxUtils.getDuration(Long.parseLong(getFirstValue("start_time_ts")), Long.parseLong(getFirstValue("end_time_ts"))) : "-";
			m_lu.TextView_SetText(fV(R.id.txtDurata), duration);
				
			m_lu.TextView_SetText(fV(R.id.txtInSosta), start_ts>0 ? GpxUtils.getDuration(paused_ms):"-");
			// Running time reuses getDuration with the end argument reduced by paused_ms: with end
			// 4,600,000 and paused 600,000 the second argument is 4,000,000.
			m_lu.TextView_SetText(fV(R.id.txtInMarcia), start_ts>0 ? GpxUtils.getDuration(Long.parseLong(getFirstValue("start_time_ts")), Long.parseLong(getFirstValue("end_time_ts"))-paused_ms):"-");
			
			m_lu.TextView_SetText(fV(R.id.txtDistanzaPercorsa), (cUti.GetConvertedDistanceOnString(distance)) + " "+getLabelKmMiles());
			m_lu.TextView_SetText(fV(R.id.txtMedia), start_ts>0 ? avgSpeed:"-");  
			
			m_lu.TextView_SetText(fV(R.id.txtDislivello), elevPos);
			m_lu.TextView_SetText(fV(R.id.txtDislivelloNegativo), elevNeg);
			m_lu.TextView_SetText(fV(R.id.txtDislivelloMax), elevMax);
			m_lu.TextView_SetText(fV(R.id.txtDislivelloMin), elevMin);
			
			// Counts the points stored for the same id, read back through the alias "righe".
			ArrayList<Hashtable<String, String>> arrNumPunti = m_db.FastExecuteQuery("select count(id_trkpt) righe from GpsTrkRighe where id_track = " + mIdTrack);
		   	String numPunti = arrNumPunti.get(0).get("righe");
		   	m_lu.TextView_SetText(fV(R.id.txtNumPunti), numPunti);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, including after an exception thrown while filling.
			m_db.CloseDb();	
		}
			
	}

	
	@Override  
    public void ButtonClickHandler(View v)  
	{  
		super.ButtonClickHandler(v);
		
		switch (v.getId()) 
		{
			case R.id.btnMappa:
				ApriGoogleMap(true);
				break;
				
			case R.id.btnEmail:
				EmailTraccia(mIdTrack);
				break;
				
				 
			case R.id.btnDelete:
				// Deletion waits for confirmation, which comes back through DialogPressedButtonOk
				// with DIALOG_CONFERMI_CANCELLAZIONE.
				ShowTwoButtonsDialog(getString(R.string.dialog_confermi_cancellazione_traccia), getString(R.string.buttons_elimina), getString(R.string.buttons_no), DIALOG_CONFERMI_CANCELLAZIONE);
				break; 
				
			// Tapping either the label or the value of the name opens the same editor.
			case R.id.labelNome:
			case R.id.txtNome:
				ApriInsNome();
				break;   
				
			case R.id.labelDescrizione:
			case R.id.txtDescrizione:
				ApriInsDescrizione();
				break;     
			
				
		}
		
	}
	
	@Override
	public void MenuButtonPressed() 
	{
		super.MenuButtonPressed();
	}
	

	
	/**
	 * checkOnLine false skips the connectivity test; DialogPressedButtonOk uses it after the user
	 * accepts the offline prompt.
	 */
	private void ApriGoogleMap(boolean checkOnLine)
	{
		if (!isOnline() && checkOnLine)
			ShowTwoButtonsDialog(getString(R.string.dialog_connessione_internet_necessaria_per_mappa), getString(R.string.buttons_ok), getString(R.string.buttons_chiudi), DIALOG_CODE_MAPPA_GOOGLE);
		else
		{
			Intent i;
		
			// Picks the rotating map screen when rotation is allowed, else the portrait one; both
			// receive the same extras.
			if(isDisplayRotationAllowed())
			{
				i = new Intent(getApplicationContext(), VediTracciaSuMappa.class);
			}
			else
			{
				i = new Intent(getApplicationContext(), VediTracciaSuMappaPortrait.class);			
			}
			
			i.putExtra(ID_TRACK, mIdTrack);

			ConvertUtils cUti = new ConvertUtils(ProjectConstants.getUnitSystem());
			i.putExtra(VediTracciaSuMappa.MILEAGE, (cUti.GetConvertedDistanceOnString(distance)) + " "+getLabelKmMiles());			
			i.putExtra(VediTracciaSuMappa.GAIN, "+ " + elevPos);
			i.putExtra(VediTracciaSuMappa.DURATION, duration);
			i.putExtra(VediTracciaSuMappa.NAME_TRACK, m_lu.View_getText(fV(R.id.txtNome)));
			
			// Every child screen is started with request code 0, so onActivityResult can tell them
			// apart only by result code.
			startActivityForResult(i, 0);
		}
	}

	
	private void ApriInsNome()
	{
		// The editor gets only the NAME extra here and only DESCRIPTION in ApriInsDescrizione; its
		// result code tells onActivityResult which field changed.
		Intent i = new Intent(getApplicationContext(), ToolNomeDescrizioneTraccia.class);
		i.putExtra(ToolNomeDescrizioneTraccia.NAME, m_lu.View_getText(fV(R.id.txtNome)));
		
		startActivityForResult(i, 0);
	}
	
	

	
	private void ApriInsDescrizione()
	{
		Intent i = new Intent(getApplicationContext(), ToolNomeDescrizioneTraccia.class);
		i.putExtra(ToolNomeDescrizioneTraccia.DESCRIPTION, m_lu.View_getText(fV(R.id.txtDescrizione)));
		
		startActivityForResult(i, 0);
	}
	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		String val;
		
		// Any result code other than the two editor confirmations changes nothing.
		switch(resultCode)
		{
			// name edited
			case DIALOG_RESULT_CONFIRM1:
				val = data.getExtras().getString(ToolNomeDescrizioneTraccia.RETURNED_VALUE);
				m_lu.TextView_SetText(fV(R.id.txtNome), val);
				// Saves at once, without the confirmation dialog, so the edit persists even if the
				// screen is left straight away.
				SalvaDati(false);
				break;
				
			// description edited
			case DIALOG_RESULT_CONFIRM2:
				val = data.getExtras().getString(ToolNomeDescrizioneTraccia.RETURNED_VALUE);
				m_lu.TextView_SetText(fV(R.id.txtDescrizione), val);
				SalvaDati(false);
				break;
		}
	}
	
	


	/** Spedisci email con l'allenamento efffettuato**/
	private void SpedisciEmail_Track()
	{
		// Builds the message from the freshly exported track data; the attachment name is the
		// track name with spaces turned into underscores, e.g. "Giro lago" gives "Giro_lago.gpx"
		// before CleanFileName.
		GpxUtils gpxUtils = new GpxUtils(m_db);
		
		TrackDataBean trackBean = gpxUtils.GetTrackData(Integer.valueOf(idTraccia), ProjectConstants.getUnitSystem(), getApplicationContext());
	
		String NomeFile = LibUtils.CleanFileName(trackBean.getNome().replace(' ', '_') + ".gpx");
		

		EmailAttachmentBean attach = new EmailAttachmentBean();
		attach.setContentType("application/gpx+xml");
		attach.setFilePath(StorageUtils.GPS_FOLDER);
		attach.setFileName(NomeFile);
		
		String body = getString(R.string.label_dettaglio_traccia) + "\n";
		body += getString(R.string.label_dataallenamento) + ": " + trackBean.getDataInizio() + "\n"; 
		body += getString(R.string.label_nome_lcase) + ": " + trackBean.getNome() + "\n";  
		
		// The description line is added only when the description is non-empty.
		if(!trackBean.getDescrizione().equals(""))
			body += getString(R.string.label_descrizione) + ": " + trackBean.getDescrizione() + "\n"; 
		 
		body += getString(R.string.label_distanzapercorsa_lcase) + ": " + trackBean.getDistance() + "\n"; 
		body += getString(R.string.label_durata) + ": " + trackBean.getDuration() + "\n"; 
		body += getString(R.string.label_in_marcia) + ": " + trackBean.getRunningTime() + "\n"; 
		body += getString(R.string.label_in_sosta) + ": " + trackBean.getIdleTime() + "\n"; 
		body += getString(R.string.label_media) + ": " + trackBean.getAverage() + "\n"; 
		body += getString(R.string.label_dislivello_negativo) + ": " + trackBean.getVertGainDown(); 
		 
		// A start date of "-" means no timing data, so the subject stays empty instead of starting
		// with "-".
		String subj = trackBean.getDataInizio().equals("-") ? "" : trackBean.getDataInizio() + " - " + trackBean.getNome();
		 
		SendEmail(subj, body, attach);
	}
	
	
	
	@Override
	public void DialogPressedButtonOk(int _dialogCode)
	{
		super.DialogPressedButtonOk(_dialogCode);
		
		switch(_dialogCode)
		{
			case DIALOG_SALVATAGGIO_OK:
			case DIALOG_EXPORT_TRACK_OK:
				// The action is put on the launching intent, which is handed back as the result
				// before the screen finishes.
				getIntent().putExtra(RETURNED_ACTION, ACTION_SAVED_OR_DELETED);
				setResult(DIALOG_RESULT_CONFIRM, getIntent());
				
				Esci();
				break;
				
			case DIALOG_CODE_MAPPA_GOOGLE:
				ApriGoogleMap(false);
				break;
				
			case DIALOG_CONFERMI_CANCELLAZIONE:
				CancellaTraccia();
				break;
		}
	}
	
	
	
	
	private void EmailTraccia(String elencoTracce)
	{
		// Stored in a field because the task callback below reaches it later through
		// SpedisciEmail_Track.
		idTraccia = elencoTracce;

		m_window = getWindow();
		ShowSimpleProgressDialog();
		
		ExportTracceTask exportTask = new ExportTracceTask(elencoTracce, getApplicationContext());
		// The callback closes the progress dialog first, then emails on success or shows the
		// task's message on failure.
		exportTask.setTaskEnded(new TaskEnded(){
			@Override
			public void onTaskEnded(ResultBean result){
				
				CloseSimpleProgressDialog();
				
				if(result.isOk())
				{
					SpedisciEmail_Track();
				}
				else
					ShowOneButtonDialog(getString(R.string.dialog_export_non_completato) + "\n\n" + result.getMessage(), getString(R.string.buttons_ok));
			}
		});
		
		exportTask.execute(100);
	}
	
	
	private void CancellaTraccia()
	{
		GpxUtils gpxUtils = new GpxUtils(m_db);
		
		// On success the dialog carries DIALOG_EXPORT_TRACK_OK, so closing it reports the change
		// and finishes; the failure dialog carries no code and the screen stays open.
		if(gpxUtils.CancellaTracce(mIdTrack))
			ShowOneButtonDialog(getString(R.string.dialog_cancellazione_completata), getString(R.string.buttons_chiudi), DIALOG_EXPORT_TRACK_OK);
		else
			ShowOneButtonDialog(getString(R.string.dialog_cancellazione_non_completata), getString(R.string.buttons_chiudi));
	}
	
	
	 
    @Override
    public void onStart() 
    {
       super.onStart();
       // Starts the analytics session for this screen; onStop ends it.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() 
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
    
    @Override
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		// The screen finishes after the parent's back handling has run.
		Esci();
	}
    
    private void Esci()
    {  
    	finish(); 
    }
    
    private static boolean isNumericId(String value)
    {
    	// Leading and trailing spaces are ignored, so " 7 " passes, while "" and "1.5" fail.
    	return value != null && value.trim().matches("-?\\d+");
    }
   
    
    private void SalvaDati(boolean showDialog)
    {
    	// Single quotes are doubled so the text fits inside an SQL string literal, e.g. "l'alba"
    	// becomes "l''alba".
    	String name = m_lu.View_getText(fV(R.id.txtNome)).replace("'", "''");
    	String description = m_lu.View_getText(fV(R.id.txtDescrizione)).replace("'", "''");
    	
    	String sqlUpdate = "update GpsTrkTesta set name = '"+name+"', description = '"+description+"' where id_track = " + mIdTrack;
    	
    	m_db.FastExecuteUpdate(sqlUpdate);
    	
    	// With showDialog true, confirming the saved dialog would return ACTION_SAVED_OR_DELETED
    	// and close the screen; both callers pass false.
    	if(showDialog)
    		ShowOneButtonDialog(getString(R.string.dialog_dati_salvati), getString(R.string.buttons_chiudi), DIALOG_SALVATAGGIO_OK);
    }


}
