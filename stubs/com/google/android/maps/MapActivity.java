// Stand-in for Google Maps API v1 (com.google.android.maps.MapActivity): a plain Activity base for
// screens that hold a MapView. No Maps key, library or network check; no lifecycle method is overridden.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
