/*
 * Reports only good or not good, never the accuracy level itself.
 */
package eu.fenrelix.arlib.interfaces;

/**
 * Called by SensorsUtils when the compass accuracy is reported: false means the compass needs
 * calibrating.
 */
public interface SensorAccuracyChangedInterface {
	public void AccuracyChanged(boolean _good);
}
