package com.qualara.ac.tse.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the time-series exploration: the output of the time-series data preparation, and
 * the id and values of a series record.
 */
public class TSEUtility {

	/**
	 * @return the TSDPOutput.json object of the first container of the channel
	 */
	public static JSONObject createTSDPOutput(ContainerChannel tsdpContainer) {
		return ConvertorHelper.readTSDPOutput(tsdpContainer);
	}

	/**
	 * @return the id of the series: its dimension values, then its metric, as text
	 */
	public static List<String> getSeriesID(Record record, TSESettings settings) {
		List<String> id = new ArrayList<String>();
		for (int dim : settings.getDimFieldIndexList()) {
			id.add(String.valueOf(record.getField(dim).getUnderlyingValue()));
		}
		id.add(String.valueOf(record.getField(settings.getMetricFieldIndex()).getUnderlyingValue()));
		return id;
	}

	/**
	 * @return the values of the series, missing ones as the missing value
	 */
	public static double[] getValues(Record record, TSESettings settings) {
		ListVal list = (ListVal) record.getField(settings.getValuesFieldIndex());
		double[] values = new double[list.size()];
		for (int i = 0; i < values.length; i++) {
			DataVal v = list.getElement(i);
			values[i] = v == null || v.isNull() ? MissingValue.getMissing() : ((Number) v.getUnderlyingValue()).doubleValue();
		}
		return values;
	}
}
