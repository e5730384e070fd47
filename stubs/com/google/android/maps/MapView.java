// Stand-in for Google Maps API v1 (com.google.android.maps.MapView): no tiles and no network. It paints
// a plain background (one colour for map, one for satellite), draws getOverlays() over it in list order
// and passes taps to the overlays, topmost first. Positions use Web Mercator from the centre and zoom.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private static final int COLOR_MAP = 0xFFE8E4D8;
	private static final int COLOR_SATELLITE = 0xFF3C4A3C;
	/** Web Mercator stops at this latitude. */
	private static final double MAX_LAT = 85.05112878;

	GeoPoint m_center = new GeoPoint(0, 0);
	int m_zoom = MIN_ZOOM;

	private final List<Overlay> m_overlays = new ArrayList<Overlay>();
	private final MapController m_controller = new MapController(this);
	private final Projection m_projection = new MercatorProjection();
	private boolean m_satellite = false;
	private boolean m_builtInZoomControls = false;
	private final int m_touchSlop;
	private float m_downX;
	private float m_downY;

	/** The key is not checked. */
	public MapView(Context context, String apiKey) {
		// Any Context is taken here, whereas the Maps API v1 MapView throws unless it is created
		// inside a MapActivity.
		super(context);
		setWillNotDraw(false);
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** The same list every time; overlays are drawn in its order. */
	public List<Overlay> getOverlays() {
		return m_overlays;
	}

	public MapController getController() {
		return m_controller;
	}

	public Projection getProjection() {
		return m_projection;
	}

	public GeoPoint getMapCenter() {
		return m_center;
	}

	public int getZoomLevel() {
		return m_zoom;
	}

	public void setSatellite(boolean on) {
		m_satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return m_satellite;
	}

	/** Only kept: the stand-in shows no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
		m_builtInZoomControls = on;
	}

	/**
	 * Empty in this stub; in the Maps API v1 it shows the zoom controls.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	/**
	 * Empty in this stub, so child views are never positioned; the Maps API v1 MapView lays them
	 * out by MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(m_satellite ? COLOR_SATELLITE : COLOR_MAP);
		long when = getDrawingTime();
		for (Overlay overlay : m_overlays) {
			overlay.draw(canvas, this, true, when);
			overlay.draw(canvas, this, false, when);
		}
	}

	/** A touch that ends within the touch slop of where it began is a tap. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isClickable()) {
			return super.onTouchEvent(ev);
		}
		// Only taps are handled here: a drag does not pan the map, as it does in the Maps API v1.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			m_downX = ev.getX();
			m_downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP
				&& Math.abs(ev.getX() - m_downX) <= m_touchSlop && Math.abs(ev.getY() - m_downY) <= m_touchSlop) {
			GeoPoint p = m_projection.fromPixels((int) ev.getX(), (int) ev.getY());
			for (int i = m_overlays.size() - 1; i >= 0; i--) {
				if (m_overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, m_zoom);
	}

	private static double worldX(int lonE6, double world) {
		return (lonE6 / 1E6 + 180.0) / 360.0 * world;
	}

	private static double worldY(int latE6, double world) {
		double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	/** The centre is at (width / 2, height / 2). */
	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double world = worldSize();
			out.x = (int) Math.round(worldX(in.getLongitudeE6(), world) - worldX(m_center.getLongitudeE6(), world) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in.getLatitudeE6(), world) - worldY(m_center.getLatitudeE6(), world) + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize();
			double wx = worldX(m_center.getLongitudeE6(), world) + x - getWidth() / 2.0;
			double wy = worldY(m_center.getLatitudeE6(), world) + y - getHeight() / 2.0;
			double lon = wx / world * 360.0 - 180.0;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}
}
