/*
 * Reads and writes Android form widgets and maps a sensor angle to layout values. The text setters
 * render HTML and show the VALORE_NON_TROVATO sentinel as empty. Spinner_Carica fills a Spinner
 * from rows of hashtables and can prepend a blank row, recording that in the view tag. The Spinner
 * set and get methods read that tag to shift positions by one. The EditText helpers switch the
 * input type and digit filters, and the orientation methods use the default display orientation
 * passed to the constructor to pick between two mapping tables.
 */
package eu.fenrelix.vialattea.ar.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import eu.fenrelix.vialattea.ar.R;
import eu.fenrelix.vialattea.ar.beans.OrientationLayoutBean;

import it.cap.java.CapUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class LayoutUtils {
	
	/**
	 * Sentinel text that the three HTML setters replace with an empty string before rendering.
	 */
	public static final String VALORE_NON_TROVATO = "NotFound!!";
	/**
	 * Stored as the Spinner's tag when a blank first row is prepended; the Spinner set and get
	 * methods compare the tag with it and offset positions by one.
	 */
	public static final String FIRST_ROW_EMPTY = "FirstRowEmpty";
	/**
	 * Compared with Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_UNDEFINED to choose which
	 * table the orientation methods use.
	 */
	private int m_defaultDispOri = -1;
	
	public LayoutUtils(int _defaultDispOri){
		this.m_defaultDispOri = _defaultDispOri;
	}
	
	public void setListviewDivider(ListView list) {
		if (list != null) {
		
			// Transparent at both ends and grey (96,96,96) in the middle, so the 1-pixel divider
			// fades out toward the edges.
			GradientDrawable divider = new GradientDrawable(
					GradientDrawable.Orientation.RIGHT_LEFT,
					new int[] { Color.TRANSPARENT, Color.rgb(96, 96, 96),
							Color.TRANSPARENT });
			// setta il colore del divider
			list.setDivider(divider);
			// setta l'altezza del divider
			list.setDividerHeight(1);
		}
	}
	
	public String View_getText(View _v) {
		return View_getText(_v, false);
	}

	/**
	 * The view is cast to EditText first; if that cast fails, it is cast to TextView, and any
	 * other view leaves the text empty. A disabled view also yields empty text, and a null view
	 * throws NullPointerException. Example: an enabled field holding "  " with _wantZeroForEmpty
	 * true returns "0", because the text is trimmed before the check.
	 */
	public String View_getText(View _v, boolean _wantZeroForEmpty) {
		String st = "";
		try {
			if (_v.isEnabled())
				st = ((EditText) _v).getText().toString().trim();
		} catch (ClassCastException e) {
			try {
				if (_v.isEnabled())
					st = ((TextView) _v).getText().toString().trim();
			} catch (ClassCastException e1) {
				// not a text view: the text stays empty
			}
		}
		
		if(st.equals("")&&_wantZeroForEmpty)
			st="0";

		return st;
	}

	/**
	 * The sentinel becomes empty. Any other text is parsed as HTML, so "a &amp; b" shows "a & b"
	 * and tags style it. A null _text throws NullPointerException.
	 */
	public void TextView_SetText(View _v, String _text) {
		TextView tv = (TextView) _v;
		Spanned text = Html.fromHtml(_text
				.equals(LayoutUtils.VALORE_NON_TROVATO) ? "" : _text);
		tv.setText(text);
	}

	/**
	 * Returns the untrimmed text with any HTML styling spans dropped by toString.
	 */
	public String TextView_GetText(View _v) {
		TextView tv = (TextView) _v;
		return tv.getText().toString();
	}

	/**
	 * Uses the same sentinel and HTML handling as TextView_SetText.
	 */
	public void EditText_SetText(View _v, String _text) {
		EditText et = (EditText) _v;
		Spanned text = Html.fromHtml(_text
				.equals(LayoutUtils.VALORE_NON_TROVATO) ? "" : _text);
		et.setText(text);
	}

	public void CheckBox_SetText(View _v, String _text) {
		CheckBox ch = (CheckBox) _v;
		Spanned text = Html.fromHtml(_text
				.equals(LayoutUtils.VALORE_NON_TROVATO) ? "" : _text);
		ch.setText(text);
	}

	/**
	 * Builds one string per row, plus a leading "" when primaRigaVuota is true, and looks up each
	 * row's value with _key lowercased. The tag is only set in the blank-row case, so a later call
	 * without the blank row leaves an earlier tag unchanged.
	 */
	public void Spinner_Carica(ArrayList<Hashtable<String, String>> _arr,
			String _key, Context _ctx, View _view, boolean primaRigaVuota) {
		Spinner spin = (Spinner) _view;
		String[] arrSt = new String[_arr.size() + (primaRigaVuota ? 1 : 0)];
		int i;
		if (primaRigaVuota) {
			arrSt[0] = "";
			spin.setTag(FIRST_ROW_EMPTY);
		}
		// With the blank row, i runs from 1 to size and reads row i-1. Example: 3 rows give an
		// array of length 4, where slots 1..3 hold rows 0..2.
		for (i = 0 + (primaRigaVuota ? 1 : 0); i - (primaRigaVuota ? 1 : 0) < _arr
				.size(); i++) {
			arrSt[i] = DBUtils.getValue(_arr, i - (primaRigaVuota ? 1 : 0),
					_key.toLowerCase());
		}
		SpinnerAdapter adapter = new ArrayAdapter<String>(_ctx,
				R.layout.spinner_item, arrSt);
		spin.setAdapter(adapter);
	}

	/**
	 * Selects the first row whose _chiaveHash value equals _valore, adding 1 when the tag marks a
	 * blank first row. When nothing matches, the selection stays as it was. The key is used as
	 * given, not lowercased as in Spinner_Carica, and a row without the key throws
	 * NullPointerException at equals.
	 */
	public void Spinner_SetToValue(View _view,
			ArrayList<Hashtable<String, String>> _arr, String _chiaveHash,
			String _valore) {
		Spinner spin = (Spinner) _view;
		boolean primaRigaVuota = CapUtils.NullValue(spin.getTag()).equals(
				FIRST_ROW_EMPTY);
		for (int i = 0; i < _arr.size(); i++) {
			Hashtable<String, String> hash = _arr.get(i);

			String hashVal = hash.get(_chiaveHash);
			if (hashVal.equals(_valore)) {
				spin.setSelection(i + (primaRigaVuota ? 1 : 0));
				break;
			}
		}
	}

	/**
	 * Uses the same offset rule; _arr must list the non-blank items in the order the spinner was
	 * filled.
	 */
	public void Spinner_SetToValue(View _view, String[] _arr, String _valore) {
		Spinner spin = (Spinner) _view;
		boolean primaRigaVuota = CapUtils.NullValue(spin.getTag()).equals(
				FIRST_ROW_EMPTY);
		String string;
		for (int i = 0; i < _arr.length; i++) {
			string = _arr[i];
			if (string.equals(_valore)) {
				spin.setSelection(i + (primaRigaVuota ? 1 : 0));
				break;
			}
		}
	}

	public int Spinner_GetSelectedItemPosition(View _view) {
		Spinner spin = (Spinner) _view;
		return spin.getSelectedItemPosition();
	}

	/**
	 * Reverses the Spinner_Carica offset. Example: with a blank row, position 0 returns "" and
	 * position 2 returns row 1's value. No selection (-1) also returns "", and a row lacking the
	 * key returns null.
	 */
	public String Spinner_GetValue(View _view,
			ArrayList<Hashtable<String, String>> _arr, String _chiaveHash) {
		Hashtable<String, String> hash;
		String res = "";
		Spinner spin = (Spinner) _view;
		int selectedPosition = spin.getSelectedItemPosition();
		boolean primaRigaVuota = CapUtils.NullValue(spin.getTag()).equals(
				FIRST_ROW_EMPTY);

		if (selectedPosition != -1
				&& selectedPosition - (primaRigaVuota ? 1 : 0) >= 0) {
			hash = _arr.get(selectedPosition
					- ((primaRigaVuota) ? 1 : 0));
			res = hash.get(_chiaveHash);
		}

		return res;
	}

	/**
	 * Applies no blank-row offset, so _arr must hold exactly the spinner's items, including any
	 * leading "".
	 */
	public String Spinner_GetValue(View _view, String[] _arr) {
		String res = "";
		Spinner spin = (Spinner) _view;
		int selectedPosition = spin.getSelectedItemPosition();
		if (selectedPosition != -1) {
			res = _arr[selectedPosition];
		}
		return res;
	}

	public void EditText_SetDecimalNumber(View _editText) {
		EditText_SetNumeric(_editText, false, true);
	}

	public void EditText_SetDecimalNumber(View _editText, boolean _signed) {
		EditText_SetNumeric(_editText, _signed, true);
	}

	public void EditText_SetIntegerNumber(View _editText) {
		EditText_SetNumeric(_editText, false, false);
	}

	public void EditText_SetIntegerNumber(View _editText, boolean _signed) {
		EditText_SetNumeric(_editText, _signed, false);
	}

	/**
	 * The listener accepts digits, plus a leading minus when _signed is true and a decimal point
	 * when _decimal is true.
	 */
	private static void EditText_SetNumeric(View _editText, boolean _signed,
			boolean _decimal) {
		((EditText) _editText).setKeyListener(new DigitsKeyListener(_signed,
				_decimal));
	}

	/**
	 * The digit listener is installed after setInputType, which sets its own key listener, so the
	 * digit filter is the one that stays. TYPE_NULL on disable stops text entry through a
	 * keyboard.
	 */
	public void EditText_AbilitaDisabilitaNumeriInteri(View _view,
			boolean _abilita) {
		if (_view != null) {
			EditText _editText = (EditText) _view;
			_editText
					.setInputType(((_abilita) ? InputType.TYPE_CLASS_TEXT
							: InputType.TYPE_NULL));
			_editText.setGravity(Gravity.RIGHT);
			if (_abilita)
				EditText_SetIntegerNumber(_editText);
		}
	}

	/**
	 * Works like the integer variant with a decimal filter, and also centres the text vertically.
	 */
	public void EditText_AbilitaDisabilitaNumeriDecimali(View _view,
			boolean _abilita) {
		if (_view != null) {
			EditText _editText = (EditText) _view;
			_editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			_editText
					.setInputType(((_abilita) ? InputType.TYPE_CLASS_TEXT
							: InputType.TYPE_NULL));
			if (_abilita)
				EditText_SetDecimalNumber(_editText);
		}
	}

	/**
	 * Unlike the numeric variants, this one has no null check, so a null view throws.
	 */
	public void EditText_AbilitaDisabilitaTesto(View _view, boolean _abilita) {
		EditText _editText = (EditText) _view;
		_editText
				.setInputType(((_abilita) ? InputType.TYPE_CLASS_TEXT
						: InputType.TYPE_NULL));
	}

	/**
	 * Strips leading zeros but keeps a lone "0". Traces: "007" becomes "07" in the first loop,
	 * then "7"; "000" becomes "0" and is kept; "0.5" becomes ".5"; "" is returned unchanged.
	 */
	public String CleanNumber(String _num) {
		String ret = _num;

		while (ret.indexOf("00") != -1 && ret.startsWith("00")) {
			ret = ret.substring(1);
		}
		if (!ret.equals("0")) {
			while (ret.startsWith("0")) {
				ret = ret.substring(1);
			}
		}
		return ret;
	}
	
	/**
	 * Angle bands: [225,315) is LANDSCAPE BTN DX, [135,225) is PORTRAIT BTN UP, [45,135) is
	 * LANDSCAPE BTN SX, and anything else, including values below 0 or from 315 up, is PORTRAIT
	 * BTN DOWN. With a landscape or undefined default, the landscape bands give orientation 1 and
	 * rotations 90 and 270, and the portrait bands give orientation 0 and rotations 180 and 0.
	 * Example: 100 gives LANDSCAPE BTN SX, orientation 1, rotation 270.
	 */
	public OrientationLayoutBean getScreenOrientation(int orientation)
	{  
		OrientationLayoutBean ret = new OrientationLayoutBean(); 
		  
		int wantedOrientation = 0;
		int wantedButtonRotation = 0;
		String descOrientation = "";
		
		if ((m_defaultDispOri == Configuration.ORIENTATION_LANDSCAPE) || (m_defaultDispOri == Configuration.ORIENTATION_UNDEFINED) ) {
			         if(orientation>=225 && orientation<315){
			                descOrientation="LANDSCAPE BTN DX";
			                wantedOrientation = 1;
			                wantedButtonRotation = 90;
			        } else if(orientation>=45 && orientation<315) {
			                if(orientation>=135 && orientation<225){
			                        descOrientation="PORTRAIT BTN UP";  
			                        wantedOrientation = 0;
			                        wantedButtonRotation = 180;
			                }else if(orientation<135 && orientation>=45){
			                        descOrientation="LANDSCAPE BTN SX";
			                        wantedOrientation = 1;
			                        wantedButtonRotation = 270;
			                }
			        }else {
			                descOrientation="PORTRAIT BTN DOWN";
			                wantedOrientation = 0;
			                wantedButtonRotation = 0;
			        }
		}
		else 
		{
		        // For a portrait default, the flags swap (landscape bands give 0, portrait bands
		        // give 1) and the rotations become 0, 90, 180 and 270 for DX, UP, SX and DOWN.
		        if(orientation >= 225 && orientation<315){
		                descOrientation="LANDSCAPE BTN DX";
		                wantedOrientation = 0;
		                wantedButtonRotation = 0;
		        }
		        else if(orientation>=45 && orientation<315) {
		                if(orientation >= 135 && orientation<225){
		                        descOrientation="PORTRAIT BTN UP";
		                        wantedOrientation = 1;
		                        wantedButtonRotation = 90;
		                }else if (orientation < 135 && orientation >= 45){
		                        descOrientation="LANDSCAPE BTN SX";
		                        wantedOrientation = 0;
		                        wantedButtonRotation = 180;
		                }
		        }else {
		                descOrientation="PORTRAIT BTN DOWN";
		                wantedOrientation = 1;
		                wantedButtonRotation = 270;
		        }
		        
		          
		}

		ret.setWantedButtonRotation(wantedButtonRotation);
		ret.setWantedOrientation(wantedOrientation);
		ret.setWantedOrientationDesc(descOrientation);
		
		return ret;
	}

	/**
	 * Uses the same bands, descriptions and button rotations as getScreenOrientation, but
	 * wantedOrientation takes four values. With a landscape or undefined default, DX, UP, SX and
	 * DOWN give 2, 3, 0 and 1; otherwise they give 1, 2, 3 and 0. Example: 250 with a portrait
	 * default gives orientation 1 and rotation 0.
	 */
	public OrientationLayoutBean getScreenOrientationAR(int orientation)
	{  
		OrientationLayoutBean ret = new OrientationLayoutBean(); 
		  
		int wantedOrientation = 0;
		int wantedButtonRotation = 0;
		String descOrientation = "";
		
		if ((m_defaultDispOri == Configuration.ORIENTATION_LANDSCAPE) || (m_defaultDispOri == Configuration.ORIENTATION_UNDEFINED) ) {
			         if(orientation>=225 && orientation<315){
			                descOrientation="LANDSCAPE BTN DX";
			                wantedOrientation = 2;
			                wantedButtonRotation = 90;
			        } else if(orientation>=45 && orientation<315) {
			                if(orientation>=135 && orientation<225){
			                        descOrientation="PORTRAIT BTN UP";  
			                        wantedOrientation = 3;
			                        wantedButtonRotation = 180;
			                }else if(orientation<135 && orientation>=45){
			                        descOrientation="LANDSCAPE BTN SX";
			                        wantedOrientation = 0;
			                        wantedButtonRotation = 270;
			                }
			        }else {
			                descOrientation="PORTRAIT BTN DOWN";
			                wantedOrientation = 1;
			                wantedButtonRotation = 0;
			        }
		}
		else 
		{
		        if(orientation >= 225 && orientation<315)
		        {
		                descOrientation="LANDSCAPE BTN DX";
		                wantedOrientation = 1;
		                wantedButtonRotation = 0;
		        }
		        else if(orientation>=45 && orientation<315) 
		        {
		                if(orientation >= 135 && orientation<225)
		                {
		                        descOrientation="PORTRAIT BTN UP";
		                        wantedOrientation = 2;
		                        wantedButtonRotation = 90;
		                }
		                else if (orientation < 135 && orientation >= 45)
		                {
		                        descOrientation="LANDSCAPE BTN SX";
		                        wantedOrientation = 3;
		                        wantedButtonRotation = 180;
		                }
		        }
		        else 
		        {
		                descOrientation="PORTRAIT BTN DOWN";
		                wantedOrientation = 0;
		                wantedButtonRotation = 270;
		        }
		}

		ret.setWantedButtonRotation(wantedButtonRotation);
		ret.setWantedOrientation(wantedOrientation);
		ret.setWantedOrientationDesc(descOrientation);
		
		return ret;
	}	
}
