/*
 * Map overlay for Google Maps API v1 that draws POI markers and, on tap, shows a dialog with the
 * item's details. Items go in through addOverlay, which calls populate so the base class rereads
 * them through size and createItem. A tap passes through onTap(GeoPoint), which fills in a missing
 * context before the base class hit-tests and calls onTap(int). That method stores the item's
 * position in curLoc, which the dialog's negative button hands to NavigateTo and, if that fails,
 * to NavigateToAlternate.
 */
package it.obvaria.gpslib.mapv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import it.obvaria.gpslib.beans.LibPOIBean;
import it.obvaria.gpslibrary.R;

import java.util.ArrayList;
import java.util.Locale;

public class LibMappaPOIOverlay extends ItemizedOverlay<LibCustomOverlayItem> {

	/**
	 * Needed by onTap(int) for the dialog builder and resources, and by both navigation methods to
	 * start activities.
	 */
	Context mContext;
	// variabili per la gestione dell'alert se clicco su un POI
	private Location curLoc;
	
	// font custom se presente
	Typeface mFont = null;
	
	// vettore con i punti calcolati
	private ArrayList<LibCustomOverlayItem> mOverlays = new ArrayList<LibCustomOverlayItem>();

	/**
	 * This constructor leaves mContext null; the first tap then takes the context of the map it
	 * lands on, from which onTap builds its dialog.
	 */
	public LibMappaPOIOverlay(Drawable defaultMarker) {
		// boundCenterBottom sets the marker's bounds so that its bottom centre sits on the item's
		// point.
		super(boundCenterBottom(defaultMarker));
	}
	
	public LibMappaPOIOverlay(Drawable defaultMarker,Context _ctx) {
		super(boundCenterBottom(defaultMarker));
		mContext = _ctx;
	}
	
	public void setFont( Typeface font ){
		mFont = font;
	}

	/**
	 * Populate runs on every call, so adding n items one by one runs it n times.
	 */
	public void addOverlay(LibCustomOverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}
	
	@Override
	protected LibCustomOverlayItem createItem(int i) {
		// The base class passes indexes from 0 to size()-1.
		return (mOverlays.get(i));
	}

	@Override
	public int size() {
		return (mOverlays.size());
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Set only when no constructor supplied a context. The base call then hit-tests and, on a
		// hit, calls onTap(int).
		if (mContext == null)
			mContext = mapView.getContext();
		return super.onTap(p, mapView);
	}

	@Override
	protected boolean onTap(int index) {
		LibCustomOverlayItem item = mOverlays.get(index);
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		// Overwritten on every tap, so navigation always targets the most recently tapped item.
		// Coordinates are in microdegrees: 45123456 / 1E6 gives 45.123456.
		curLoc = new Location("tap");
		curLoc.setLatitude( item.getPoint().getLatitudeE6() / 1E6 );
		curLoc.setLongitude( item.getPoint().getLongitudeE6() / 1E6 );
		
		LibPOIBean bean = item.getPoiBean();
		
		Resources res = mContext.getResources();
		
		dialog.setTitle( bean.getLabel() );
		String msg = "";
		
		// alert per i waypoint
		if( item.isWaypoint() ){
			// Waypoint text is the upper-cased symbol and the name, then description and comment
			// blocks only when they are non-empty, then latitude, longitude and altitude on
			// separate lines.
			msg = item.getSym().toUpperCase(Locale.getDefault());
			msg += "\n";
			msg += item.getName();
			msg += "\n\n";
			if( !item.getDesc().equals("") ){
				msg += res.getString(R.string.lib_label_descrizione)+":";
				msg += "\n";
				msg += item.getDesc();
				msg += "\n\n";
			}
			if( !item.getCmt().equals("") ){
				msg += res.getString(R.string.lib_label_commento)+":";
				msg += "\n";
				msg += item.getCmt();
				msg += "\n\n";
			}
			msg += bean.getLatitude();
			msg += "\n";
			msg += bean.getLongitude();
			msg += "\n";
			msg += bean.getAltitude();
		} else {
			// caso tracce, non modificare posizione!
			msg = bean.getDateTime();
			msg += "\n\n";
			msg += bean.getLatitude();
			msg += "\n";
			msg += bean.getLongitude();
			msg += "\n";
			msg += bean.getAltitude();
		}

		dialog.setMessage(msg);
		dialog.setPositiveButton( res.getString(R.string.lib_buttons_chiudi),  null );
		// The negative button carries the navigation action. The positive one has a null listener,
		// so it only closes the dialog.
		dialog.setNegativeButton( mContext.getString(R.string.lib_buttons_vai), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NavigateTo();
			}
		});

		Dialog dial = dialog.create();
		dial.show();
		
		// The font is applied after show, so the dialog's content views exist to be walked.
		if( mFont != null ){
			ViewGroup vg = (ViewGroup) dial.findViewById(android.R.id.content);
			setFont(vg, mFont );
		}

		return (true);
	}

	/**
	 * Walks the view tree depth-first: groups recurse and leaves are cast to TextView. Views that
	 * are not TextViews throw on the cast and are skipped by the empty catch. Buttons extend
	 * TextView, so they get the font too.
	 */
	private void setFont(ViewGroup group, Typeface font) {
		if( group!= null ){
		    int count = group.getChildCount();
		    View v;
		    for(int i = 0; i < count; i++) {
		    	v = group.getChildAt(i);
		        if(v instanceof ViewGroup)
		            setFont((ViewGroup)v, font);
		        else {
		            try {
		            	((TextView)v).setTypeface(font);
		            } catch(Exception e) {
		            }
		        }
		    }
		}
	}

	// Googlenavigation ...
	private void NavigateTo() {

		double lat = curLoc.getLatitude();
		double lon = curLoc.getLongitude();
		// startActivity throws when no app handles the google.navigation scheme, and control falls
		// through to the web map address.
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("google.navigation:ll=" + lat + "," + lon	+ "&mode=c"));
			mContext.startActivity(intent);
		} catch (Exception e) {
			NavigateToAlternate();
		}
	}
	
	// http://maps.google.com/maps?daddr=,
	private void NavigateToAlternate() {
		double lat = curLoc.getLatitude();
		double lon = curLoc.getLongitude();
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?daddr="+lat+","+lon));
			mContext.startActivity(intent);
		} catch (Exception e) {
			// Reached only when neither navigation intent could be started.
			Toast.makeText(mContext,mContext.getString(R.string.lib_message_toast_error_navigatore),Toast.LENGTH_SHORT).show();
		}
	}
}
