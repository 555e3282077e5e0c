package com.qualara.ac.acpmml.model.tree;

import com.qualara.datarecord.DataVal;

/**
 * Node statistics of a regression tree: the predicted value and its standard deviation.
 */
public class TreeRegNodeStats extends ScoreNodeStats {
	private final DataVal prediction;
	private final double stdDev;

	public TreeRegNodeStats(String id, double recordCount, String defaultChild, DataVal prediction, double stdDev) {
		super(id, recordCount, defaultChild);
		this.prediction = prediction;
		this.stdDev = stdDev;
	}

	public DataVal getPrediction() { return prediction; }
	public double getStdDev() { return stdDev; }
}
