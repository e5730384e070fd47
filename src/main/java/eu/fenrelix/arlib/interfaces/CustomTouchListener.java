/*
 * Preview calls it only when a finger lifts over a label, and never passes null.
 */
package eu.fenrelix.arlib.interfaces;

/**
 * Called by Preview when a touch lands on a POI label drawn on screen; receives the label's bit
 * name ("POI<id>" or "SKIAREA<id>").
 */
public interface CustomTouchListener {
	public void onTouchItem(String _itemName);
}
