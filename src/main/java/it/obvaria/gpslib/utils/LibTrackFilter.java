/*
 * Makes a single ordered pass over the rows, turning each into a Location and optionally skipping
 * repeats of the last kept point. Every kept point is folded into running totals of distance,
 * bounds, elevation range and climb and descent. Pauses are summed over all rows before any point
 * is dropped. Nothing is stored between calls except the static filter strength.
 */
package it.obvaria.gpslib.utils;

import android.location.Location;

import it.obvaria.gpslib.beans.TrackFilterResult;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Filters the points of a track (rows of TmpGpsTrk, values as strings, NULL as "") and computes
 * the data of the track from them.
 */
public class LibTrackFilter {

	// strength of the simple low-pass filter on elevation: each point moves the smoothed value
	// by 1/lowpass_simple_filter_value of its difference from it, so a higher value smooths more
	public static double lowpass_simple_filter_value = 10;

	/**
	 * _removeSameLocations: drops each point with the same latitude, longitude and elevation as
	 * the last kept one. _lowPassElevation: the climb and descent are computed on the elevation
	 * smoothed by the simple low-pass filter instead of the measured one.
	 * The rows passed in are left as they are; the result holds the kept ones. Never null: with no
	 * points every value is 0.
	 */
	public static TrackFilterResult ApplyTrackFilters(ArrayList<Hashtable<String, String>> arr, boolean _removeSameLocations, boolean _lowPassElevation) {
		TrackFilterResult res = new TrackFilterResult();
		ArrayList<Hashtable<String, String>> kept = new ArrayList<Hashtable<String, String>>();

		// read once, the service may change it meanwhile
		double filterValue = lowpass_simple_filter_value;

		long paused_ms = 0;
		double distance_m = 0d;
		// Seeded from the first kept point's elevation, so the first step is measured from the
		// real start and not from 0 m.
		double smoothedEle = 0d;
		double prevEle;
		double diff;
		// The last kept point, null until one is kept; it marks the first point and is the base
		// for the repeat check and the distance.
		Location lastLoc = null;
		Location curLoc;
		Hashtable<String, String> hash;

		for (int i = 0; i < arr.size(); i++) {
			hash = arr.get(i);

			// the pauses count even when their point is dropped
			paused_ms += (long) getValue(hash.get("paused_ms"));

			curLoc = new Location("track");
			curLoc.setLatitude(getValue(hash.get("lat")));
			curLoc.setLongitude(getValue(hash.get("lon")));
			curLoc.setAltitude(getValue(hash.get("ele")));

			// A dropped point skips everything below, so it adds no distance, climb, bounds or
			// time, and lastLoc stays on the previous kept point.
			if (_removeSameLocations && lastLoc != null && !LibGPSUtils.DifferentLocations(lastLoc, curLoc))
				continue;

			kept.add(hash);

			if (lastLoc == null) {
				// The bounds start from the first point rather than the 0 defaults; otherwise a
				// track lying wholly at latitude 45 would report a minimum of 0.
				res.setStart_time_ts((long) getValue(hash.get("time_ts")));
				res.setMaxlat(curLoc.getLatitude());
				res.setMinlat(curLoc.getLatitude());
				res.setMaxlon(curLoc.getLongitude());
				res.setMinlon(curLoc.getLongitude());
				res.setMaxele(curLoc.getAltitude());
				res.setMinele(curLoc.getAltitude());
				smoothedEle = curLoc.getAltitude();
			} else {
				// Straight-line metres between consecutive kept points: three points 500 m apart
				// in a row sum to 1000 m, stored later as 1.0 km.
				distance_m += lastLoc.distanceTo(curLoc);

				res.setMaxlat(Math.max(res.getMaxlat(), curLoc.getLatitude()));
				res.setMinlat(Math.min(res.getMinlat(), curLoc.getLatitude()));
				res.setMaxlon(Math.max(res.getMaxlon(), curLoc.getLongitude()));
				res.setMinlon(Math.min(res.getMinlon(), curLoc.getLongitude()));
				res.setMaxele(Math.max(res.getMaxele(), curLoc.getAltitude()));
				res.setMinele(Math.min(res.getMinele(), curLoc.getAltitude()));

				prevEle = smoothedEle;
				// With the filter strength at 10, a smoothed 100 m and a reading of 120 m give 102
				// m, so this step climbs 2 m; without the filter the raw reading is used and the
				// step counts the full 20 m.
				if (_lowPassElevation)
					smoothedEle += (curLoc.getAltitude() - smoothedEle) / filterValue;
				else
					smoothedEle = curLoc.getAltitude();

				// climb and descent are both summed as positive values
				diff = smoothedEle - prevEle;
				// A zero step falls into the else branch and adds nothing.
				if (diff > 0)
					res.setDislivello_positivo(res.getDislivello_positivo() + diff);
				else
					res.setDislivello_negativo(res.getDislivello_negativo() - diff);
			}

			// Overwritten by every kept point, so it ends as the time of the last one; a single
			// kept point gives equal start and end.
			res.setEnd_time_ts((long) getValue(hash.get("time_ts")));
			lastLoc = curLoc;
		}

		res.setArr(kept);
		res.setPaused_ms(paused_ms);
		// Metres are converted to km and narrowed to float to match the result field.
		res.setDistance_km((float) (distance_m / 1000d));

		return res;
	}

	// NULL values arrive as "" and count as 0
	private static double getValue(String val) {
		return val.equals("") ? 0d : Double.parseDouble(val);
	}
}
