package com.qualara.ac.srf.score.pmml;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The forest's score of a record from the merged predictions of all its trees: the category with
 * the most votes (the first one met wins a tie) with its share of the votes as confidence, or the
 * mean of the predicted values.
 */
public class ScoreResult {

	private DataVal prediction;
	private double confidence = Double.NaN;
	private final Map<DataVal, Double> probabilities = new LinkedHashMap<DataVal, Double>();

	public ScoreResult(PartialScoreResult result) {
		if (result.isClassification()) {
			double max = 0;
			for (Map.Entry<DataVal, Double> e : result.getVotes().entrySet()) {
				double share = e.getValue() / result.getCount();
				probabilities.put(e.getKey(), share);
				if (e.getValue() > max) {
					max = e.getValue();
					prediction = e.getKey();
					confidence = share;
				}
			}
		} else if (result.getCount() > 0) {
			prediction = new RealVal(result.getSum() / result.getCount());
		}
	}

	/** @return the prediction, or null when no tree predicted */
	public DataVal getPrediction() {
		return prediction;
	}

	/** @return the share of the votes of the predicted category, NaN for a continuous target */
	public double getConfidence() {
		return confidence;
	}

	/** @return the share of the votes of each category that got one */
	public Map<DataVal, Double> getProbabilities() {
		return probabilities;
	}
}
