package com.qualara.ac.tse.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.ac.cluster.twostep.base.ClusterFeatures;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils.ListValsRecord;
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

	/**
	 * @return the data model of the features that the series are clustered on: one continuous
	 *         input field a time point, t0, t1, ...
	 */
	public static DataModel createFeaturesModel(int length) {
		Field[] fields = new Field[length];
		for (int i = 0; i < length; i++) {
			fields[i] = new Field("t" + i, Measure.CONTINUOUS, Storage.REAL, Role.INPUT);
		}
		return new DataModel.Builder().setFields(new Fields(fields)).build();
	}

	/** @return the features record of the values, a missing value as null */
	public static Record createFeaturesRecord(double[] values) {
		List<DataVal> vals = new ArrayList<DataVal>();
		for (double v : values) {
			vals.add(MissingValue.isMissing(v) ? RealVal.makeNull() : new RealVal(v));
		}
		return new ListValsRecord(vals);
	}

	/**
	 * @param centers one entry a cluster, holding its centre
	 * @return the index of the cluster whose centre is nearest to the values, by the squared
	 *         Euclidean distance over the values that are not missing
	 */
	public static int nearestCluster(ClusterFeatures centers, double[] values) {
		int best = -1;
		double bestDist = Double.POSITIVE_INFINITY;
		for (int c = 0; c < centers.getEntries().size(); c++) {
			double d = distance(centers.getEntries().get(c), values);
			if (d < bestDist) {
				bestDist = d;
				best = c;
			}
		}
		return best;
	}

	/** @return the squared Euclidean distance of the values to the centre of the entry */
	public static double distance(ClusterFeatures.Entry center, double[] values) {
		double d = 0;
		for (int i = 0; i < values.length && i < center.sum.length; i++) {
			if (!MissingValue.isMissing(values[i])) {
				double diff = values[i] - center.mean(i);
				d += diff * diff;
			}
		}
		return d;
	}
}
