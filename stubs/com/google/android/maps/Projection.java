// Stand-in for Google Maps API v1 (com.google.android.maps.Projection): converts between points and
// the MapView's pixels (Web Mercator from the view's centre and zoom, see MapView).
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** out may be null, then a new Point is returned. */
	Point toPixels(GeoPoint in, Point out);

	/**
	 * This stub lacks metersToEquatorPixels, which the Maps API v1 Projection has.
	 */
	GeoPoint fromPixels(int x, int y);
}
