package com.qualara.ac.pi.serialize;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.pi.evaluation.PIAnalysisSummary;
import com.qualara.ac.pi.evaluation.PIValues;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of predictor importance: its summary and the importance values.
 */
public class PIReduceResult implements ACSerializable {

	private PIAnalysisSummary summary = new PIAnalysisSummary();
	private PIValues values = new PIValues();

	public PIReduceResult() {
	}

	public PIReduceResult(PIAnalysisSummary summary, PIValues values) {
		this.summary = summary;
		this.values = values;
	}

	/** @return the part of the result of the given class: the summary or the values, else null */
	public ACSerializable getSerializableData(Class<? extends ACSerializable> type) {
		if (type.isInstance(summary)) {
			return summary;
		}
		return type.isInstance(values) ? values : null;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		summary.writeObject(out);
		values.writeObject(out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		summary.readObject(in);
		values.readObject(in);
		return this;
	}
}
