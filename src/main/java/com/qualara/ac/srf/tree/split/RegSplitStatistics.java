package com.qualara.ac.srf.tree.split;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Split statistics of a continuous target: the weight, sum and sum of squares of the target in each
 * bin, with the sum of squared deviations as impurity.
 */
public class RegSplitStatistics extends SplitStatistics {

	private double[] sumW;
	private double[] sumY;
	private double[] sumY2;

	public RegSplitStatistics(int varIndex, boolean continuous, int numBins) {
		super(varIndex, continuous, numBins);
		sumW = new double[numBins];
		sumY = new double[numBins];
		sumY2 = new double[numBins];
	}

	/** @return the bytes the statistics of one field take: three sums a bin and a fixed part */
	public static long memBytes(boolean continuous, int numBins) {
		return 64L + 24L * Math.max(numBins, 1);
	}

	@Override
	protected void grow(int size) {
		sumW = Arrays.copyOf(sumW, size);
		sumY = Arrays.copyOf(sumY, size);
		sumY2 = Arrays.copyOf(sumY2, size);
	}

	@Override
	public void merge(SplitStatistics other) {
		RegSplitStatistics o = (RegSplitStatistics) other;
		if (o.numBins > numBins) {
			grow(o.numBins);
			numBins = o.numBins;
		}
		for (int b = 0; b < o.numBins; b++) {
			sumW[b] += o.sumW[b];
			sumY[b] += o.sumY[b];
			sumY2[b] += o.sumY2[b];
		}
	}

	@Override
	protected void writeValues(DataOutput out) throws IOException {
		for (int b = 0; b < numBins; b++) {
			out.writeDouble(sumW[b]);
			out.writeDouble(sumY[b]);
			out.writeDouble(sumY2[b]);
		}
	}

	@Override
	protected void readValues(DataInput in) throws IOException {
		for (int b = 0; b < numBins; b++) {
			sumW[b] = in.readDouble();
			sumY[b] = in.readDouble();
			sumY2[b] = in.readDouble();
		}
	}

	@Override
	protected void add(int bin, double target, double weight) {
		sumW[bin] += weight;
		sumY[bin] += weight * target;
		sumY2[bin] += weight * target * target;
	}

	@Override
	protected double weight(int bin) {
		return sumW[bin];
	}

	@Override
	protected double impurity(List<Integer> bins) {
		double w = 0, s = 0, s2 = 0;
		for (int b : bins) {
			w += sumW[b];
			s += sumY[b];
			s2 += sumY2[b];
		}
		return w > 0 ? Math.max(s2 - s * s / w, 0) : 0;
	}

	/** Categories are ordered by their mean target. */
	@Override
	protected double orderValue(int bin) {
		return sumW[bin] > 0 ? sumY[bin] / sumW[bin] : 0;
	}

	/** @return the weighted mean of the target over all bins, 0 without cases */
	public double getTotalAvgY() {
		double w = 0, s = 0;
		for (int b = 0; b < numBins; b++) {
			w += sumW[b];
			s += sumY[b];
		}
		return w > 0 ? s / w : 0;
	}
}
