package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of scenario analysis: the target series, forecast from their last valid point to the
 * furthest time point asked for, with confidence intervals when asked, and how the work is
 * spread. Substituted predictor values act on models with predictors only.
 */
public class SASettings extends TSScoreSettings {

	private List<FieldID> targetSeries = new ArrayList<FieldID>();
	private String parallelMode = "AUTO_SELECT";
	private boolean hasFutureValues;

	public List<FieldID> getTargetSeries() {
		return targetSeries;
	}

	public void setTargetSeries(List<FieldID> targetSeries) {
		this.targetSeries = targetSeries;
		setTargetList(targetSeries);
	}

	public String getParallelMode() {
		return parallelMode;
	}

	public void setParallelMode(String parallelMode) {
		this.parallelMode = parallelMode;
	}

	public boolean isHasFutureValues() {
		return hasFutureValues;
	}

	public void setHasFutureValues(boolean hasFutureValues) {
		this.hasFutureValues = hasFutureValues;
	}
}
