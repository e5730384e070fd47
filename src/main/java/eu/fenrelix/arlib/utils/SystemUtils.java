/*
 * Reads the first CPU's maximum frequency from a sysfs file and converts kHz to MHz, giving 0 on
 * any failure.
 */
package eu.fenrelix.arlib.utils;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * System information.
 */
public class SystemUtils {

	private static final String MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
	
	/**
	 * Maximum frequency of the first CPU in MHz (the file holds kHz), or 0 when it cannot be read.
	 */
	public static int getMaxCPUFreqMHz()
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(MAX_FREQ_FILE));
			// Integer division drops the remainder: 1512000 kHz gives 1512. An empty file also
			// ends in 0.
			return Integer.parseInt(reader.readLine().trim()) / 1000;
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			try
			{
				if (reader != null) reader.close();
			}
			catch (Exception e) {}
		}
	}
}
