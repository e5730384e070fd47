/*
 * Holds one overlay bitmap with its position. DrawOnTop draws it, and Preview hit-tests it and
 * passes bitName to the touch listener.
 */
package eu.fenrelix.arlib.beans;

import android.graphics.Bitmap;

/**
 * A bitmap to draw on the overlay, under its name. posX and posY are the top-left corner for POI
 * labels and the centre for radar markers.
 */
public class BitBean {

	/**
	 * DrawOnTop skips any label or marker whose bitmap is null.
	 */
	private Bitmap bitmap;
	private String bitName;
	private String POIId;
	private int posX;
	private int posY;
	private float rotation;
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public String getBitName() {
		return bitName;
	}
	public void setBitName(String bitName) {
		this.bitName = bitName;
	}
	public void setPOIId(String POIId) {
		this.POIId = POIId;
	}
	public int getPosX() {
		return posX;
	}
	public void setPosX(int posX) {
		this.posX = posX;
	}
	public int getPosY() {
		return posY;
	}
	public void setPosY(int posY) {
		this.posY = posY;
	}
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}
}
