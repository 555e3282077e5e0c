package com.qualara.ac.actimeseries.meta;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.TimeInterval;

/**
 * The output of the time-series data preparation as the later time-series components read it,
 * from the TSDPOutput.json entry of its container:
 * <pre>
 * { "fieldName": { "dimFieldNameList": [...], "metricFieldName": "...", "valuesFieldName": "..." },
 *   "settings":  { "encodeSeriesID": true, "timeInterval": "MONTH", "increments": 1, ... },
 *   "output":    { "timeFormat": "date", "timeVariable": [...] } }
 * </pre>
 * The time settings are those that {@link ConvertorHelper} reads. The timeFormat is the storage
 * of the times (date, timestamp, ...) or CYCLIC_PERIOD for integer-coded cyclic periods.
 */
public class TSDPOutput {

	private List<String> dimFields = new ArrayList<String>();
	private String metricField = null;
	private String valueField = null;
	private boolean encodeFlag = false;
	private VariableStorage dateTimeStorage = VariableStorage.Integer;
	private double[] timeVariable = null;
	private DateTimeConvertor dateTimeConvertor = null;

	/**
	 * @param is the TSDPOutput.json stream
	 * @param withTimes whether the times of the points and their convertor are required
	 */
	public TSDPOutput(InputStream is, boolean withTimes) {
		this(is, withTimes, withTimes);
	}

	/**
	 * Reads the output; the times and the convertor are read whenever the output holds them.
	 *
	 * @param is the TSDPOutput.json stream
	 * @param withTimes whether the times of the points are required
	 * @param withConvertor whether the convertor of the times is required
	 * @throws ACException if a required part is missing
	 */
	public TSDPOutput(InputStream is, boolean withTimes, boolean withConvertor) {
		JsonParser json;
		try {
			json = new JsonParser(JSONObject.parse(is));
		} catch (IOException e) {
			throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
		}
		JsonParser names = json.getJsonParser("fieldName");
		List<String> dims = names.getStringList("dimFieldNameList");
		if (dims != null) {
			dimFields = dims;
		}
		metricField = names.getString("metricFieldName");
		valueField = names.getString("valuesFieldName");
		Boolean encoded = json.getJsonParser("settings").getBool("encodeSeriesID");
		encodeFlag = encoded != null && encoded;
		JsonParser output = json.getJsonParser("output");
		String timeFormat = output.getString("timeFormat");
		dateTimeStorage = TimeInterval.CYCLIC_PERIOD.toString().equals(timeFormat) ? VariableStorage.Integer
				: VariableStorage.fromString(timeFormat);
		List<Double> times = output.getDoubleList("timeVariable");
		if (times != null) {
			timeVariable = new double[times.size()];
			for (int i = 0; i < timeVariable.length; i++) {
				timeVariable[i] = times.get(i);
			}
		}
		boolean hasConvertor = times != null && !times.isEmpty()
				&& json.getJsonParser("settings").getString("timeInterval") != null;
		if (hasConvertor) {
			dateTimeConvertor = ConvertorHelper.createConvertor(json);
		}
		if ((withTimes && times == null) || (withConvertor && !hasConvertor)) {
			throw new ACException(ACMessages.JSON_PARSE_ERROR);
		}
	}

	public List<String> getDimFields() {
		return dimFields;
	}

	public String getMetricField() {
		return metricField;
	}

	public String getValueField() {
		return valueField;
	}

	/** @return whether the series ids of the data are encoded */
	public boolean getEncodeFlag() {
		return encodeFlag;
	}

	public VariableStorage getDateTimeStorage() {
		return dateTimeStorage;
	}

	/** @return the times of the points, in days for date storage and in seconds otherwise */
	public double[] getTimeVariable() {
		return timeVariable;
	}

	public DateTimeConvertor getDateTimeConvertor() {
		return dateTimeConvertor;
	}
}
