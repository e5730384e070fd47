/*
 * Value holder filled by Globals.obtainDisplayObject; it is not updated afterwards when the
 * display rotates.
 */
package eu.fenrelix.arlib.beans;

/**
 * Screen width and height in pixels, orientation code (0..3) and size class (0 small .. 3 large).
 */
public class DisplayInfosBean {

	/**
	 * Pixels, as the display reported them when the bean was built.
	 */
	private int currentWidth;
	private int currentHeight;
	/**
	 * obtainDisplayObject always stores 1 here.
	 */
	private int currentOrientation;
	private int displaySize;
	
	public int getCurrentWidth() {
		return currentWidth;
	}
	public void setCurrentWidth(int currentWidth) {
		this.currentWidth = currentWidth;
	}
	public int getCurrentHeight() {
		return currentHeight;
	}
	public void setCurrentHeight(int currentHeight) {
		this.currentHeight = currentHeight;
	}
	public int getCurrentOrientation() {
		return currentOrientation;
	}
	public void setCurrentOrientation(int currentOrientation) {
		this.currentOrientation = currentOrientation;
	}
	public int getDisplaySize() {
		return displaySize;
	}
	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}
}
