package eu.fenrelix.vialattea.ar.tools;

/**
 * ToolSelezionaTracce for a screen that does not rotate.
 */
public class ToolSelezionaTraccePortrait extends ToolSelezionaTracce {

}
