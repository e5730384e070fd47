/*
 * A plain holder of three values, filled by setters and read by getters; nothing is derived here.
 */
package it.obvaria.gpslib.beans;

/**
 * Summary of the temporary track table: number of points and first and last point time (epoch
 * ms, 0 when the table is empty).
 */
public class TempTableDataBean {

	private int num_points = 0;
	/**
	 * Both times stay 0 when no point exists, so a caller can detect an empty table from
	 * num_points or from a zero start.
	 */
	private long ts_start = 0;
	private long ts_end = 0;

	public int getNum_points() {
		return num_points;
	}

	public void setNum_points(int num_points) {
		this.num_points = num_points;
	}

	public long getTs_start() {
		return ts_start;
	}

	public void setTs_start(long ts_start) {
		this.ts_start = ts_start;
	}

	public long getTs_end() {
		return ts_end;
	}

	public void setTs_end(long ts_end) {
		this.ts_end = ts_end;
	}

}
