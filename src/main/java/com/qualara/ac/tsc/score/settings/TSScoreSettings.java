/*
 * Holds the options and positions that drive scoring: output flags, forecast span, confidence
 * level, interval type, metric and value fields, targets and the index values a scoring pass works
 * with. The score parameter parser fills this object in place, and it changes a value only when
 * that parameter is present, so the defaults below stay in force for any parameter that is left
 * out. The options are read through plain getters, plus two derived checks that combine several
 * flags. Nothing here checks ranges or keeps the flags consistent with each other; callers own
 * that.
 */
package com.qualara.ac.tsc.score.settings;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.List;
import java.util.Map;

/**
 * What scoring outputs (forecasts, fits, intervals, residuals, input data) and where the scored
 * series stand against the series the models were built on. The score parameter parser fills it
 * from the parameters of {@link TSScoreSupportedParameters}; the directors set the positions.
 */
public class TSScoreSettings {

	/**
	 * Null until the parser sets it; sendWarningMessage checks for null, so a warning sent before
	 * then is lost without error.
	 */
	private ACMessageService messageService;

	private boolean forecast;
	/**
	 * Default of 1 stays when the forecastSpan parameter is absent; a span of 0 or below turns
	 * isForecastRequired off even when forecast is true.
	 */
	private int forecastSpan = 1;
	private boolean forecastInterval;
	/**
	 * The default of 0.95 stays unless a confidenceLevel parameter is given; the value is stored
	 * as given, with no range check.
	 */
	private double confidenceLevel = 0.95;
	private boolean fit;
	private boolean fitInterval;
	private boolean fitResidual;
	/**
	 * Stays null unless the intervalType parameter yields a non-null string, because the parser
	 * skips null values rather than clearing an earlier one.
	 */
	private String intervalType;

	private boolean outputInputData;
	private boolean outUsedData;
	private boolean outputOthers;
	private boolean outputVolatility;
	private boolean outputPredictorForecastedVal;
	private boolean outputMiningModelsResult;

	private String metricField;
	private String valueField;
	/**
	 * -1 marks "not yet set"; the parser overwrites it with whatever the built-model variable
	 * list's indexOf returns for the value field.
	 */
	private int valuesFieldIndex = -1;
	private List<String> metricValueList;
	private Map<String, Integer> metricNum;
	/**
	 * The parser builds this from the container's two target lists in order, the
	 * getEsModelTargetList entries first and then the getArimaModelTargetList entries, keeping any
	 * duplicates.
	 */
	private List<FieldID> targetList;
	private Map<String, String> targetModelMap;
	/**
	 * Default of 500; in the code shown, only the setter changes it.
	 */
	private int reduceMaxModels = 500;

	private boolean dataEncoded;
	private int numOfTimePoints;
	private int tsIndex;
	private int startPointRelativeIndex;
	/**
	 * -1 unless the lastValidPointPositionOfTaget parameter is present; when the parser is handed
	 * existing settings without that parameter, the earlier position is kept.
	 */
	private int lastTargetValidPos = -1;
	private int furthestTimePointIndex;
	private boolean hasFutures;
	private boolean useInitStatus;
	private boolean dataValid4FitFromStartTime;

	public ACMessageService getMessageService() {
		return messageService;
	}

	public void setMessageService(ACMessageService messageService) {
		this.messageService = messageService;
	}

	/**
	 * Sends a warning through the message service, when there is one.
	 */
	public void sendWarningMessage(LocMsgId msgId, Object... params) {
		// Without a message service the warning is dropped quietly, so callers can warn before the
		// parser has run.
		if (messageService != null) {
			messageService.sendWarningMessage(msgId, params);
		}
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

	public boolean isForecastInterval() {
		return forecastInterval;
	}

	public void setForecastInterval(boolean forecastInterval) {
		this.forecastInterval = forecastInterval;
	}

	/**
	 * @return the confidence level of the intervals
	 */
	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	/**
	 * @return whether forecast values are asked for over a span of at least one point
	 */
	public boolean isForecastRequired() {
		// Both conditions must hold. For example, forecast=true with span 3 gives true, while
		// forecast=true with span 0, or with a negative span, gives false.
		return forecast && forecastSpan > 0;
	}

	public boolean isFit() {
		return fit;
	}

	public void setFit(boolean fit) {
		this.fit = fit;
	}

	public boolean isFitInterval() {
		return fitInterval;
	}

	public void setFitInterval(boolean fitInterval) {
		this.fitInterval = fitInterval;
	}

	public boolean isFitResidual() {
		return fitResidual;
	}

	public void setFitResidual(boolean fitResidual) {
		this.fitResidual = fitResidual;
	}

	/**
	 * @return whether any historical output (fits, their intervals or residuals) is asked for
	 */
	public boolean isFitRequired() {
		// Any single flag is enough. For example, fit=false, fitInterval=false and
		// fitResidual=true still returns true, so residual-only output counts as historical
		// output.
		return fit || fitInterval || fitResidual;
	}

	public String getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
	}

	public boolean isOutputInputData() {
		return outputInputData;
	}

	public void setOutputInputData(boolean outputInputData) {
		this.outputInputData = outputInputData;
	}

	public boolean isOutUsedData() {
		return outUsedData;
	}

	public void setOutUsedData(boolean outUsedData) {
		this.outUsedData = outUsedData;
	}

	public boolean isOutputOthers() {
		return outputOthers;
	}

	public void setOutputOthers(boolean outputOthers) {
		this.outputOthers = outputOthers;
	}

	public boolean isOutputVolatility() {
		return outputVolatility;
	}

	public void setOutputVolatility(boolean outputVolatility) {
		this.outputVolatility = outputVolatility;
	}

	public boolean isOutputPredictorForecastedVal() {
		return outputPredictorForecastedVal;
	}

	public void setOutputPredictorForecastedVal(boolean outputPredictorForecastedVal) {
		this.outputPredictorForecastedVal = outputPredictorForecastedVal;
	}

	public boolean isOutputMiningMOdelsResult() {
		return outputMiningModelsResult;
	}

	public void setOutputMiningModelsResult(boolean outputMiningModelsResult) {
		this.outputMiningModelsResult = outputMiningModelsResult;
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

	public int getValuesFieldIndex() {
		return valuesFieldIndex;
	}

	public void setValuesFieldIndex(int valuesFieldIndex) {
		this.valuesFieldIndex = valuesFieldIndex;
	}

	public List<String> getMetricValueList() {
		return metricValueList;
	}

	public void setMetricValueList(List<String> metricValueList) {
		this.metricValueList = metricValueList;
	}

	public Map<String, Integer> getMetricNum() {
		return metricNum;
	}

	public void setMetricNum(Map<String, Integer> metricNum) {
		this.metricNum = metricNum;
	}

	public List<FieldID> getTargetList() {
		return targetList;
	}

	public void setTargetList(List<FieldID> targetList) {
		this.targetList = targetList;
	}

	public Map<String, String> getTargetModelMap() {
		return targetModelMap;
	}

	public void setTargetModelMap(Map<String, String> targetModelMap) {
		this.targetModelMap = targetModelMap;
	}

	public int getReduceMaxModels() {
		return reduceMaxModels;
	}

	public void setReduceMaxModels(int reduceMaxModels) {
		this.reduceMaxModels = reduceMaxModels;
	}

	public boolean isDataEncoded() {
		return dataEncoded;
	}

	public void setDataEncoded(boolean dataEncoded) {
		this.dataEncoded = dataEncoded;
	}

	public int getNumOfTimePoints() {
		return numOfTimePoints;
	}

	public void setNumOfTimePoints(int numOfTimePoints) {
		this.numOfTimePoints = numOfTimePoints;
	}

	public int getTsIndex() {
		return tsIndex;
	}

	public void setTsIndex(int tsIndex) {
		this.tsIndex = tsIndex;
	}

	public int getStartPointRelativeIndex() {
		return startPointRelativeIndex;
	}

	public void setStartPointRelativeIndex(int startPointRelativeIndex) {
		this.startPointRelativeIndex = startPointRelativeIndex;
	}

	public int getLastTargetValidPos() {
		return lastTargetValidPos;
	}

	public void setLastTargetValidPos(int lastTargetValidPos) {
		this.lastTargetValidPos = lastTargetValidPos;
	}

	public int getFurthestTimePointIndex() {
		return furthestTimePointIndex;
	}

	public void setFurthestTimePointIndex(int furthestTimePointIndex) {
		this.furthestTimePointIndex = furthestTimePointIndex;
	}

	public boolean isHasfutures() {
		return hasFutures;
	}

	public void setHasfutures(boolean hasFutures) {
		this.hasFutures = hasFutures;
	}

	public boolean isUseInitStatus() {
		return useInitStatus;
	}

	public void setUseInitStatus(boolean useInitStatus) {
		this.useInitStatus = useInitStatus;
	}

	public boolean isDataValid4FitFromStartTime() {
		return dataValid4FitFromStartTime;
	}

	public void setDataValid4FitFromStartTime(boolean dataValid4FitFromStartTime) {
		this.dataValid4FitFromStartTime = dataValid4FitFromStartTime;
	}

	/**
	 * @return the series of a predictor that the forecasts of its targets read: that of the data
	 *         (null when the data lacks it)
	 */
	public double[] predictorSeries(FieldID predictor, Map<FieldID, double[]> allSeries) {
		// A plain Map lookup: it returns the stored array itself rather than a copy, so writes to
		// the result change the array held in allSeries, and it returns null when the predictor
		// has no entry.
		return allSeries.get(predictor);
	}
}
