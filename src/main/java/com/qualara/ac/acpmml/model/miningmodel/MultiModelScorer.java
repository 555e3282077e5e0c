package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.Arrays;
import java.util.List;

/**
 * Combines the outputs of a mining model's base models into its own output record.
 */
public abstract class MultiModelScorer {

	protected final MiningModel model;
	protected final List<OutputRecord> baseModelOutputs;

	public MultiModelScorer(MiningModel model) {
		this.model = model;
		this.baseModelOutputs = model.baseModelOutputs;
	}

	/**
	 * @return a cleared output record when no base model gave an output, else null, and the
	 *         subclass combines the outputs
	 */
	public Record score(Record inputRecord, boolean isEncoded) {
		if (baseModelOutputs.isEmpty()) {
			OutputRecord record = getOutputRecord();
			record.clear();
			return record;
		}
		return null;
	}

	protected OutputRecord getOutputRecord() {
		return model.getOutputRecord();
	}

	/** @return the highest probability less the second highest */
	protected double confidenceOnIncreace(double[] probs) {
		if (probs.length == 0) {
			return 0.0;
		}
		double[] sorted = Arrays.copyOf(probs, probs.length);
		Arrays.sort(sorted);
		return probs.length == 1 ? sorted[0] : sorted[sorted.length - 1] - sorted[sorted.length - 2];
	}

	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		return MiningModel.getPossibleResultDescriptors(model);
	}
}
