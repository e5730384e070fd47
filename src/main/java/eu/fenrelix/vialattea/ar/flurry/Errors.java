/*
 * Holds Flurry event names for system error reports.
 */
package eu.fenrelix.vialattea.ar.flurry;

public class Errors {

	// system eventcodes
	public static final String SDCARD_IN_USE = "SdCardInUse";
	public static final String SUPER_EXCEPTION_HANDLE = "SuperExceptionHandler";
	
}
