/*
 * Registers itself with LocationManager for both providers in StartListener and unregisters in
 * StopListener. Each accepted fix becomes a new BeanLocation with precomputed radians and
 * trigonometry. That bean replaces the one in the shared SensorsBean and sets
 * CURRENT_LOCATION_SOURCE, and only then is the listener called, so the listener finds it already
 * stored. The time of the last GPS fix drives both the network filter and
 * isGPSLocalizationWorking.
 */
package eu.fenrelix.arlib.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import eu.fenrelix.arlib.beans.BeanLocation;
import eu.fenrelix.arlib.beans.SensorsBean;
import eu.fenrelix.arlib.constants.LibARConstants;
import eu.fenrelix.arlib.interfaces.LocationChangedInterface;

/**
 * Listens to the GPS and network providers, puts every accepted fix into the shared sensors bean
 * and passes it on to the listener. A network fix is ignored while GPS fixes keep arriving.
 */
public class GPSUtils implements LocationListener {

	/**
	 * Passed to requestLocationUpdates as the minimum time and distance between updates.
	 */
	private static final long MIN_TIME_MILLIS = 1000;
	private static final float MIN_DISTANCE_MT = 1;
	/** A GPS fix older than this means GPS is not working. */
	private static final long GPS_INACTIVITY_MAX_MILLIS = 10000;
	/** Network fixes are ignored for this long after a GPS fix. */
	private static final long GPS_PRIORITY_MILLIS = 20000;
	
	private SensorsBean m_sensors;
	private LocationChangedInterface m_listener = null;
	private LocationManager m_locationManager = null;
	/**
	 * The elapsedRealtime of the last GPS fix, with 0 meaning none yet. This clock is not affected
	 * by changes to the wall clock.
	 */
	private long m_lastGPSFixMillis = 0;
	
	public GPSUtils(SensorsBean _sensors)
	{
		m_sensors = _sensors;
	}
	
	public void setOnLocationChanged(LocationChangedInterface _listener) {
		m_listener = _listener;
	}
	
	/**
	 * Starts listening to both providers and seeds the bean with the last known location (GPS
	 * first), without calling the listener.
	 */
	public void StartListener(Context _context)
	{
		m_locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		
		// A failure for one provider is only logged, so the other provider still registers.
		RequestUpdates(LocationManager.GPS_PROVIDER);
		RequestUpdates(LocationManager.NETWORK_PROVIDER);
		
		// Seeding leaves m_lastGPSFixMillis at 0, so an old last-known GPS fix does not hold back
		// network fixes.
		Location last = LastKnownLocation(LocationManager.GPS_PROVIDER);
		int source = LibARConstants.LOCATION_SOURCE_GPS;
		if (last == null)
		{
			last = LastKnownLocation(LocationManager.NETWORK_PROVIDER);
			source = LibARConstants.LOCATION_SOURCE_NETWORK;
		}
		if (last != null)
		{
			m_sensors.setLocation(ToBeanLocation(last));
			LibARConstants.CURRENT_LOCATION_SOURCE = source;
		}
	}
	
	public void StopListener(Context _context)
	{
		if (m_locationManager != null)
		{
			// One call removes both providers, because both were registered with this same
			// listener.
			m_locationManager.removeUpdates(this);
		}
	}
	
	public void onLocationChanged(Location _location)
	{
		boolean fromGPS = LocationManager.GPS_PROVIDER.equals(_location.getProvider());
		long now = SystemClock.elapsedRealtime();
		// A GPS fix is always used and restarts the 20 s window. With a GPS fix at 100 s, a
		// network fix at 115 s is dropped without touching the bean or the listener, and one at
		// 125 s is used.
		if (fromGPS)
		{
			m_lastGPSFixMillis = now;
		}
		else if (m_lastGPSFixMillis != 0 && now - m_lastGPSFixMillis < GPS_PRIORITY_MILLIS)
		{
			return;
		}
		
		// Each fix gets a new bean, so a reference to an earlier bean keeps the old position.
		BeanLocation bean = ToBeanLocation(_location);
		m_sensors.setLocation(bean);
		LibARConstants.CURRENT_LOCATION_SOURCE = fromGPS ? LibARConstants.LOCATION_SOURCE_GPS : LibARConstants.LOCATION_SOURCE_NETWORK;
		
		if (m_listener != null)
		{
			m_listener.onLocationChanged(bean);
		}
	}
	
	public void onStatusChanged(String _provider, int _status, Bundle _extras) {
	}
	
	public void onProviderEnabled(String _provider) {
	}
	
	public void onProviderDisabled(String _provider) {
	}
	
	/** GPS is enabled and its last fix is less than 10 s old. */
	public boolean isGPSLocalizationWorking()
	{
		// With the last fix 12 s ago this is false, even while GPS is enabled.
		return IsProviderEnabled(LocationManager.GPS_PROVIDER) && m_lastGPSFixMillis != 0
				&& SystemClock.elapsedRealtime() - m_lastGPSFixMillis < GPS_INACTIVITY_MAX_MILLIS;
	}
	
	public boolean isNetworkLocalizationWorking(boolean _online)
	{
		// _online comes from the caller; this class does not check connectivity.
		return _online && IsProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public boolean isLocalizationWorking(boolean _online)
	{
		return isGPSLocalizationWorking() || isNetworkLocalizationWorking(_online);
	}
	
	public boolean isLocalizationEnabled(boolean _online)
	{
		// Checks only that a provider is enabled, not that fixes arrive.
		return IsProviderEnabled(LocationManager.GPS_PROVIDER) || (_online && IsProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	
	private void RequestUpdates(String _provider)
	{
		try
		{
			m_locationManager.requestLocationUpdates(_provider, MIN_TIME_MILLIS, MIN_DISTANCE_MT, this);
		}
		catch (SecurityException e)
		{
			Log.w(LibARConstants.TAG, "No permission for location provider " + _provider);
		}
		catch (IllegalArgumentException e)
		{
			Log.w(LibARConstants.TAG, "Missing location provider " + _provider);
		}
	}
	
	private Location LastKnownLocation(String _provider)
	{
		try
		{
			// Any exception gives null, so StartListener falls back to the network provider.
			return m_locationManager.getLastKnownLocation(_provider);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	private boolean IsProviderEnabled(String _provider)
	{
		try
		{
			// False before StartListener, while the manager is still null.
			return m_locationManager != null && m_locationManager.isProviderEnabled(_provider);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private BeanLocation ToBeanLocation(Location _location)
	{
		BeanLocation bean = new BeanLocation();
		bean.setAltitude(_location.getAltitude());
		bean.setLatitude(_location.getLatitude());
		bean.setLongitude(_location.getLongitude());
		bean.setLatitudeInRadians(Math.toRadians(bean.getLatitude()));
		bean.setLongitudeInRadians(Math.toRadians(bean.getLongitude()));
		bean.setSinLatitudeInRadians(Math.sin(bean.getLatitudeInRadians()));
		bean.setCosLatitudeInRadians(Math.cos(bean.getLatitudeInRadians()));
		bean.setLocation(_location);
		return bean;
	}
}
