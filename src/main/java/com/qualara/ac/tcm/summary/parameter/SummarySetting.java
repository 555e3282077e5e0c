package com.qualara.ac.tcm.summary.parameter;

/**
 * Settings of the TCM models summary: which of the target models to keep, the best N or the best
 * percentage of them by a fit statistic.
 */
public class SummarySetting {

	/** "N" for a number of models, "PERCENTAGE" for a percentage of the targets */
	private String topType = "N";
	private double topValue = 10;
	/** "RSQUARE" (larger is better) or "RMSE" (smaller is better) */
	private String fitStatType = "RSQUARE";
	/** above this number of targets the models are selected by map tasks */
	private int threshold4MR = 1000;
	private int minMapSelectModels = 200;

	public String getTopType() {
		return topType;
	}

	public void setTopType(String topType) {
		this.topType = topType;
	}

	public double getTopValue() {
		return topValue;
	}

	public void setTopValue(double topValue) {
		this.topValue = topValue;
	}

	public String getFitStatType() {
		return fitStatType;
	}

	public void setFitStatType(String fitStatType) {
		this.fitStatType = fitStatType;
	}

	public int getThreshold4MR() {
		return threshold4MR;
	}

	public void setThreshold4MR(int threshold4MR) {
		this.threshold4MR = threshold4MR;
	}

	public int getMinMapSelectModels() {
		return minMapSelectModels;
	}

	public void setMinMapSelectModels(int minMapSelectModels) {
		this.minMapSelectModels = minMapSelectModels;
	}
}
