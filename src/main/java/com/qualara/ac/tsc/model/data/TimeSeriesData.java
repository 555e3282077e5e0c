package com.qualara.ac.tsc.model.data;

import com.qualara.ac.actimeseries.meta.FieldID;

/**
 * The values of one series of the data, by time point; missing values are NaN.
 */
public class TimeSeriesData {

	private final FieldID fid;
	private final double[] values;

	public TimeSeriesData(FieldID fid, double[] values) {
		this.fid = fid;
		this.values = values;
	}

	public FieldID getFieldID() {
		return fid;
	}

	public double[] toArray() {
		return values;
	}

	/**
	 * @return the index of the last valid value, -1 when there is none
	 */
	public int lastValid() {
		int last = values.length - 1;
		while (last >= 0 && Double.isNaN(values[last])) {
			last--;
		}
		return last;
	}
}
