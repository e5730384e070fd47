/*
 * Layout handed to DrawOnTop.setPositioningBean. The radar and grid are given as resource ids,
 * which DrawOnTop decodes once and centres on posXradarCenter and posYradarCenter. The
 * visible-area wedge is given as a decoded bitmap placed by its top-left corner at posXradarArea
 * and posYradarArea. Every value must therefore be set before the bean is handed over, and later
 * changes to the two ids do not reach an existing DrawOnTop. Positions are screen pixels, and no
 * range is checked.
 */
package eu.fenrelix.arlib.beans;

import android.graphics.Bitmap;

/**
 * Resources, sizes and screen positions of the radar, its grid and its visible-area wedge, and
 * the border distances and default size of the buttons.
 */
public class PositioningControlsBean {

	private int IdRes_Radar;
	private int IdRes_RadarGrid;
	/**
	 * DrawOnTop draws bitmapRadarArea and does not read this id.
	 */
	private int IdRes_RadarVisibleArea;
	private int btnBorderRDistance;
	private int btnBorderBDistance;
	private int defBtnWidth;
	private int defBtnHeight;
	/**
	 * DrawOnTop draws the decoded bitmaps at their own size, not at these stored sizes.
	 */
	private int defRadarWidth;
	private int defRadarHeight;
	private int defRadarGridWidth;
	private int defRadarGridHeight;
	private int defRadarAreaWidth;
	private int defRadarAreaHeight;
	/**
	 * This point is also the pivot about which DrawOnTop turns the grid.
	 */
	private int posXradarCenter;
	private int posYradarCenter;
	private int posXradarArea;
	private int posYradarArea;
	/**
	 * When this is null, DrawOnTop draws no wedge.
	 */
	private Bitmap bitmapRadarArea;
	private int btnRotation;
	
	public int getIdRes_Radar() {
		return IdRes_Radar;
	}
	public void setIdRes_Radar(int idRes_Radar) {
		IdRes_Radar = idRes_Radar;
	}
	public int getIdRes_RadarGrid() {
		return IdRes_RadarGrid;
	}
	public void setIdRes_RadarGrid(int idRes_RadarGrid) {
		IdRes_RadarGrid = idRes_RadarGrid;
	}
	public int getIdRes_RadarVisibleArea() {
		return IdRes_RadarVisibleArea;
	}
	public void setIdRes_RadarVisibleArea(int idRes_RadarVisibleArea) {
		IdRes_RadarVisibleArea = idRes_RadarVisibleArea;
	}
	public int getBtnBorderRDistance() {
		return btnBorderRDistance;
	}
	public void setBtnBorderRDistance(int btnBorderRDistance) {
		this.btnBorderRDistance = btnBorderRDistance;
	}
	public int getBtnBorderBDistance() {
		return btnBorderBDistance;
	}
	public void setBtnBorderBDistance(int btnBorderBDistance) {
		this.btnBorderBDistance = btnBorderBDistance;
	}
	public void setDefBtnWidth(int defBtnWidth) {
		this.defBtnWidth = defBtnWidth;
	}
	public void setDefBtnHeight(int defBtnHeight) {
		this.defBtnHeight = defBtnHeight;
	}
	public int getDefRadarWidth() {
		return defRadarWidth;
	}
	public void setDefRadarWidth(int defRadarWidth) {
		this.defRadarWidth = defRadarWidth;
	}
	public int getDefRadarHeight() {
		return defRadarHeight;
	}
	public void setDefRadarHeight(int defRadarHeight) {
		this.defRadarHeight = defRadarHeight;
	}
	public void setDefRadarGridWidth(int defRadarGridWidth) {
		this.defRadarGridWidth = defRadarGridWidth;
	}
	public void setDefRadarGridHeight(int defRadarGridHeight) {
		this.defRadarGridHeight = defRadarGridHeight;
	}
	public void setDefRadarAreaWitdh(int defRadarAreaWidth) {
		this.defRadarAreaWidth = defRadarAreaWidth;
	}
	public int getDefRadarAreaHeight() {
		return defRadarAreaHeight;
	}
	public void setDefRadarAreaHeight(int defRadarAreaHeight) {
		this.defRadarAreaHeight = defRadarAreaHeight;
	}
	public int getPosXradarCenter() {
		return posXradarCenter;
	}
	public void setPosXradarCenter(int posXradarCenter) {
		this.posXradarCenter = posXradarCenter;
	}
	public int getPosYradarCenter() {
		return posYradarCenter;
	}
	public void setPosYradarCenter(int posYradarCenter) {
		this.posYradarCenter = posYradarCenter;
	}
	public int getPosXradarArea() {
		return posXradarArea;
	}
	public void setPosXradarArea(int posXradarArea) {
		this.posXradarArea = posXradarArea;
	}
	public int getPosYradarArea() {
		return posYradarArea;
	}
	public void setPosYradarArea(int posYradarArea) {
		this.posYradarArea = posYradarArea;
	}
	public Bitmap getBitmapRadarArea() {
		return bitmapRadarArea;
	}
	public void setBitmapRadarArea(Bitmap bitmapRadarArea) {
		this.bitmapRadarArea = bitmapRadarArea;
	}
	/** Degrees the controls are turned by; 0 means not turned. */
	public int getBtnRotation() {
		return btnRotation;
	}
}
