/*
 * Not called for the location seeded at start, or for dropped network fixes.
 */
package eu.fenrelix.arlib.interfaces;

import eu.fenrelix.arlib.beans.BeanLocation;

/**
 * Called by GPSUtils for every accepted location fix.
 */
public interface LocationChangedInterface {
	public void onLocationChanged(BeanLocation _location);
}
