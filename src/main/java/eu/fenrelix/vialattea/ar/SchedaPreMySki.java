/*
 * Edits the ski-pass identifiers kept in the configuration table and opens SchedaMySki with a URL
 * built from them. CaricaDati fills five fields from the table at creation. Pressing btnMySki
 * requires a connection, then runs DatiOK, SalvaDati and LanciaMySki in that order, each only if
 * the previous step passed, so the URL is built only from values that were validated and written
 * back.
 */
package eu.fenrelix.vialattea.ar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;

import eu.fenrelix.vialattea.ar.baseclasses.CustomActivity;
import eu.fenrelix.vialattea.ar.utils.SuperExceptionHandler;

public class SchedaPreMySki extends CustomActivity {

	@Override
	public void onStart() 
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new SuperExceptionHandler());
		
		flurryInsertActivity("SchedaPreMySki");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,               
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		
    	setContentView(R.layout.scheda_premyski_landscape);

        
    	CaricaDati();

	}

	private void CloseMe()
	{
		finish();
	}
	
	public void BackButtonPressed()
	{
		super.BackButtonPressed();
		CloseMe();
	}
	
	private void CaricaDati()
	{
		String pos;
		String serie;
		String wtp;
		String wtpcrc;
		String wtpaccnum;
		
		// Loads the configuration table into m_arrDati; the getFirstValue calls below take their
		// values from these rows.
		m_arrDati = m_db.FastExecuteQuery("select * from configuration");
		
		pos= getFirstValue("skipassPOS");
		serie = getFirstValue("skipassSERIE");
		wtp =  getFirstValue("skipassWTP");
		wtpcrc =  getFirstValue("skipassWTPCRC");
		wtpaccnum = getFirstValue("skipassWTPACCNUM");
		
		View edt;
		
		edt = fV(R.id.skipassPos);
		m_lu.EditText_SetText(edt, pos);
		
		edt = fV(R.id.skipassSerie);
		m_lu.EditText_SetText(edt, serie);
		
		edt = fV(R.id.skipassWTP);
		m_lu.EditText_SetText(edt, wtp);
		
		edt = fV(R.id.skipassWTPCRC);
		m_lu.EditText_SetText(edt, wtpcrc);
		
		edt = fV(R.id.skipassWTPACCNUM);
		m_lu.EditText_SetText(edt, wtpaccnum);
	}

	
	public void ButtonClickHandler(View v)
	{
		super.ButtonClickHandler(v);
		
		switch (v.getId())
		{
			case R.id.btnMySki:
			{
				// The check comes first so nothing is validated or saved when the following page
				// could not load anyway.
				if (isOnline() == false)
				{
					MessageToast("An internet connection is needed to proceed");
					return;
				}
				
				// A failed validation has already shown its toast; a failed update skips the
				// launch without any message.
				if (DatiOK() == true)
				{
					if (SalvaDati() == true)
						LanciaMySki();
				}
				
				break;
			}
			case R.id.btnBack:
			{
				CloseMe();
				break;
			}
		}
	}
	
	private boolean SalvaDati()
	{
		View edt;
		String pos;
		String serie;
		String wtp;
		String wtpcrc;
		String wtpaccnum;
		
		edt = fV(R.id.skipassPos);
		pos = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassSerie);
		serie = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassWTP);
		wtp = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassWTPCRC);
		wtpcrc = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassWTPACCNUM);
		wtpaccnum = m_lu.View_getText(edt);
		
		// Single quotes are doubled so a value such as O'Neil is written as O''Neil inside the
		// literal. The statement has no WHERE clause, so it sets these columns on every row of
		// configuration.
		String sql = "";
		sql = "update configuration set ";
		sql += " skipassPos = '" + pos.replace("'", "''") + "'";
		sql += ",skipassSerie = '" + serie.replace("'", "''") + "'";
		sql += ",skipassWTP = '" + wtp.replace("'", "''") + "'";
		sql += ",skipassWTPCRC = '" + wtpcrc.replace("'", "''") + "'";
		sql += ",skipassWTPACCNUM = '" + wtpaccnum.replace("'", "''") + "'";
		
		return m_db.FastExecuteUpdate(sql);
	}
	
	private boolean DatiOK()
	{
		boolean res = true;
		
		View edt;
		String pos;
		String serie;
		
		edt = fV(R.id.skipassPos);
		pos = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassSerie);
		serie = m_lu.View_getText(edt);
		
		// Rejects exactly one empty value of the pair: pos "12" with serie "" shows the toast and
		// returns false, while both empty or both filled pass. The three W fields are not checked
		// here.
		if ((pos.equals("") && serie.equals("") == false)
				|| (pos.equals("") == false && serie.equals("")))
		{
			MessageToast("Please fill or blank both " + getString(R.string.label_cassaserie) + " values.");
			res = false;
		}
		
		return res;
	}
	
	private void LanciaMySki()
	{
		View edt;
		String pos;
		String serie;
		String wtp;
		String wtpcrc;
		String wtpaccnum;
		
		edt = fV(R.id.skipassPos);
		pos = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassSerie);
		serie = m_lu.View_getText(edt);

		edt = fV(R.id.skipassWTP);
		wtp = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassWTPCRC);
		wtpcrc = m_lu.View_getText(edt);
		
		edt = fV(R.id.skipassWTPACCNUM);
		wtpaccnum = m_lu.View_getText(edt);
		
		String url;
		
		// Any non-empty W field selects the W query even when pos and serie are filled too.
		// Example: wtp "" and wtpcrc "77" give "&w=&wc=77", because w is always appended while wc
		// and wan are added only when non-empty.
		if ((wtp + wtpcrc + wtpaccnum).equals("") == false)
		{
			// Priorità al W
			url = getString(R.string.UrlPerfCheckConDati);
			url += "&w=" + Uri.encode(wtp);
			if (wtpcrc.equals("") == false)
				url += "&wc=" + Uri.encode(wtpcrc);
			if (wtpaccnum.equals("") == false)
				url += "&wan=" + Uri.encode(wtpaccnum);
		}
		else
		{
			// Reached only when all W fields are empty; a single non-empty value of pos or serie
			// sends both c and s, one possibly empty, and with nothing filled the URL without data
			// is used.
			if ((pos + serie).equals("") == false)
			{
				url = getString(R.string.UrlPerfCheckConDati);
				url += "&c=" + Uri.encode(pos);
				url += "&s=" + Uri.encode(serie);
			}
			else
				url = getString(R.string.UrlPerfCheckSenzaDati);
		}
		
		Intent intnt = new Intent(this, SchedaMySki.class);
		intnt.putExtra(SchedaMySki.KEY_URL_VALUE, url);
		startActivity(intnt);
	}

}
