package com.qualara.ac.ppm.mr.results;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acstem.mr.Finishable;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reduce side of a PPM job: gathers the records of each group (a location, or a time block)
 * into series by location and time, and adds what the job computes from each group into sums,
 * which the finalizer adds over the reducers.
 */
public abstract class PPMReduceResult implements ACSerializable, Finishable {

	protected Parameters parameters;
	protected EstimateCovMapShareData shared;
	protected double[] sums = new double[0];
	/** whether the records are [location, time, values...], else [block, time, location, values...] */
	private final boolean byLocation;
	private DataVal groupKey = null;
	private Map<Integer, TreeMap<Integer, double[]>> group = new TreeMap<Integer, TreeMap<Integer, double[]>>();

	protected PPMReduceResult(boolean byLocation) {
		this.byLocation = byLocation;
	}

	public void init(Parameters parameters, DataInput sharedData) {
		this.parameters = parameters;
		if (sharedData != null) {
			try {
				shared = (EstimateCovMapShareData) new EstimateCovMapShareData().readObject(sharedData);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}
		}
	}

	public void mergeResult(Record record) {
		DataVal key = record.getField(0);
		if (groupKey != null && !groupKey.equals(key)) {
			finish();
		}
		groupKey = key;
		int first = byLocation ? 2 : 3;
		int location = (int) PPMUtils.toDouble(record.getField(byLocation ? 0 : 2));
		int time = (int) PPMUtils.toDouble(record.getField(1));
		double[] values = new double[record.getNumFields() - first];
		for (int i = 0; i < values.length; i++) {
			values[i] = PPMUtils.toDouble(record.getField(first + i));
		}
		TreeMap<Integer, double[]> series = group.get(location);
		if (series == null) {
			group.put(location, series = new TreeMap<Integer, double[]>());
		}
		series.put(time, values);
	}

	/** Computes the group gathered so far. */
	@Override
	public void finish() {
		if (!group.isEmpty()) {
			processGroup(group);
		}
		group = new TreeMap<Integer, TreeMap<Integer, double[]>>();
		groupKey = null;
	}

	/**
	 * Adds the group's part into the sums.
	 *
	 * @param series the values of each location by time
	 */
	protected abstract void processGroup(Map<Integer, TreeMap<Integer, double[]>> series);

	/**
	 * @return the value of column v at times t-1..t-p of the series, or null when one is not there
	 */
	protected static double[] lags(TreeMap<Integer, double[]> series, int t, int p, int v) {
		double[] result = new double[p];
		for (int k = 1; k <= p; k++) {
			double[] values = series.get(t - k);
			if (values == null) {
				return null;
			}
			result[k - 1] = values[v];
		}
		return result;
	}

	/** @return the value minus its autoregressive part, or NaN when a lag is not there */
	protected static double filter(TreeMap<Integer, double[]> series, int t, double[] phi, int v) {
		double[] lags = lags(series, t, phi.length, v);
		if (lags == null || !series.containsKey(t)) {
			return Double.NaN;
		}
		double value = series.get(t)[v];
		for (int k = 0; k < phi.length; k++) {
			value -= phi[k] * lags[k];
		}
		return value;
	}

	public ACSerializable getReduceResult() {
		return this;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(sums, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		sums = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
