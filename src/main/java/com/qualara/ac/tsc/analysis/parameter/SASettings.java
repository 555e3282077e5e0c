package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of scenario analysis: the target series, forecast from their last valid point to the
 * furthest time point asked for, with confidence intervals when asked, and how the work is
 * spread. Substituted predictor values act on models with predictors only: from the first forecast
 * point on, a predictor takes its given values, or those of its source series.
 */
public class SASettings extends TSScoreSettings {

	private List<FieldID> targetSeries = new ArrayList<FieldID>();
	private String parallelMode = "AUTO_SELECT";
	private boolean hasFutureValues;
	private Map<FieldID, double[]> substitutedValues = new HashMap<FieldID, double[]>();
	private Map<FieldID, FieldID> sourceSeries = new HashMap<FieldID, FieldID>();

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

	public void setSubstitutedValues(FieldID predictor, double[] values) {
		substitutedValues.put(predictor, values);
	}

	public void setSourceSeries(FieldID predictor, FieldID source) {
		sourceSeries.put(predictor, source);
	}

	/**
	 * @return the series of the predictor up to the first forecast point, and from there its
	 *         substituted values, else those of its source series, else the data's when the data
	 *         has future values
	 */
	@Override
	public double[] predictorSeries(FieldID predictor, Map<FieldID, double[]> allSeries) {
		double[] data = allSeries.get(predictor);
		double[] values = substitutedValues.get(predictor);
		int from = getLastTargetValidPos();
		if (sourceSeries.containsKey(predictor)) {
			double[] source = allSeries.get(sourceSeries.get(predictor));
			values = source == null || source.length <= from ? new double[0] : Arrays.copyOfRange(source, from, source.length);
		}
		if (values == null && (hasFutureValues || data == null)) {
			return data;
		}
		values = values == null ? new double[0] : values;
		double[] result = new double[Math.max(data == null ? 0 : data.length, from + values.length)];
		Arrays.fill(result, Double.NaN);
		if (data != null) {
			System.arraycopy(data, 0, result, 0, Math.min(from, data.length));
		}
		System.arraycopy(values, 0, result, from, values.length);
		return result;
	}
}
