/*
 * Carries three values as one object: a description string and two ints, one for an orientation
 * and one for a button rotation.
 */
package eu.fenrelix.vialattea.ar.beans;

public class OrientationLayoutBean {
	String wantedOrientationDesc;
	/**
	 * Both int fields default to 0 until set, and no unit or range is checked by the setters, so
	 * callers must agree on the meaning of the values.
	 */
	int wantedOrientation;
	int wantedButtonRotation;
	public String getWantedOrientationDesc() {
		return wantedOrientationDesc;
	}
	public void setWantedOrientationDesc(String wantedOrientationDesc) {
		this.wantedOrientationDesc = wantedOrientationDesc;
	}
	public int getWantedOrientation() {
		return wantedOrientation;
	}
	public void setWantedOrientation(int wantedOrientation) {
		this.wantedOrientation = wantedOrientation;
	}
	public int getWantedButtonRotation() {
		return wantedButtonRotation;
	}
	public void setWantedButtonRotation(int wantedButtonRotation) {
		this.wantedButtonRotation = wantedButtonRotation;
	}
}
