/*
 * Map overlay that projects each stored GeoPoint to screen pixels on every draw and strokes one
 * antialiased line, 4 pixels wide, through them in list order. The list is kept by reference, so
 * the caller's changes show on the next redraw.
 */
package eu.fenrelix.vialattea.ar.utils.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

/**
 * Draws a track as a line through its points, in one colour. An empty track draws nothing.
 */
public class MapTrackOverlay extends Overlay {

	private ArrayList<GeoPoint> m_points;
	private int m_color;
	
	public MapTrackOverlay(ArrayList<GeoPoint> _points, int _color) {
		m_points = _points;
		m_color = _color;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// The track has no shadow; a single point makes a path with no length and so draws nothing.
		if (shadow || m_points.size() == 0) {
			return;
		}
		
		Projection projection = mapView.getProjection();
		Path path = new Path();
		// One Point is reused for every projection; moveTo and lineTo copy its coordinates.
		Point p = new Point();
		for (int i = 0; i < m_points.size(); i++) {
			// Projected again on every draw, so the line follows pan and zoom.
			projection.toPixels(m_points.get(i), p);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(m_color);
		// STROKE draws only the line; the default FILL would fill the area the path encloses.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		canvas.drawPath(path, paint);
	}
}
