/*
 * Holds the camera from surface creation until surface destruction, and turns a finished touch
 * into a label name for the listener. surfaceCreated opens the camera and records its view angle.
 * surfaceChanged picks a preview size and starts the preview. surfaceDestroyed and
 * SpegniFotocamera release the camera. Touches do nothing until both setDrawOnTop and
 * setOnCustomTouchListener have been called.
 */
package eu.fenrelix.arlib.baseclasses;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import eu.fenrelix.arlib.beans.BitBean;
import eu.fenrelix.arlib.constants.LibARConstants;
import eu.fenrelix.arlib.interfaces.CustomTouchListener;

/**
 * The camera preview. The camera is opened when the surface exists and released in
 * SpegniFotocamera. A touch on a POI label drawn by the overlay reports that label's name, the
 * nearest POI first.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera m_camera = null;
	private DrawOnTop m_drawOnTop = null;
	private CustomTouchListener m_touchListener = null;
	private boolean m_doublePOIBitSize = false;
	
	public Preview(Context _context)
	{
		super(_context);
		getHolder().addCallback(this);
		// Push buffers let the camera feed the surface directly, as older Android versions
		// require.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void setDrawOnTop(DrawOnTop _drawOnTop) {
		m_drawOnTop = _drawOnTop;
	}
	
	public void setOnCustomTouchListener(CustomTouchListener _listener) {
		m_touchListener = _listener;
	}
	
	/** On small screens the touch area of a label is twice its width and height, around its centre. */
	public void setDoublePOIBitSizeForSmallerScreens(boolean _double) {
		m_doublePOIBitSize = _double;
	}
	
	/** Stops the preview and releases the camera; does nothing when it is not open. */
	public void SpegniFotocamera()
	{
		if (m_camera != null)
		{
			m_camera.stopPreview();
			m_camera.release();
			// Clearing the field makes a repeated call do nothing, and makes surfaceChanged skip
			// the camera.
			m_camera = null;
		}
	}
	
	public void surfaceCreated(SurfaceHolder _holder)
	{
		try
		{
			m_camera = Camera.open();
			m_camera.setPreviewDisplay(_holder);
			float viewAngle = m_camera.getParameters().getHorizontalViewAngle();
			// An angle outside the open range 0..180 is ignored, and the angle already stored
			// stays.
			if (viewAngle > 0 && viewAngle < 180)
			{
				LibARConstants.CAMERA_HORIZONTAL_VIEW_ANGLE = viewAngle;
			}
		}
		catch (Exception e)
		{
			Log.w(LibARConstants.TAG, "Camera unavailable: " + e);
			// Any failure, even one after open succeeded, releases the camera and leaves the field
			// null, so the other callbacks skip it.
			if (m_camera != null)
			{
				m_camera.release();
			}
			m_camera = null;
		}
	}
	
	public void surfaceChanged(SurfaceHolder _holder, int _format, int _width, int _height)
	{
		if (m_camera == null)
		{
			return;
		}
		try
		{
			Camera.Parameters parameters = m_camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null)
			{
				Camera.Size best = null;
				for (Camera.Size size : sizes)
				{
					// Picks the size with the smallest summed width and height difference. For an
					// 800x480 surface, 720x480 (80) beats 640x480 (160). The strict < keeps the
					// first of two equal scores.
					if (best == null || Math.abs(size.width - _width) + Math.abs(size.height - _height)
							< Math.abs(best.width - _width) + Math.abs(best.height - _height))
					{
						best = size;
					}
				}
				if (best != null)
				{
					parameters.setPreviewSize(best.width, best.height);
				}
			}
			// Without a size list, the parameters go back unchanged and the preview starts at the
			// camera's current size.
			m_camera.setParameters(parameters);
			m_camera.startPreview();
		}
		catch (Exception e)
		{
			Log.w(LibARConstants.TAG, "Camera preview not started: " + e);
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder _holder)
	{
		SpegniFotocamera();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent _event)
	{
		if (_event.getAction() == MotionEvent.ACTION_UP && m_touchListener != null && m_drawOnTop != null)
		{
			String itemName = FindTouchedItem((int)_event.getX(), (int)_event.getY());
			if (itemName != null)
			{
				m_touchListener.onTouchItem(itemName);
			}
		}
		// Returning true consumes ACTION_DOWN; without it Android sends this view no ACTION_UP.
		return true;
	}
	
	/**
	 * The name of the label under (x, y), trying the nearest POI (drawn on top) first, or null.
	 * On smaller screens a touch on no label then tries each label's area doubled around its
	 * centre, so a nearer label's wider area does not hide the part of a farther label that shows.
	 */
	private String FindTouchedItem(int _x, int _y)
	{
		// Every label in this list has a non-null bitmap, because getPOIBitsInDrawOrder filters
		// the others out.
		ArrayList<BitBean> bits = m_drawOnTop.getPOIBitsInDrawOrder();
		for (int pass = 0; pass < (m_doublePOIBitSize ? 2 : 1); pass++)
		for (int i = bits.size() - 1; i >= 0; i--)
		{
			BitBean bit = bits.get(i);
			int w = bit.getBitmap().getWidth();
			int h = bit.getBitmap().getHeight();
			int left = bit.getPosX();
			int top = bit.getPosY();
			// In the second pass, a 40x20 label at (100, 50) covers x 80..180 and y 40..80.
			if (pass == 1)
			{
				left -= w / 2;
				top -= h / 2;
				w *= 2;
				h *= 2;
			}
			// Bounds are inclusive, so a touch on the right or bottom edge also counts.
			if (_x >= left && _x <= left + w && _y >= top && _y <= top + h)
			{
				return bit.getBitName();
			}
		}
		return null;
	}
}
