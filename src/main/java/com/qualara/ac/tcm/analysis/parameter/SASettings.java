package com.qualara.ac.tcm.analysis.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the TCM scenario analysis: the root series, the values it takes in the scenario
 * from the start time point on (given, or its own values in the data), the number of time points
 * predicted, and how many generations of its successors are followed.
 */
public class SASettings extends AnalysisSettings {

	private List<String> rootTimeSeries = new ArrayList<String>();
	private int startTimePointIndex = -1;
	private int horizon = 1;
	private List<Double> substitutedValues = new ArrayList<Double>();
	private boolean getSubstitutedValuesFromData = false;
	private int maxGeneration = 3;

	public List<String> getRootTimeSeries() {
		return rootTimeSeries;
	}

	public void setRootTimeSeries(List<String> rootTimeSeries) {
		this.rootTimeSeries = rootTimeSeries;
	}

	public int getStartTimePointIndex() {
		return startTimePointIndex;
	}

	public void setStartTimePointIndex(int startTimePointIndex) {
		this.startTimePointIndex = startTimePointIndex;
	}

	/** @return the number of time points predicted from the start on */
	public int getHorizon() {
		return horizon;
	}

	public void setHorizon(int horizon) {
		this.horizon = horizon;
	}

	public List<Double> getSubstitutedValues() {
		return substitutedValues;
	}

	public void setSubstitutedValues(List<Double> substitutedValues) {
		this.substitutedValues = substitutedValues;
	}

	/** @return whether the root takes its own values of the data in the scenario */
	public boolean isGetSubstitutedValuesFromData() {
		return getSubstitutedValuesFromData;
	}

	public void setGetSubstitutedValuesFromData(boolean getSubstitutedValuesFromData) {
		this.getSubstitutedValuesFromData = getSubstitutedValuesFromData;
	}

	public int getMaxGeneration() {
		return maxGeneration;
	}

	public void setMaxGeneration(int maxGeneration) {
		this.maxGeneration = maxGeneration;
	}
}
