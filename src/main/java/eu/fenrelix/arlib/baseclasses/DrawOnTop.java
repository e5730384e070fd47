/*
 * Draws onto a transparent Android view above the camera preview every time the view is
 * invalidated. The setters keep references to tables and beans that the caller still holds, so
 * changes made inside those objects appear on the next draw. onDraw draws the labels chosen by
 * getPOIBitsInDrawOrder, which Preview also uses for touch hit-testing. It then draws the radar
 * layers, but only after setPositioningBean has been called. Marker positions and the grid angle
 * come from a snapshot that is refreshed only after setTimeToStoreGrid(true).
 */
package eu.fenrelix.arlib.baseclasses;

import java.util.ArrayList;
import java.util.Hashtable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import eu.fenrelix.arlib.beans.BitBean;
import eu.fenrelix.arlib.beans.PositioningControlsBean;
import eu.fenrelix.arlib.beans.SensorsBean;

/**
 * Transparent overlay above the camera preview: the POI labels in distance order (nearest on
 * top), then the heading-up radar with its grid turned by the azimuth, the fixed visible-area
 * wedge and the radar markers. The radar markers and grid angle are taken over only when asked
 * (setTimeToStoreGrid), so they move about once a second.
 */
public class DrawOnTop extends View {

	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Display m_display = null;
	
	private PositioningControlsBean m_posBean = null;
	private Bitmap m_bitRadar = null;
	private Bitmap m_bitRadarGrid = null;
	
	private Hashtable<String, String> m_sortedVisiblePOIList = null;
	private Hashtable<String, BitBean> m_layoutBitmaps = null;
	private Hashtable<String, BitBean> m_radarMarkers = null;
	private SensorsBean m_sensors = null;
	
	/**
	 * Set by the caller and cleared by onDraw once the snapshot is refreshed, so one request gives
	 * exactly one refresh.
	 */
	private boolean m_timeToStoreGrid = false;
	/**
	 * Holds the same Hashtable object as m_radarMarkers at the last refresh. A table swapped in
	 * through setRadarMarkersBitmapHashtable shows only after the next refresh.
	 */
	private Hashtable<String, BitBean> m_storedRadarMarkers = null;
	private float m_storedAzimuth = 0;
	
	public DrawOnTop(Context _context)
	{
		super(_context);
	}
	
	public void setDisplay(Display _display) {
		m_display = _display;
	}
	
	public void setPositioningBean(PositioningControlsBean _posBean)
	{
		m_posBean = _posBean;
		// Both bitmaps are decoded once here, so ids changed in the bean later are ignored.
		// decodeResource returns null for an image it cannot decode, and onDraw checks for that.
		m_bitRadar = BitmapFactory.decodeResource(getContext().getResources(), _posBean.getIdRes_Radar());
		m_bitRadarGrid = BitmapFactory.decodeResource(getContext().getResources(), _posBean.getIdRes_RadarGrid());
	}
	
	public void setTimeToStoreGrid(boolean _timeToStoreGrid) {
		m_timeToStoreGrid = _timeToStoreGrid;
	}
	
	/** Keys "0".."n-1", values "distance|id", farthest first. */
	public void setSortedVisiblePOIList(Hashtable<String, String> _list) {
		m_sortedVisiblePOIList = _list;
	}
	
	public void setLayoutBitmapHashtable(Hashtable<String, BitBean> _bitmaps) {
		m_layoutBitmaps = _bitmaps;
	}
	
	public void setRadarMarkersBitmapHashtable(Hashtable<String, BitBean> _markers) {
		m_radarMarkers = _markers;
	}
	
	public void setCurrentSensors(SensorsBean _sensors) {
		m_sensors = _sensors;
	}
	
	/**
	 * The POI labels to draw, farthest first, following the sorted list by index. Ids without a
	 * label or bitmap, and repeated ids, are skipped.
	 */
	ArrayList<BitBean> getPOIBitsInDrawOrder()
	{
		ArrayList<BitBean> bits = new ArrayList<BitBean>();
		if (m_sortedVisiblePOIList == null || m_layoutBitmaps == null)
		{
			return bits;
		}
		// Only keys "0" through size-1 are looked up, and a missing key is skipped.
		int size = m_sortedVisiblePOIList.size();
		for (int i = 0; i < size; i++)
		{
			String value = m_sortedVisiblePOIList.get("" + i);
			if (value == null)
			{
				continue;
			}
			// indexOf gives -1 when there is no '|', so the whole value becomes the id. For
			// example, "350|12" gives "12".
			String id = value.substring(value.indexOf("|") + 1);
			// A "POI" entry wins over a "SKIAREA" entry with the same id.
			BitBean bit = m_layoutBitmaps.get("POI" + id);
			if (bit == null)
			{
				bit = m_layoutBitmaps.get("SKIAREA" + id);
			}
			// BitBean has no equals, so contains compares references. The same bean reached
			// through two indexes is kept once, at its first and farther position.
			if (bit != null && bit.getBitmap() != null && !bits.contains(bit))
			{
				bits.add(bit);
			}
		}
		return bits;
	}
	
	@Override
	protected void onDraw(Canvas _canvas)
	{
		super.onDraw(_canvas);
		
		// Labels are drawn before the radar, so the radar layers cover any label under them.
		for (BitBean bit : getPOIBitsInDrawOrder())
		{
			_canvas.drawBitmap(bit.getBitmap(), bit.getPosX(), bit.getPosY(), m_paint);
		}
		
		if (m_posBean == null)
		{
			return;
		}
		
		// The snapshot is also taken while none exists yet. If m_radarMarkers is still null, it
		// stays null and the snapshot is retried on every draw.
		if (m_timeToStoreGrid || m_storedRadarMarkers == null)
		{
			m_storedRadarMarkers = m_radarMarkers;
			if (m_sensors != null)
			{
				m_storedAzimuth = m_sensors.getAzimuth();
			}
			m_timeToStoreGrid = false;
		}
		
		int centerX = m_posBean.getPosXradarCenter();
		int centerY = m_posBean.getPosYradarCenter();
		
		if (m_bitRadar != null)
		{
			// The bitmap is centred on the radar centre. A 120x120 bitmap at centre (100, 400)
			// starts at (40, 340).
			_canvas.drawBitmap(m_bitRadar, centerX - m_bitRadar.getWidth() / 2, centerY - m_bitRadar.getHeight() / 2, m_paint);
		}
		
		// the radar is heading-up, so the grid turns against the heading to keep north in place
		if (m_bitRadarGrid != null)
		{
			// save and restore limit the rotation to the grid, so the wedge and markers that
			// follow are drawn unturned.
			_canvas.save();
			// Canvas angles turn clockwise, so azimuth 90 turns the grid 90 degrees
			// counter-clockwise about the radar centre.
			_canvas.rotate(-m_storedAzimuth, centerX, centerY);
			_canvas.drawBitmap(m_bitRadarGrid, centerX - m_bitRadarGrid.getWidth() / 2, centerY - m_bitRadarGrid.getHeight() / 2, m_paint);
			_canvas.restore();
		}
		
		if (m_posBean.getBitmapRadarArea() != null)
		{
			// Unlike the radar, the wedge is placed by its top-left corner.
			_canvas.drawBitmap(m_posBean.getBitmapRadarArea(), m_posBean.getPosXradarArea(), m_posBean.getPosYradarArea(), m_paint);
		}
		
		if (m_storedRadarMarkers != null)
		{
			for (BitBean marker : m_storedRadarMarkers.values())
			{
				Bitmap bit = marker.getBitmap();
				if (bit != null)
				{
					// Marker positions are centres, so each bitmap is shifted back by half its
					// size.
					_canvas.drawBitmap(bit, marker.getPosX() - bit.getWidth() / 2, marker.getPosY() - bit.getHeight() / 2, m_paint);
				}
			}
		}
	}
}
