/*
 * Keeps three parallel lists (a distribution, its parameter array and a log-likelihood) indexed
 * together, so the map step can read entry i, store its log-likelihood at the same index, and
 * serialize the whole list to pass it on.
 */
package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Distributions with their estimated parameters, whose log-likelihood the map step reports; the
 * map step fills in the log-likelihood of its records.
 */
public class DistParamCombList implements ACSerializable {

	/**
	 * These three lists always have the same length, and index i in each refers to the same entry;
	 * add appends to all three together.
	 */
	private List<DistributionType> distributions = new ArrayList<DistributionType>();
	private List<double[]> params = new ArrayList<double[]>();
	private List<Double> logLiks = new ArrayList<Double>();

	public void add(DistributionType dist, double[] param) {
		distributions.add(dist);
		params.add(param);
		// The log-likelihood is 0 until setLogLik stores the value computed over the records.
		logLiks.add(0.0);
	}

	public int size() {
		return distributions.size();
	}

	public DistributionType getDistribution(int i) {
		return distributions.get(i);
	}

	public double[] getParams(int i) {
		return params.get(i);
	}

	public double getLogLik(int i) {
		return logLiks.get(i);
	}

	public void setLogLik(int i, double logLik) {
		logLiks.set(i, logLik);
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(distributions.size());
		for (int i = 0; i < distributions.size(); i++) {
			out.writeUTF(distributions.get(i).name());
			ACSerializationUtils.writeDoubleArray(params.get(i), out);
			out.writeDouble(logLiks.get(i));
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// Any current entries are cleared before reading. The fields are read in the order
		// writeObject writes them: a count, then a name, a parameter array and a log-likelihood
		// for each entry.
		int n = in.readInt();
		distributions.clear();
		params.clear();
		logLiks.clear();
		for (int i = 0; i < n; i++) {
			distributions.add(DistributionType.valueOf(in.readUTF()));
			params.add(ACSerializationUtils.readDoubleArray(in));
			logLiks.add(in.readDouble());
		}
		return this;
	}
}
