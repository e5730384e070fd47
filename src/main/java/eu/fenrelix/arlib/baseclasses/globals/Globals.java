/*
 * Static fields give the whole process one copy of each value, read and written through these
 * accessors without any instance. The request and close values are only stored here, and nothing
 * in this class acts on them.
 */
package eu.fenrelix.arlib.baseclasses.globals;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import eu.fenrelix.arlib.beans.DisplayInfosBean;
import eu.fenrelix.arlib.beans.SensorsBean;

/**
 * State shared by all screens: display data, POI download and load requests, refresh interval,
 * CPU speed, the shared sensors bean and the close flags.
 */
public class Globals {

	/**
	 * Both stay 0 until their setters are called; obtainDisplayObject does not set them.
	 */
	private static int m_screenWidth = 0;
	private static int m_screenHeight = 0;
	private static int m_POILabelFontSize = 15;
	private static int m_POILabelBackgroundImageId = 0;
	private static boolean m_downloadInProgress = false;
	private static int m_minutesRefreshPOIs = 0;
	private static int m_downloadPOIRequest = 0;
	private static boolean m_sqlLoadPOIRequest = false;
	private static boolean m_onCloseDialog = false;
	private static boolean m_forceClose = false;
	private static int m_maxMHZ = 0;
	private static SensorsBean m_sensors = null;
	private static String m_currFirstVisiblePosition = "";
	
	/**
	 * A new bean with the default display's width and height, landscape orientation (1) and the
	 * size class of the longer side: below 800 gives 0, 800 gives 1, 1024 gives 2, anything else 3.
	 */
	public static DisplayInfosBean obtainDisplayObject(Context _context)
	{
		// The display size follows the current rotation, so the longer side is used for the size
		// class.
		Display display = ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		DisplayInfosBean bean = new DisplayInfosBean();
		bean.setCurrentWidth(display.getWidth());
		bean.setCurrentHeight(display.getHeight());
		// This is always 1, whatever the actual rotation.
		bean.setCurrentOrientation(1);
		
		// Only exact matches give classes 1 and 2. 480x800 gives 1 and 600x1024 gives 2, but
		// 480x854 gives 3.
		int longSide = Math.max(display.getWidth(), display.getHeight());
		if (longSide < 800)
		{
			bean.setDisplaySize(0);
		}
		else if (longSide == 800)
		{
			bean.setDisplaySize(1);
		}
		else if (longSide == 1024)
		{
			bean.setDisplaySize(2);
		}
		else
		{
			bean.setDisplaySize(3);
		}
		return bean;
	}
	
	public static int getScreenWidth() {
		return m_screenWidth;
	}
	public static void setScreenWidth(int _width) {
		m_screenWidth = _width;
	}
	public static int getScreenHeight() {
		return m_screenHeight;
	}
	public static void setScreenHeight(int _height) {
		m_screenHeight = _height;
	}
	public static void setPOILabelFontSize(int _size) {
		m_POILabelFontSize = _size;
	}
	public static void setPOILabelBackgroundImageId(int _id) {
		m_POILabelBackgroundImageId = _id;
	}
	public static boolean isDownloadInProgress() {
		return m_downloadInProgress;
	}
	public static void setDownloadInProgress(boolean _inProgress) {
		m_downloadInProgress = _inProgress;
	}
	/** 0 means no periodic refresh. */
	public static void setMinutesRefreshPOIs(int _minutes) {
		m_minutesRefreshPOIs = _minutes;
	}
	public static long getMillisRefreshPOIs() {
		// The long literal makes the product long, so a large minute count cannot overflow int.
		// For example, 15 gives 900000.
		return m_minutesRefreshPOIs * 60000L;
	}
	/** 0 none, 1 changes only, 2 full download. */
	public static void setDownloadPOIRequest(int _request) {
		m_downloadPOIRequest = _request;
	}
	public static int getDownloadPOIRequested() {
		return m_downloadPOIRequest;
	}
	public static boolean isSqlLoadPOIRequested() {
		return m_sqlLoadPOIRequest;
	}
	public static void setSqlLoadPOIRequest(boolean _request) {
		m_sqlLoadPOIRequest = _request;
	}
	public static boolean isOnCloseDialog() {
		return m_onCloseDialog;
	}
	public static void setOnCloseDialog(boolean _onCloseDialog) {
		m_onCloseDialog = _onCloseDialog;
	}
	public static boolean isForceClose() {
		return m_forceClose;
	}
	public static void setForceClose(boolean _forceClose) {
		m_forceClose = _forceClose;
	}
	/** 0 when unknown. */
	public static int getMaxMHZ() {
		return m_maxMHZ;
	}
	public static void setMaxMHZ(int _maxMHZ) {
		m_maxMHZ = _maxMHZ;
	}
	/** The shared bean itself, not a copy: its location and heading keep being updated. */
	public static SensorsBean getSensors() {
		return m_sensors;
	}
	public static void setSensors(SensorsBean _sensors) {
		m_sensors = _sensors;
	}
	public static void setCurrFirstVisiblePosition(String _position) {
		m_currFirstVisiblePosition = _position;
	}
	/** -1 when none has been stored or it is not a number. */
	public static int getCurrFirstVisiblePosition() {
		try
		{
			// Integer.parseInt rejects null and non-numeric text, and both reach the catch.
			return Integer.parseInt(m_currFirstVisiblePosition);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
