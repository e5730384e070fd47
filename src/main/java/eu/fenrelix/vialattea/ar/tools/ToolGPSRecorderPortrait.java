/*
 * Subclass whose constructor sets the inherited m_portrait suffix before any activity callback
 * runs.
 */
package eu.fenrelix.vialattea.ar.tools;

/**
 * ToolGPSRecorder for a screen that does not rotate; its log and analytics names end in
 * "Portrait".
 */
public class ToolGPSRecorderPortrait extends ToolGPSRecorder {

	public ToolGPSRecorderPortrait() {
		m_portrait = "Portrait";
	}
}
