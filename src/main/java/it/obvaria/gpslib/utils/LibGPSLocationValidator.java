package it.obvaria.gpslib.utils;

import android.location.Location;

import it.obvaria.gpslib.beans.DOPBean;

public class LibGPSLocationValidator {
	
	/**
	 * distance is in metres. Before the first save (timestamp 0), only accuracy is checked. Later
	 * saves need max_time elapsed and an implied speed (distance over the gap) between 0.1 and 140
	 * km/h. With distance 20, a gap over 720 s fails, and accuracy must be at most 60 m.
	 */
	public static boolean CanSaveLocation( Location newloc, long timeNow, long last_save_timestamp, float distance, DOPBean dop, long max_time )
	{
		
		// controllo l'ora dell'ultima localizzazione
		long time_diff = timeNow - last_save_timestamp;
		boolean can_save = !( time_diff < max_time && last_save_timestamp != 0 );
		
		if( can_save && last_save_timestamp != 0  ) {
			
			// controllo la velocita' è plausibile (massimo 140 km/h)?
			final double speed = LibGPSUtils.getSpeed(last_save_timestamp, timeNow, distance/1000);
			if( speed > 140 )
				can_save = false;
			
			if( can_save )
				if( speed < 0.1 )
					can_save = false;
			
		}

		if( can_save ){
			// controllo precision e fix
			if( newloc.getAccuracy() > (distance * 3) )
				can_save = false;
		}

		return can_save;
	}
}
