/*
 * Stores the three dilution-of-precision readings as text and gives each back as a double. Setters
 * ignore blank input, so each field keeps its last non-blank value and starts at "0". The double
 * getters parse the current text and return 0 when it is not a number.
 */
package it.obvaria.gpslib.beans;

public class DOPBean {

	String pdop = "0";
	String vdop = "0";
	String hdop = "0";

	public String getPdop() {

		return this.pdop;
	}

	public void setPdop(String _val) {

		// The trim only serves the blank test; the stored value keeps any surrounding spaces, and
		// a null argument throws.
		if (!_val.trim().equals("")) {
			this.pdop = _val;
		}
	}

	public String getVdop() {

		return this.vdop;
	}

	public void setVdop(String _val) {

		if (!_val.trim().equals("")) {
			this.vdop = _val;
		}
	}

	public String getHdop() {

		return this.hdop;
	}

	public void setHdop(String _val) {

		if (!_val.trim().equals("")) {
			this.hdop = _val;
		}
	}

	public double getDoublePdop() {

		double ret = 0D;
		try {
			ret = Double.parseDouble(this.pdop.equals("") ? "0" : this.pdop);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	public double getDoubleVdop() {

		double ret = 0D;
		try {
			ret = Double.parseDouble(this.vdop.equals("") ? "0" : this.vdop);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	public double getDoubleHdop() {

		double ret = 0D;
		try {
			ret = Double.parseDouble(this.hdop.equals("") ? "0" : this.hdop);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}
}
