package com.qualara.ac.acpmml.model.tree;

import com.qualara.datarecord.DataVal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Node statistics of a classification tree: the predicted category and, per category, the record
 * count and the probability (given, or the count's share of the node's records).
 */
public class TreeClsNodeStats extends ScoreNodeStats {
	private final DataVal prediction;
	private final Map<DataVal, Double> counts = new LinkedHashMap<DataVal, Double>();
	private final Map<DataVal, Double> probabilities = new LinkedHashMap<DataVal, Double>();
	private double confidence = Double.NaN;

	public TreeClsNodeStats(String id, double recordCount, String defaultChild, DataVal prediction) {
		super(id, recordCount, defaultChild);
		this.prediction = prediction;
	}

	/**
	 * Adds a ScoreDistribution entry.
	 * 
	 * @param probability the given probability, or NaN to use count / record count
	 * @param conf the given confidence, or NaN
	 */
	public void addDistribution(DataVal category, double count, double probability, double conf) {
		counts.put(category, count);
		double total = getRecordCount();
		probabilities.put(category, Double.isNaN(probability) ? (total > 0 ? count / total : 0.0) : probability);
		if (!Double.isNaN(conf) && category.equals(prediction)) {
			confidence = conf;
		}
	}

	public DataVal getPrediction() { return prediction; }

	/** @return the given confidence of the prediction, else its probability */
	public double getConfidence() {
		return Double.isNaN(confidence) ? getProbability(prediction) : confidence;
	}

	public double getProbability(DataVal category) {
		Double p = probabilities.get(category);
		return p == null ? 0.0 : p;
	}

	public double getRecordCount(DataVal category) {
		Double c = counts.get(category);
		return c == null ? 0.0 : c;
	}
}
