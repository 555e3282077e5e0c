package com.qualara.ac.tcm.analysis.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the TCM root cause analysis: the target series, its outlier time points (indexes
 * of the points of the data) and how many generations of its predictors are searched.
 */
public class RCASettings extends AnalysisSettings {

	private List<String> targetTimeSeries = new ArrayList<String>();
	private List<Integer> outlierTimePoints = new ArrayList<Integer>();
	private int maxGeneration = 3;

	public List<String> getTargetTimeSeries() {
		return targetTimeSeries;
	}

	public void setTargetTimeSeries(List<String> targetTimeSeries) {
		this.targetTimeSeries = targetTimeSeries;
	}

	public List<Integer> getOutlierTimePoints() {
		return outlierTimePoints;
	}

	public void setOutlierTimePoints(List<Integer> outlierTimePoints) {
		this.outlierTimePoints = outlierTimePoints;
	}

	public int getMaxGeneration() {
		return maxGeneration;
	}

	public void setMaxGeneration(int maxGeneration) {
		this.maxGeneration = maxGeneration;
	}
}
