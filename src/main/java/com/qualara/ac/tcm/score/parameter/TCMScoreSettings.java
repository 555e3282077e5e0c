/*
 * Holds every setting the TCM scoring reads, filled in by the scoring ParametersParser: the record
 * layout from the data preparation output, the job flags and limits from the parameters, and the
 * target lists. Fields start at defaults that pass the parser's checks, such as a forecast span of
 * 1, so a setting the parameters leave out keeps its default. curJobType starts as FORECAST, and
 * the parser sets it to RE_ESTIMATE when re-estimation is asked for. Setters keep the list objects
 * they are given, so a caller that later changes such a list also changes these settings.
 */
package com.qualara.ac.tcm.score.parameter;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.tcm.score.mr.MRJobType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the TCM scoring: the layout of the series, the jobs asked for (re-estimation,
 * forecast, fit), the targets to score, and the job that runs now.
 */
public class TCMScoreSettings {

	/**
	 * The parsers do not set this; it stays 0 until setMaxLag is called.
	 */
	private int maxLag = 0;
	private List<String> dimFieldList = new ArrayList<String>();
	private String metricField = null;
	private String valueField = null;
	/**
	 * Record positions of the dimension fields, in the order of dimFieldList; it stays empty when
	 * the input variables are not known.
	 */
	private List<Integer> dimFieldIndex = new ArrayList<Integer>();
	/**
	 * Stays -1 until setDimensionMetricFieldIndex is called.
	 */
	private int metricFieldIndex = -1;
	private int valueFieldIndex = -1;
	private boolean dataEncoded = false;
	/**
	 * Stays null until setMessageService is called.
	 */
	private ACMessageService messageService = null;

	private boolean reestimate = false;
	private boolean forecast = true;
	/**
	 * Must be at least 1; the parser rejects smaller values once it has read the parameters.
	 */
	private int forecastSpan = 1;
	private boolean forecastInterval = false;
	private boolean multiStepsForecast = false;
	private boolean fit = false;
	private boolean dataParallelMode = false;
	private boolean outputOriginalValue = false;
	private double confidenceLevel = 0.95;
	private int mapMaxReestimateModels = 200;
	/**
	 * The job that runs now; the parser sets it from the re-estimate flag.
	 */
	private MRJobType curJobType = MRJobType.FORECAST;

	/** the targets to score, by series id; null for all */
	private List<String> includedTargetList = null;
	/** the targets not to score, by series id */
	private List<String> excludedTargetList = null;

	public int getMaxLag() {
		return maxLag;
	}

	public void setMaxLag(int maxLag) {
		this.maxLag = maxLag;
	}

	public List<String> getDimFieldList() {
		return dimFieldList;
	}

	public void setDimFieldList(List<String> dimFieldList) {
		this.dimFieldList = dimFieldList;
	}

	public String getMetricField() {
		return metricField;
	}

	public void setMetricField(String metricField) {
		this.metricField = metricField;
	}

	public String getValueField() {
		return valueField;
	}

	public void setValueField(String valueField) {
		this.valueField = valueField;
	}

	/**
	 * The dimension and metric indexes are set together, so getDimensionMetricFieldIndex never
	 * combines positions from two different calls.
	 */
	public void setDimensionMetricFieldIndex(List<Integer> dimFieldIndex, int metricFieldIndex) {
		this.dimFieldIndex = dimFieldIndex;
		this.metricFieldIndex = metricFieldIndex;
	}

	/** @return the record fields of the dimensions, then of the metric */
	public int[] getDimensionMetricFieldIndex() {
		// The array has one more place than there are dimensions, and the metric goes in that last
		// place. Example: dimension indexes [3, 1] with metric index 4 give [3, 1, 4]; with no
		// indexes set the result is [-1].
		int[] index = new int[dimFieldIndex.size() + 1];
		for (int i = 0; i < dimFieldIndex.size(); i++) {
			index[i] = dimFieldIndex.get(i);
		}
		index[index.length - 1] = metricFieldIndex;
		return index;
	}

	public int getValueFieldIndex() {
		return valueFieldIndex;
	}

	public void setValueFieldIndex(int valueFieldIndex) {
		this.valueFieldIndex = valueFieldIndex;
	}

	public boolean isDataEncoded() {
		return dataEncoded;
	}

	public void setDataEncoded(boolean dataEncoded) {
		this.dataEncoded = dataEncoded;
	}

	public ACMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}

	public boolean isReestimate() {
		return reestimate;
	}

	public void setReestimate(boolean reestimate) {
		this.reestimate = reestimate;
	}

	public boolean isForecast() {
		return forecast;
	}

	public void setForecast(boolean forecast) {
		this.forecast = forecast;
	}

	public int getForecastSpan() {
		return forecastSpan;
	}

	public void setForecastSpan(int forecastSpan) {
		this.forecastSpan = forecastSpan;
	}

	/** @return whether the forecasts carry their variance */
	public boolean getForecastInterval() {
		return forecastInterval;
	}

	public void setForecastInterval(boolean forecastInterval) {
		this.forecastInterval = forecastInterval;
	}

	/** @return whether all forecast steps run in one job */
	public boolean isMultiStpesForecast() {
		return multiStepsForecast;
	}

	public void setMultiStepsForecast(boolean multiStepsForecast) {
		this.multiStepsForecast = multiStepsForecast;
	}

	public boolean isFit() {
		return fit;
	}

	public void setFit(boolean fit) {
		this.fit = fit;
	}

	/** @return whether the scoring runs as map and reduce over the data */
	public boolean isDataParallelMode() {
		return dataParallelMode;
	}

	public void setDataParallelMode(boolean dataParallelMode) {
		this.dataParallelMode = dataParallelMode;
	}

	public boolean isOutputOriginalValue() {
		return outputOriginalValue;
	}

	public void setOutputOriginalValue(boolean outputOriginalValue) {
		this.outputOriginalValue = outputOriginalValue;
	}

	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	public int getMapMaxReestimateModels() {
		return mapMaxReestimateModels;
	}

	public void setMapMaxReestimateModels(int mapMaxReestimateModels) {
		this.mapMaxReestimateModels = mapMaxReestimateModels;
	}

	/** @return the number of models one TCMXML entry holds */
	public int getOneTCMXMLModels() {
		// Fixed at 1; no setting changes it.
		return 1;
	}

	public MRJobType getCurJobType() {
		return curJobType;
	}

	public void setCurJobType(MRJobType curJobType) {
		this.curJobType = curJobType;
	}

	/**
	 * Null unless the parser matched named series into an include list; a list the parser sets
	 * here is never empty.
	 */
	public List<String> getIncludedTargetList() {
		return includedTargetList;
	}

	public void setIncludedTargetList(List<String> includedTargetList) {
		this.includedTargetList = includedTargetList;
	}

	/**
	 * Null unless the parameters named an exclude list; unlike the include list, this one may be
	 * set while empty.
	 */
	public List<String> getExcludedTargetList() {
		return excludedTargetList;
	}

	public void setExcludedTargetList(List<String> excludedTargetList) {
		this.excludedTargetList = excludedTargetList;
	}
}
