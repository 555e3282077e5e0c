package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.acmetadata.VariableStorage;

/**
 * Turns the normalized times of a series back into the values that the user sees. A cyclic period
 * is normalized to its {@link CyclicsEncoder} code.
 */
public class DateTimeNormalizer {

	protected final ConvertorSettings settings;
	protected final VariableStorage storage;
	protected final CyclicsEncoder cyclicsEncoder;

	/**
	 * @param settings the layout of the points
	 * @param storage the storage of the time field
	 */
	public DateTimeNormalizer(ConvertorSettings settings, VariableStorage storage) {
		this.settings = settings;
		this.storage = storage;
		this.cyclicsEncoder = new CyclicsEncoder(settings.getCyclicRangeList());
	}

	/**
	 * @param time a normalized time of a cyclic period
	 * @return the value of each cyclic level, outermost first
	 */
	public double[] back2NonStdDateTime(double time) {
		return cyclicsEncoder.decode(time);
	}
}
