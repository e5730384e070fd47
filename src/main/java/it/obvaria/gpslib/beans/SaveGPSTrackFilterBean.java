package it.obvaria.gpslib.beans;

/**
 * Filter options passed along when a track is saved. No member is in use.
 */
public class SaveGPSTrackFilterBean {

}
