/*
 * Predicts a class by averaging each category's probability over all base model outputs that
 * MultiModelScorer has collected in baseModelOutputs. The superclass score runs first, and any
 * record it returns is passed back unchanged. The category with the highest average becomes the
 * prediction. Confidence follows the model's confidence policy, and the overall and per-category
 * probabilities are written to the output record.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.Map;

public class AverageClassificationScorer extends MultiModelScorer {

	public AverageClassificationScorer(MiningModel model) {
		super(model);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		Record nullRecord = super.score(inputRecord, isEncoded);
		if (nullRecord != null) {
			return nullRecord;
		}

		OutputRecord record = getOutputRecord();
		Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();
		double[] probs = new double[probCatIndexes.size()];
		
		double maxProb = 0;
		DataVal win = null;
		
		int count=0;
		int i = 0;
		for (Map.Entry<DataVal, Integer> it : probCatIndexes.entrySet()) {
			for (int j = 0; j < baseModelOutputs.size(); j++) {
				OutputRecord baseOutput = baseModelOutputs.get(j);
				DataVal dataVal = baseOutput.getField(it.getValue());
				// A null probability adds nothing, but that output still counts in the divisor:
				// with two outputs giving 0.8 and null, the average is 0.4.
				if (!dataVal.isNull()) {
					RealVal realVal = (RealVal) dataVal;
					probs[i] += realVal.getVal() / baseModelOutputs.size();
				}
			}
			
			// The comparison is strict and maxProb starts at 0, so on a tie the category earlier
			// in map order wins. If every average is 0, win stays null.
			if(probs[i] > maxProb) {
				maxProb = probs[i];
				win = it.getKey();
			}
			i++;
		}

		
		record.setPrediction(win);
		if (model.getSettings().getConfidencePolicy() == ConfidencePolicy.onProbability)
			record.setConfidence(maxProb);
		else
			record.setConfidence(confidenceOnIncreace(probs));
		record.setProbability(maxProb);
		
		// This pass depends on probCatIndexes iterating in the same order as the first loop, so
		// that probs[i] lines up with its category.
		i =0;
		for (Map.Entry<DataVal, Integer> it : probCatIndexes.entrySet()) {
			record.setProbability(it.getKey(), probs[i]);
			i++;
		}
		
		return record;
	}

	

}
