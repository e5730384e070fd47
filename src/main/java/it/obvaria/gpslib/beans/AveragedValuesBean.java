package it.obvaria.gpslib.beans;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Smooths a stream of readings against a window of the most recent stored values, at most
 * numMaxElements (6 by default).
 */
public class AveragedValuesBean {

	private int numElements = 4;
	private int numMaxElements = 6;
	private int maxDelta = 4;
	private boolean averaging = false;

	// vettore contenente gli ultimi valori inseriti
	private Vector<Double> vecValues = null;

	public AveragedValuesBean() {

		vecValues = new Vector<Double>();

	}

	public int getNumElements() {
		return numElements;
	}

	public void setNumElements(int numElements) {
		this.numElements = numElements;
	}

	public int getMaxDelta() {
		return maxDelta;
	}

	public void setMaxDelta(int maxDelta) {
		this.maxDelta = maxDelta;
	}

	public boolean isAveraging() {
		return averaging;
	}

	public void clear() {
		
		vecValues.clear();
		
		averaging = false;

	}
	
	/**
	 * Returns the value to use and stores that same value. If the reading is further than maxDelta
	 * from the mean of the stored values, it is replaced by the mean including itself. Example:
	 * stored 10, 10, 10, maxDelta 4, input 20 gives (30 + 20) / 4 = 12.5.
	 */
	public double InsertValueWhileFiltering(double _val) {

		// se ci sono valori precedenti li considero
		if (vecValues.size() > 0) {

			averaging = true;

			double sumVal = 0d;
			int divider = 0;

			Enumeration<Double> enu = vecValues.elements();
			while (enu.hasMoreElements()) {
				sumVal = sumVal + enu.nextElement().doubleValue();
				divider++;
			}

			double avgVal = sumVal / divider;

			if (Math.abs(_val - avgVal) > maxDelta) {
				sumVal = sumVal + _val;
				divider++;
				_val = sumVal / divider;
			}
		}

		vecValues.add(Double.valueOf(_val));

		// Oldest entry is dropped first.
		if (vecValues.size() > numMaxElements) {
			vecValues.remove(0);
		}

		return _val;
	}

	/**
	 * Throws if nothing has been inserted since construction or clear().
	 */
	public double getLastValue() {
		return vecValues.get(vecValues.size() - 1);
	}

	/**
	 * The raw value is always stored. Until numElements values are held, the result is 0, or _val
	 * when _eventuallySameVal is true. Each stored value within maxDelta counts as is; any other
	 * counts as the rounded midpoint with _val.
	 */
	public double InsertValueWhileRecording(double _val,
			boolean _eventuallySameVal) {

		double result = 0d;

		// aggiungo comunque il valore
		vecValues.add(Double.valueOf(_val));

		// se ho piu valori del considerato elimino il primo
		if (vecValues.size() > numMaxElements) {
			vecValues.remove(0);
		}

		// se ho piu valori del numero considerato uso la media
		if (vecValues.size() >= numElements) {

			averaging = true;

			Enumeration<Double> enu = vecValues.elements();

			int divider = 0;
			while (enu.hasMoreElements()) {

				double curVal = enu.nextElement().doubleValue();

				// se il nuovo valore rientra nella variazione consentita lo
				// considero
				if (Math.abs(_val - curVal) < maxDelta) {
					result = result + curVal;
					divider++;
				} else {
					// in caso contrario una media tra i due valori
					result = result + (Math.round((_val + curVal) / 2d));
					divider++;
				}

			}

			if (divider != 0) {
				result = result / divider;
			} else {
				result = _val;
			}
		}

		// se è necessario eventualmente salvare il valore uguale
		if (_eventuallySameVal && result == 0d) {
			result = _val;
		}

		return result;
	}
}
