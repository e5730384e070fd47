package eu.fenrelix.vialattea.ar.dialogs;

/**
 * DialogFacebookShareMap opened from a screen that does not rotate.
 */
public class DialogFacebookShareMapPortrait extends DialogFacebookShareMap {

}
