/*
 * Map overlay that keeps two geographic points and, on each draw, projects them to screen pixels
 * and strokes one straight line between them.
 */
package it.obvaria.gpslib.mapv1;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Draws the segment of a track between two points; the segments of consecutive points together
 * draw the track. A segment from a point to itself draws nothing visible.
 */
public class LibDirectionPathOverlay extends Overlay {

	/**
	 * Endpoints in map coordinates, fixed at construction; only their projection changes from one
	 * draw to the next.
	 */
	private GeoPoint gp1;
	private GeoPoint gp2;

	public LibDirectionPathOverlay(GeoPoint gp1, GeoPoint gp2) {
		this.gp1 = gp1;
		this.gp2 = gp2;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// the segment is drawn only once, on the pass without shadow
		if (!shadow) {
			// the points are projected at every draw, so the segment follows pan and zoom
			Projection projection = mapView.getProjection();
			Point point1 = new Point();
			Point point2 = new Point();
			projection.toPixels(gp1, point1);
			projection.toPixels(gp2, point2);

			// A new 4 px anti-aliased blue paint is made on every draw; nothing is kept between
			// calls.
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLUE);
			paint.setStrokeWidth(4);
			canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
		}
		// Runs on both passes, after the line, so the base overlay still does its own drawing.
		super.draw(canvas, mapView, shadow);
	}

}
