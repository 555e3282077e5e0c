package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Reads the normalized time of a record: the value of its time field (seconds since 1970), or,
 * for a cyclic period, the code of the values of its cyclic fields, outermost first.
 */
public class DateTimeNormalizerEx extends DateTimeNormalizer {

	private final int timeFieldIdx;
	private final List<Integer> cycFieldIdxList;

	public DateTimeNormalizerEx(ConvertorSettings settings, int timeFieldIdx, VariableStorage storage,
			List<Integer> cycFieldIdxList) {
		super(settings, storage);
		this.timeFieldIdx = timeFieldIdx;
		this.cycFieldIdxList = cycFieldIdxList;
	}

	/**
	 * @return the normalized time, or the missing value when a value is null
	 */
	public double getNormDateTime(Record record) {
		if (settings.getTimeInterval() != TimeInterval.CYCLIC_PERIOD) {
			return value(record.getField(timeFieldIdx));
		}
		double[] values = new double[cycFieldIdxList.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = value(record.getField(cycFieldIdxList.get(i)));
			if (MissingValue.isMissing(values[i])) {
				return values[i];
			}
		}
		return normNonStdTime(values);
	}

	/**
	 * @param values the value of each cyclic level, outermost first
	 * @return their code
	 */
	public double normNonStdTime(double[] values) {
		return cyclicsEncoder.encode(values);
	}

	private static double value(DataVal val) {
		if (val == null || val.isNull() || !(val.getUnderlyingValue() instanceof Number)) {
			return MissingValue.getMissing();
		}
		return ((Number) val.getUnderlyingValue()).doubleValue();
	}
}
