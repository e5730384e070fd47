package it.obvaria.gpslib.beans;

/**
 * Information on a GPX track. No member is in use.
 */
public class GPXTrackInfoBean {

}
