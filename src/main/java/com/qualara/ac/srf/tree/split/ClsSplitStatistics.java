package com.qualara.ac.srf.tree.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Split statistics of a categorical target: the weight of each target category in each bin, with
 * the Gini impurity.
 */
public class ClsSplitStatistics extends SplitStatistics {

	private int numCats;
	private double[][] counts;

	public ClsSplitStatistics(int varIndex, boolean continuous, int numBins, int numCats) {
		super(varIndex, continuous, numBins);
		this.numCats = numCats;
		counts = new double[numBins][numCats];
	}

	/**
	 * @return the bytes the statistics of one field take: a count for each category of each bin,
	 *         and a fixed part
	 */
	public static long memBytes(boolean continuous, int numCats, int numBins) {
		return 64L + 8L * Math.max(numCats, 1) * Math.max(numBins, 1);
	}

	@Override
	protected void grow(int size) {
		double[][] c = Arrays.copyOf(counts, size);
		for (int i = counts.length; i < size; i++) {
			c[i] = new double[numCats];
		}
		counts = c;
	}

	@Override
	public void merge(SplitStatistics other) {
		ClsSplitStatistics o = (ClsSplitStatistics) other;
		if (o.numBins > numBins) {
			grow(o.numBins);
			numBins = o.numBins;
		}
		for (int b = 0; b < o.numBins; b++) {
			for (int c = 0; c < numCats && c < o.numCats; c++) {
				counts[b][c] += o.counts[b][c];
			}
		}
	}

	@Override
	protected void writeValues(DataOutput out) throws IOException {
		out.writeInt(numCats);
		for (int b = 0; b < numBins; b++) {
			for (int c = 0; c < numCats; c++) {
				out.writeDouble(counts[b][c]);
			}
		}
	}

	@Override
	protected void readValues(DataInput in) throws IOException {
		numCats = in.readInt();
		counts = new double[numBins][numCats];
		for (int b = 0; b < numBins; b++) {
			for (int c = 0; c < numCats; c++) {
				counts[b][c] = in.readDouble();
			}
		}
	}

	@Override
	protected void add(int bin, double target, double weight) {
		int cat = (int) target;
		if (cat >= 0 && cat < numCats) {
			counts[bin][cat] += weight;
		}
	}

	@Override
	protected double weight(int bin) {
		double w = 0;
		for (double c : counts[bin]) {
			w += c;
		}
		return w;
	}

	@Override
	protected double impurity(List<Integer> bins) {
		double[] dist = new double[numCats];
		double total = 0;
		for (int b : bins) {
			for (int c = 0; c < numCats; c++) {
				dist[c] += counts[b][c];
				total += counts[b][c];
			}
		}
		if (total <= 0) {
			return 0;
		}
		double sumSq = 0;
		for (double d : dist) {
			sumSq += (d / total) * (d / total);
		}
		return total * (1 - sumSq);
	}

	/** Categories are ordered by the share of the first target category among their cases. */
	@Override
	protected double orderValue(int bin) {
		double w = weight(bin);
		return w > 0 && numCats > 0 ? counts[bin][0] / w : 0;
	}

	/** @return the weight of each target category over all bins, rounded */
	public long[] getTargetCatFrequency() {
		long[] freq = new long[numCats];
		for (int c = 0; c < numCats; c++) {
			double w = 0;
			for (int b = 0; b < numBins; b++) {
				w += counts[b][c];
			}
			freq[c] = Math.round(w);
		}
		return freq;
	}
}
