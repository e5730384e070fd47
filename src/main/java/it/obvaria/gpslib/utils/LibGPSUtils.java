/*
 * Static helpers for GPS data: location comparison, degrees to degrees-minutes-seconds text,
 * durations in minutes or as hh:mm:ss, and speeds in km/h. Speeds are computed from two
 * millisecond timestamps and a distance. The four-argument getSpeed does the work for both other
 * speed methods, which pass zero paused time.
 */
package it.obvaria.gpslib.utils;

import android.location.Location;

import java.math.BigDecimal;

public class LibGPSUtils {
	
	private static LibUtils mUti = new LibUtils();
	
	/**
	 * Compares latitude, longitude and altitude exactly; a change in any one of them counts as
	 * different.
	 */
	public static boolean DifferentLocations( Location loc1, Location loc2 ){
		if( loc1.getLatitude() == loc2.getLatitude() 
			    && loc1.getLongitude() == loc2.getLongitude()
			    	&& loc1.getAltitude() == loc2.getAltitude() )
			return false;
		else 
			return true;
	}
	
	/**
	 * Whole degrees and whole minutes are truncated, and the leftover seconds go through
	 * FormatNumber with 2. For example, 45.5 gives 45°, 30' and 0 seconds.
	 */
	public static String DegreesToDMS( double degrees ) {
		
		String ret = ""+(int)degrees+"\u00B0";

		double d = (degrees-(int)degrees) * 60;
		ret += (int)d + "'";

		double s = (d-(int)d)*60;
		ret += mUti.FormatNumber(s, 2, false) + "\"";
		
		return ret;
	}
	
	public static double getDurationInMinutes( long start_ts, long end_ts ) {
		return getDurationInMinutes( end_ts - start_ts );
	}

	public static double getDurationInMinutes( long millis ) {
		// For example, 90 000 ms gives 1.5.
		return (double) millis / 1000 / 60;
	}
	
	public static String getDuration( long start_ts, long end_ts ){
		return getDuration( end_ts - start_ts );
	}
	
	/**
	 * Splits whole seconds into fields: 3 725 000 ms is 3725 s, which prints as "01:02:05".
	 * Math.abs makes an end before the start print as a positive span. Hours above 99 take more
	 * than two digits.
	 */
	public static String getDuration( long millis ) {
		int timeInSeconds = (int)(millis / 1000);
		int hours, minutes, seconds;

		hours = timeInSeconds / 3600;
		timeInSeconds = timeInSeconds - (hours * 3600);

		minutes = timeInSeconds / 60;
		timeInSeconds = timeInSeconds - (minutes * 60);

		seconds = timeInSeconds;

		hours = Math.abs(hours);
		minutes = Math.abs(minutes);
		seconds = Math.abs(seconds);
		
		String durata = hours > 9 ? String.valueOf( hours ) : "0"+hours; 
		durata +=":"+(( minutes > 9 ? String.valueOf( minutes ) : "0"+minutes ));
		durata +=":"+(( seconds > 9 ? String.valueOf( seconds ) : "0"+seconds ));
		
		return durata;
    }

	public static double getVertSpeed( long start_ts, long end_ts, double disl ) {		
		// disl is divided by 1000, so a value in metres gives a vertical speed in km/h.
		return getSpeed(start_ts, end_ts, 0, (float)disl / 1000 );
    }
	
	public static double getSpeed( long start_ts, long end_ts, float distance_in_km ) {		
		return getSpeed(start_ts, end_ts, 0, distance_in_km );
    }

    public static double getSpeed( long start_ts, long end_ts, long pausedMs, float distance_in_km ) {
        final double ret;
        // When both timestamps are below 1, no time was recorded and the speed is 0.
        if( start_ts < 1 && end_ts < 1 ) {
            ret = 0;
        } else {
            // tempo in secondi
            double secondi_impiegati = ( Math.abs( end_ts - start_ts ) - pausedMs ) / (double)1000;
            // The span minus pausedMs is used; a zero span counts as one second to avoid dividing
            // by zero. For example, 2 km over 600 000 ms is 2 / 600 × 3600 = 12 km/h.
            if( secondi_impiegati == 0 )
                secondi_impiegati = 1;

            double kmPerHour = distance_in_km / secondi_impiegati * 3600;

            // A NaN result, as from a NaN distance, becomes 0. An infinite speed goes through
            // Math.round, which saturates at Long.MAX_VALUE, and the long division leaves
            // ±9223372036854775.
            if (Double.isNaN(kmPerHour)) {
                kmPerHour = 0;
            } else if(Double.isInfinite(kmPerHour)) {
                kmPerHour = Math.round(1000.0 * kmPerHour) / 1000L;
            }

            final BigDecimal big = new BigDecimal(kmPerHour);
            ret = big.multiply(new BigDecimal(100)).doubleValue() / 100;
        }
        return ret;
    }
}
