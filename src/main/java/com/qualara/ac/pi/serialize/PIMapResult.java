package com.qualara.ac.pi.serialize;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.pi.evaluation.PIAnalysisSummary;
import com.qualara.ac.pi.evaluation.PIValues;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a map task of predictor importance finds: its counts, and for each predictor the sum, over
 * its record pairs, of the squared changes of the prediction when the predictor takes the value of
 * the other record of the pair.
 */
public class PIMapResult implements ACSerializable {

	private PIAnalysisSummary summary = new PIAnalysisSummary();
	/** the predictors with their sums of squared changes */
	private PIValues sums = new PIValues();

	public PIMapResult() {
	}

	public PIMapResult(PIAnalysisSummary summary, PIValues sums) {
		this.summary = summary;
		this.sums = sums;
	}

	public PIAnalysisSummary getSummary() {
		return summary;
	}

	public PIValues getSums() {
		return sums;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		summary.writeObject(out);
		sums.writeObject(out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		summary.readObject(in);
		sums.readObject(in);
		return this;
	}
}
