/*
 * Converts metric values for display in the unit system fixed at construction. When that system
 * equals LibConstants.SISTEMA_IMPERIALE, kilograms become pounds, kilometres become miles and
 * metres become feet; otherwise values pass through unchanged. Elevation doubles, and distance
 * doubles unless round is false, are truncated to one decimal. String results drop a trailing
 * ".0". Two further helpers convert pounds and miles back to metric.
 */
package it.obvaria.gpslib.utils;

import it.obvaria.gpslib.constants.LibConstants;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class ConvertUtils {

	private int m_currentSystemOfUnits;

	private LibUtils utils = new LibUtils();
	
	/**
	 * Kept as strings so that new BigDecimal reads the exact decimal value, which the double
	 * constructor would not.
	 */
	public static final String KmForOneMile    	= "1.609344";
	public static final String MetresForOneFoot = "0.3048";
	public static final String KgForOnePound   = "0.4535923699997481";
	

	public ConvertUtils(int _currentSystemOfUnits) {
		m_currentSystemOfUnits = _currentSystemOfUnits;
	}

	public String GetConvertedWeight(String _kg) {
		return GetConvertedWeight(new BigDecimal(_kg));
	}

	/**
	 * Uses the legacy divide(divisor, roundingMode) with mode 0, ROUND_UP. The quotient keeps the
	 * input's scale and rounds away from zero, so "10" kg gives 22.046…, rounded to 23 before
	 * FormatNumber.
	 */
	public String GetConvertedWeight(BigDecimal _kg) {

		String ret;

		// 1 = imperial units
		if (m_currentSystemOfUnits == LibConstants.SISTEMA_IMPERIALE)
			ret = utils.FormatNumber(_kg.divide(new BigDecimal(KgForOnePound),
					0).toString(), 2, true);
		else
			ret = utils.FormatNumber(_kg.toString(), 2, true);

		return ret;
	}

	public double GetConvertedDistanceOnDouble(String _km) {
		return GetConvertedDistanceOnDouble(new BigDecimal(_km), true);
	}

	public double GetConvertedDistanceOnDouble(BigDecimal _km) {
		return GetConvertedDistanceOnDouble(_km, true);
	}

	public double GetConvertedDistanceOnDouble(String _km, boolean round) {
		return GetConvertedDistanceOnDouble(new BigDecimal(_km), round);
	}

	public String GetConvertedDistanceOnString(double _km) {
		return GetConvertedDistanceOnString(new BigDecimal(_km));
	}

	public String GetConvertedDistanceOnString(String _km) {
		return GetConvertedDistanceOnString(new BigDecimal(_km));
	}

	public String GetConvertedDistanceOnString(BigDecimal _km) {
		String ret = String.valueOf( GetConvertedDistanceOnDouble(_km) );
		// String.valueOf prints whole numbers as "12.0"; cutting at the dot leaves "12".
		if( ret.endsWith(".0") ){
			ret = ret.substring(0, ret.indexOf("."));
		}
		return ret;
	};

	public double GetConvertedDistanceOnDouble(BigDecimal _km, boolean round) {

		double ret;

		// Scaling by 10 before the ROUND_UP division keeps one extra digit. For "5" km, 50 /
		// 1.609344 ≈ 31.07 rounds up to 32, which gives 3.2 miles.
		if (m_currentSystemOfUnits == LibConstants.SISTEMA_IMPERIALE)
			ret = _km.multiply(new BigDecimal(10)).divide(new BigDecimal(KmForOneMile),
					0).divide(new BigDecimal(10)).doubleValue();
		else
			ret = _km.doubleValue();

		// The int cast truncates toward zero, so 3.27 becomes 3.2 and -3.27 becomes -3.2.
		if (round)
			ret = (int) (ret * 10) / (double) 10;

		return ret;
	}

	public String GetConvertedElevationOnString(double _metres) {
		return GetConvertedElevationOnString(new BigDecimal(_metres));
	}

	public String GetConvertedElevationOnString(String _metres) {
		return GetConvertedElevationOnString(new BigDecimal(_metres));
	}

	public String GetConvertedElevationOnString(BigDecimal _metres) {
		String ret = String.valueOf( GetConvertedElevationOnDouble(_metres) );
		if( ret.endsWith(".0") ){
			ret = ret.substring(0, ret.indexOf("."));
		}
		return ret;
	};

	public double GetConvertedElevationOnDouble(double _metres) {
		return GetConvertedElevationOnDouble(new BigDecimal(_metres));
	}

	private double GetConvertedElevationOnDouble(BigDecimal _metres) {

		double ret;

		if (m_currentSystemOfUnits == LibConstants.SISTEMA_IMPERIALE)
			ret = _metres.multiply(new BigDecimal(10)).divide(new BigDecimal(MetresForOneFoot),
							0).divide(new BigDecimal(10)).doubleValue();
		else
			ret = _metres.doubleValue();

		// Unlike distance, elevation is always truncated to one decimal: 12.38 m in metric becomes
		// 12.3.
		ret = ((int) (ret * 10)) / (double) 10;
		return ret;
	}

	public String DoubleToString(double val) {
		// Truncates and strips the same way as the converters, with no unit change: 7.96 gives
		// "7.9" and 8.0 gives "8".
		String ret = String.valueOf(((int) (val * 10)) / (double) 10);
		if( ret.endsWith(".0") ){
			ret = ret.substring(0, ret.indexOf("."));
		}
		return ret;
	}
	
	public double GetKgFromPounds(String _pounds) {
		MathContext mc = new MathContext(6, RoundingMode.UP);

		BigDecimal ret = new BigDecimal(_pounds);

		// Rounds to six significant digits away from zero: "1" pound gives 0.453593.
		return ret.multiply(new BigDecimal(KgForOnePound)).round(mc).doubleValue();
	}
	
	public String GetKmFromMiles(String _miles) {
		MathContext mc = new MathContext(6, RoundingMode.UP);

		BigDecimal ret = new BigDecimal(_miles);

		// "1" mile gives 1.609344, which rounds up at six significant digits to "1.60935".
		return ret.multiply(new BigDecimal(KmForOneMile)).round(mc).toString();
	}
	
}
