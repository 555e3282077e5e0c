package com.qualara.ac.tsdp.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of the time-series data preparation, read from the parameters of
 * {@link TSDPSupportedParameters} and checked against the fields of the input.
 */
public class TSDPSettings {

	private List<String> dimFieldNameList = new ArrayList<String>();
	private List<Integer> dimFieldIndexList = new ArrayList<Integer>();
	private List<Integer> dimIndexNeedToCollect = new ArrayList<Integer>();
	private List<String> metricFieldNameList = new ArrayList<String>();
	private List<Integer> metricFieldIndexList = new ArrayList<Integer>();
	private String dateTimeFieldName;
	private int dateTimeFieldIndex = -1;
	private VariableStorage dateTimeStorage;
	private ConvertorSettings inputConvertorSettings;
	private ConvertorSettings outputConvertorSettings;
	private DateTimeConvertor inputConvertor;
	private DateTimeConvertor outputConvertor;
	private Double periodOffset;
	private String aggregation;
	private int periodSpecified;
	private int maxNOfDistinctValues;
	private double missingValueHandlingThreshold;
	private boolean oldDataQuality;
	private boolean transactional;
	private boolean encodeSeriesID;

	/**
	 * @param params the parameters
	 * @param varList the fields of the input records
	 * @param inputContainer the input container, or null; the settings do not read it
	 * @throws ACException if a named field is missing or of the wrong kind
	 */
	public void parseAndValidateParams(Parameters params, VarList varList, ContainerChannel inputContainer) {
		ParamParser parser = ParamParser.getParser(params);
		List<String> dims = parser.getStringList("dimFieldList");
		if (dims != null) {
			for (String dim : dims) {
				int index = getFieldIndex(dim, varList);
				dimFieldNameList.add(dim);
				dimFieldIndexList.add(index);
				if (varList.getVar(index).getEncoder().getNumOfCategories() == 0) {
					dimIndexNeedToCollect.add(index);
				}
			}
		}
		List<String> metrics = parser.getStringList("metricFieldList");
		if (metrics != null) {
			for (String metric : metrics) {
				int index = getFieldIndex(metric, varList);
				VariableStorage storage = varList.getVar(index).getStorage();
				if (storage != VariableStorage.Integer && storage != VariableStorage.Real) {
					throw new ACException(Messages.INVALID_METRIC_FIELD, metric);
				}
				metricFieldNameList.add(metric);
				metricFieldIndexList.add(index);
			}
		}
		dateTimeFieldName = parser.getString("dateTimeField");
		dateTimeFieldIndex = getFieldIndex(dateTimeFieldName, varList);
		dateTimeStorage = varList.getVar(dateTimeFieldIndex).getStorage();
		if (dateTimeStorage != VariableStorage.Date && dateTimeStorage != VariableStorage.Timestamp
				&& dateTimeStorage != VariableStorage.Integer && dateTimeStorage != VariableStorage.Real) {
			throw new ACException(Messages.INVALID_DATE_TIME_FIELD, dateTimeFieldName);
		}
		int numOfDaysPerWeek = parser.getInt("numOfDaysPerWeek");
		DayOfWeek startDayOfWeek = DayOfWeek.valueOf(parser.getString("startDayOfWeek"));
		outputConvertorSettings = new ConvertorSettings.Builder()
				.setTimeInterval(TimeInterval.valueOf(parser.getString("timeInterval")))
				.setIncrements(parser.getInt("increments")).setNumOfDaysPerWeek(numOfDaysPerWeek)
				.setStartDayOfWeek(startDayOfWeek).getSettings();
		inputConvertorSettings = new ConvertorSettings.Builder()
				.setTimeInterval(TimeInterval.valueOf(parser.getString("inputTimeInterval")))
				.setIncrements(parser.getInt("inputIncrements")).setNumOfDaysPerWeek(numOfDaysPerWeek)
				.setStartDayOfWeek(startDayOfWeek).getSettings();
		periodOffset = parser.hasParam("innerPeriodOffset") ? parser.getDouble("innerPeriodOffset") : null;
		aggregation = parser.getString("aggregation");
		periodSpecified = parser.getInt("period");
		maxNOfDistinctValues = parser.getInt("maxNOfDistinctValues");
		missingValueHandlingThreshold = parser.getDouble("missingValueHandlingThreshold");
		oldDataQuality = parser.getBool("oldDataQuality");
		transactional = parser.getBool("transactional");
		encodeSeriesID = parser.getBool("encodeSeriesID");
	}

	private static int getFieldIndex(String name, VarList varList) {
		int index = name == null ? -1 : varList.indexOf(name);
		if (index == -1) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
		}
		return index;
	}

	/**
	 * Builds the convertors of the detected time range, in seconds. The output points start at the
	 * period offset when the director has set it, else at the first time.
	 */
	public void createDateTimeConvertors(double min, double max) {
		double start = periodOffset != null ? periodOffset : min;
		outputConvertor = DateTimeConvertorFactory.create(start, max, outputConvertorSettings);
		if (TimeInterval.isStdDateTime(inputConvertorSettings.getTimeInterval())) {
			inputConvertor = DateTimeConvertorFactory.create(min, max, inputConvertorSettings);
		}
	}

	/**
	 * @return the time of a value of the date time field in seconds: dates count days, other
	 *         storages seconds
	 */
	public double toSeconds(double value) {
		return dateTimeStorage == VariableStorage.Date ? value * 24 * 60 * 60 : value;
	}

	public List<String> getDimFieldNameList() { return dimFieldNameList; }
	public List<Integer> getDimFieldIndexList() { return dimFieldIndexList; }
	/** @return the indexes of the dimension fields whose categories the data model does not list */
	public List<Integer> getDimIndexNeedToCollect() { return dimIndexNeedToCollect; }
	public List<String> getMetricFieldNameList() { return metricFieldNameList; }
	public List<Integer> getMetricFieldIndexList() { return metricFieldIndexList; }
	public String getDateTimeFieldName() { return dateTimeFieldName; }
	public int getDateTimeFieldIndex() { return dateTimeFieldIndex; }
	public VariableStorage getDateTimeStorage() { return dateTimeStorage; }
	public ConvertorSettings getInputConvertorSettings() { return inputConvertorSettings; }
	public ConvertorSettings getOutputConvertorSettings() { return outputConvertorSettings; }
	/** @return the convertor of the input interval, or null when that interval is unknown */
	public DateTimeConvertor getInputConvertor() { return inputConvertor; }
	public DateTimeConvertor getOutputConvertor() { return outputConvertor; }
	/** Sets the start of the first output period, in seconds. */
	public void setPeriodOffset(double periodOffset) { this.periodOffset = periodOffset; }
	public String getAggregation() { return aggregation; }
	public int getPeriodSpecified() { return periodSpecified; }
	public int getMaxNOfDistinctValues() { return maxNOfDistinctValues; }
	public double getMissingValueHandlingThreshold() { return missingValueHandlingThreshold; }
	public boolean isOldDataQuality() { return oldDataQuality; }
	public boolean isTransactional() { return transactional; }
	public boolean isEncodeSeriesID() { return encodeSeriesID; }
}
