package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The counts of one pass of rule mining: the number of transactions, their total frequency
 * weight, and the weighted count of the transactions holding each item (first pass) or each
 * candidate item set (later passes, keyed by the candidate's index). Mappers fill it, and the
 * reducer and the director merge it.
 */
public class ARReducerState implements ACSerializable {

	private double nTransactions = 0;
	private double totalWeight = 0;
	private final Map<String, Double> counts = new LinkedHashMap<String, Double>();

	/**
	 * Counts one transaction of the given weight.
	 */
	public void addTransaction(double weight) {
		nTransactions++;
		totalWeight += weight;
	}

	public void addCount(String key, double weight) {
		Double c = counts.get(key);
		counts.put(key, c == null ? weight : c + weight);
	}

	/**
	 * Adds the counts of another state to this one.
	 */
	public void merge(ARReducerState other) {
		nTransactions += other.nTransactions;
		totalWeight += other.totalWeight;
		for (Map.Entry<String, Double> e : other.counts.entrySet()) {
			addCount(e.getKey(), e.getValue());
		}
	}

	public double getNTransactions() {
		return nTransactions;
	}

	public double getTotalWeight() {
		return totalWeight;
	}

	/**
	 * @return the weighted count of the key, 0 when no transaction held it
	 */
	public double getCount(String key) {
		Double c = counts.get(key);
		return c == null ? 0 : c;
	}

	public Map<String, Double> getCounts() {
		return counts;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(nTransactions);
		out.writeDouble(totalWeight);
		out.writeInt(counts.size());
		for (Map.Entry<String, Double> e : counts.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeDouble(e.getValue());
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		nTransactions = in.readDouble();
		totalWeight = in.readDouble();
		counts.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			counts.put(in.readUTF(), in.readDouble());
		}
		return this;
	}
}
