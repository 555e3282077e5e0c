package com.qualara.ac.srf.tree.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The target statistics of a node for each bin (continuous field) or category (categorical field)
 * of one field, from which the best split on that field is found.
 */
public abstract class SplitStatistics {

	protected final int varIndex;
	protected final boolean continuous;
	protected int numBins;

	protected SplitStatistics(int varIndex, boolean continuous, int numBins) {
		this.varIndex = varIndex;
		this.continuous = continuous;
		this.numBins = numBins;
	}

	public int getVarIndex() {
		return varIndex;
	}

	/** Adds a case of the given bin, target value and weight; bins beyond the size are added. */
	public void update(int bin, double target, double weight) {
		if (bin < 0) {
			return;
		}
		if (bin >= numBins) {
			grow(bin + 1);
			numBins = bin + 1;
		}
		add(bin, target, weight);
	}

	protected abstract void grow(int size);

	/** Adds the statistics of the same field from another part of the data. */
	public abstract void merge(SplitStatistics other);

	protected abstract void writeValues(DataOutput out) throws IOException;

	protected abstract void readValues(DataInput in) throws IOException;

	/** Writes the kind, the field and the values of the statistics. */
	public void write(DataOutput out) throws IOException {
		out.writeBoolean(this instanceof ClsSplitStatistics);
		out.writeInt(varIndex);
		out.writeBoolean(continuous);
		out.writeInt(numBins);
		writeValues(out);
	}

	/** @return the statistics written by write */
	public static SplitStatistics read(DataInput in) throws IOException {
		boolean cls = in.readBoolean();
		int var = in.readInt();
		boolean cont = in.readBoolean();
		int bins = in.readInt();
		SplitStatistics s = cls ? new ClsSplitStatistics(var, cont, bins, 0) : new RegSplitStatistics(var, cont, bins);
		s.readValues(in);
		return s;
	}

	protected abstract void add(int bin, double target, double weight);

	/** @return the weight of the cases of a bin */
	protected abstract double weight(int bin);

	/** @return the impurity of the cases of a set of bins, weighted by their weight */
	protected abstract double impurity(List<Integer> bins);

	/** @return the value categories are ordered by to find a categorical split */
	protected abstract double orderValue(int bin);

	/**
	 * Tries each cut of the ordered bins: in their own order for a continuous field, ordered by
	 * orderValue for a categorical one. Only cuts with cases on both sides count.
	 *
	 * @return the cut with the largest decrease of impurity, or null when none decreases it
	 */
	public SplitRule findBestSplit() {
		List<Integer> order = new ArrayList<Integer>();
		for (int b = 0; b < numBins; b++) {
			if (weight(b) > 0 || continuous) {
				order.add(b);
			}
		}
		if (!continuous) {
			Collections.sort(order, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					return Double.compare(orderValue(a), orderValue(b));
				}
			});
		}
		double parent = impurity(order);
		double best = 1e-12;
		SplitRule rule = null;
		List<Integer> left = new ArrayList<Integer>();
		double leftWeight = 0;
		double total = 0;
		for (int b : order) {
			total += weight(b);
		}
		for (int i = 0; i < order.size() - 1; i++) {
			left.add(order.get(i));
			leftWeight += weight(order.get(i));
			if (leftWeight <= 0 || total - leftWeight <= 0) {
				continue;
			}
			List<Integer> right = order.subList(i + 1, order.size());
			double gain = parent - impurity(left) - impurity(right);
			if (gain > best) {
				best = gain;
				rule = new SplitRule(varIndex, continuous, continuous ? order.get(i) : -1,
						continuous ? null : new ArrayList<Integer>(left), Math.round(leftWeight),
						Math.round(total - leftWeight), gain);
			}
		}
		return rule;
	}
}
