package com.qualara.ac.actimeseries.datetime;

import java.util.List;

/**
 * Encodes the values of the levels of a cyclic period, outermost first, into one number and back.
 * Each level counts its steps from its minimum, and the levels are joined as the digits of a
 * mixed-radix number, so that consecutive points of the period get consecutive numbers. For
 * example, levels 1..3 and 1..4 encode (2, 3) as 1 * 4 + 2 = 6.
 */
public class CyclicsEncoder {

	private final List<CyclicValidRange> ranges;

	public CyclicsEncoder(List<CyclicValidRange> ranges) {
		this.ranges = ranges;
	}

	/** @return the number of steps of a level */
	private static long size(CyclicValidRange range) {
		return (range.getMax() - range.getMin()) / range.getIncrement() + 1;
	}

	/**
	 * @param values the value of each level, outermost first
	 * @return the encoded time
	 */
	public double encode(double[] values) {
		long code = 0;
		for (int i = 0; i < ranges.size(); i++) {
			CyclicValidRange range = ranges.get(i);
			long step = Math.round((values[i] - range.getMin()) / range.getIncrement());
			code = i == 0 ? step : code * size(range) + step;
		}
		return code;
	}

	/**
	 * @param time an encoded time
	 * @return the value of each level, outermost first
	 */
	public double[] decode(double time) {
		double[] values = new double[ranges.size()];
		long code = (long) Math.floor(time);
		for (int i = ranges.size() - 1; i >= 0; i--) {
			CyclicValidRange range = ranges.get(i);
			long step = i == 0 ? code : Math.floorMod(code, size(range));
			code = i == 0 ? 0 : Math.floorDiv(code, size(range));
			values[i] = range.getMin() + step * range.getIncrement();
		}
		return values;
	}
}
