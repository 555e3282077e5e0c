package com.qualara.ac.acpmml.record;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.List;

/**
 * A record's predictor values as doubles, at the predictors' value indexes: continuous values as
 * they are, categorical values as their category index; missing or unknown values are missing.
 */
public class EncodedRecord {

	private final List<Variable> predictors;
	private final MissingOutlierHandler handler;
	private double[] values = new double[0];

	public EncodedRecord(List<Variable> predictors, MissingOutlierHandler handler) {
		this.predictors = predictors;
		this.handler = handler;
	}

	/**
	 * @param record the input record
	 * @param isEncoded whether the record already holds encoded values
	 * @return the encoded values, indexed like the record's fields
	 */
	public double[] encode(Record record, boolean isEncoded) {
		int size = record.getNumFields();
		if (values.length != size) {
			values = new double[size];
		}
		Arrays.fill(values, MissingValue.getMissing());
		for (Variable var : predictors) {
			int index = var.getValueIndex();
			if (index < 0 || index >= size) {
				continue;
			}
			DataVal val = record.getField(index);
			if ((val == null || val.isNull()) && handler != null && handler.isHandleMissing()
					&& var.getEncoder() != null) {
				val = var.getEncoder().getMissingValueReplacement();
			}
			values[index] = isEncoded ? ScoreUtils.doubleValue(val) : ScoreUtils.encode(var, val);
		}
		return values;
	}

	/** @return the encoded value at the given field index, or missing */
	public double getValue(int index) {
		return index >= 0 && index < values.length ? values[index] : MissingValue.getMissing();
	}

	public double[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
