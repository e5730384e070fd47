/*
 * Draws CustomOverlayItem markers on a map and, on tap, shows a dialog describing the tapped
 * point. Items live in mOverlays, and ItemizedOverlay reads them back through size and createItem
 * after populate. A tap on a point of interest copies its POIBean fields into the m_ fields. The
 * Details button then passes those fields to SchedaPOI through ApriSchedaImpianto, so they hold
 * the last tapped point of interest.
 */
package eu.fenrelix.vialattea.ar.utils.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.ItemizedOverlay;

import eu.fenrelix.vialattea.ar.SchedaPOI;
import eu.fenrelix.vialattea.ar.flurry.Events;
import eu.fenrelix.vialattea.ar.poi.POITypes;
import eu.fenrelix.vialattea.ar.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MappaPOIOverlay extends ItemizedOverlay {
	
	String m_idImpianto = "";
	private ArrayList<CustomOverlayItem> mOverlays = new ArrayList<CustomOverlayItem>();
	private	String m_nomeImpianto = "";
	private String m_descImpianto = "";
	private	String m_statusImpianto = "";
	private String m_imgUrl = "";
	private String m_skiArea = "";
	private	int m_IdPointType = POITypes.POI_TYPE_ID_IMPIANTO;

	/**
	 * Used by onTap and ApriSchedaImpianto; only the two-argument constructor sets it.
	 */
	Context mContext;

	public MappaPOIOverlay(Drawable defaultMarker) {
		  // boundCenterBottom sets the marker bounds so the bottom centre of the drawable sits on
		  // the point.
		  super(boundCenterBottom(defaultMarker));
	}
	public MappaPOIOverlay(Drawable defaultMarker, Context context) {
		  super(boundCenterBottom(defaultMarker));
		  this.mContext = context;
	}

	public void addOverlay(CustomOverlayItem overlay) {
	    mOverlays.add(overlay);
	    // populate must run after each addition so the overlay rereads size and createItem;
	    // without it the new item is not drawn or tappable.
	    populate();
	}
	
	@Override
	protected CustomOverlayItem createItem(int i) {
	  return mOverlays.get(i);
	}
	
	@Override
	public int size() {
	  return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		CustomOverlayItem item = mOverlays.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		String title = item.getTitle();
		// A title containing "sei qui" marks the user's own position: it shows only the snippet,
		// adds no Details button and needs no POIBean.
		if (title.contains("sei qui"))
		{
			dialog.setTitle("You are here");			
			dialog.setMessage(item.getSnippet());
		}
		else
		{
			// Any other item must carry a POIBean, because its fields are read here with no null
			// check.
			this.m_nomeImpianto = title;
			m_statusImpianto = item.getPoiBean().getStatus();
			m_imgUrl = item.getPoiBean().getImgDetail();
			m_skiArea = item.getPoiBean().getSkiArea();
			m_IdPointType = item.getPoiBean().getIdPointType();
			
			switch (item.getPoiBean().getIdPointType()) {
				case POITypes.POI_TYPE_ID_IMPIANTO:
					dialog.setTitle(item.getPoiBean().getLiftType() + ": " + title);
					dialog.setMessage(item.getSnippet());
					m_descImpianto = item.getPoiBean().getDescr();
					
					break;
				case POITypes.POI_TYPE_ID_MONTAGNA:
					dialog.setTitle("Mountain: " + title);
					dialog.setMessage(item.getSnippet());
					m_descImpianto = item.getPoiBean().getDescr();
					break;
				default:
					// A non-empty description goes above the snippet with a blank line between.
					// Its newlines become <br> for the detail screen, so description "A" and
					// snippet "B" give "A<br><br>B".
					dialog.setTitle(title);
					String msg = ""; 
					if (!item.getPoiBean().getDescr().equals("")) {
						msg = item.getPoiBean().getDescr() + "\n\n" + item.getSnippet();
					} else {
						msg = item.getSnippet();
					}
					dialog.setMessage(msg);
					m_descImpianto = msg.replace("\n", "<br>"); 
					break;
			}
			dialog.setPositiveButton("Details", new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	    	ApriSchedaImpianto();
	    	    }
	    	});
		}
    	dialog.setNeutralButton("Back", null);
		dialog.show();
	    return true;
	  }
	
	private void ApriSchedaImpianto()
	{
		// aggiungo il flurri
		Map<String, String> map = new HashMap<String, String>();
		// The not-found marker value becomes an empty string and other values are trimmed; imgurl
		// and skiarea below follow the same rule.
		map.put("poi", m_skiArea.equals(DBUtils.VALORE_NON_TROVATO) ? "" : m_skiArea.trim());
		FlurryAgent.onEvent(Events.EVENT_SCHEDA_POI_FROM_MAP, map);
		
		// apro la scheda del poi
		Intent scheda = new Intent(this.mContext, SchedaPOI.class);
		scheda.putExtra("impianto",  this.m_nomeImpianto);
		scheda.putExtra("dati",  this.m_descImpianto);
		scheda.putExtra("status", this.m_statusImpianto);
		scheda.putExtra("imgurl", m_imgUrl.equals(DBUtils.VALORE_NON_TROVATO) ? "" : m_imgUrl.trim());
		scheda.putExtra("skiarea", m_skiArea.equals(DBUtils.VALORE_NON_TROVATO) ? "" : m_skiArea.trim());
		// The point type is sent as a string extra.
		scheda.putExtra("tipo_impianto", m_IdPointType + "");
		this.mContext.startActivity(scheda);
		
	}

}
