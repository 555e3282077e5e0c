package com.qualara.ac.actimeseries.datetime;

/**
 * The valid values of one level of a cyclic period: from min to max in steps of increment.
 */
public class CyclicValidRange {
	private int min = 0;
	private int max = Integer.MAX_VALUE;
	private int increment = 1;

	/** A level whose values run from offset to offset + period - 1. */
	public void setOffsetPeriod(int offset, int period, int increment) {
		setMinMax(offset, offset + period - 1, increment);
	}

	public void setMinMax(int min, int max, int increment) {
		this.min = min;
		this.max = max;
		this.increment = increment;
	}

	public int getMin() { return min; }
	public int getMax() { return max; }
	public int getIncrement() { return increment; }
}
