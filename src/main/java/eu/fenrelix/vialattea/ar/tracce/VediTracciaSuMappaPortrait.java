/*
 * Subclass whose constructor sets the inherited m_isPortrait flag, so it holds before any
 * lifecycle callback.
 */
package eu.fenrelix.vialattea.ar.tracce;

/**
 * VediTracciaSuMappa for a screen that does not rotate; it shares to Facebook through
 * DialogFacebookShareMapPortrait.
 */
public class VediTracciaSuMappaPortrait extends VediTracciaSuMappa {

	public VediTracciaSuMappaPortrait() {
		m_isPortrait = true;
	}
}
