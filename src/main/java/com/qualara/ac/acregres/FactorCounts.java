/*
 * Accumulates statistics for each partition: unweighted and weighted category counts for the
 * factor columns and for an optional categorical dependent, plus the minimum, maximum, weighted
 * sum and weighted sum of squares of each continuous column. An instance built with the layout
 * constructor is fed records through update. Partial results are then joined with mergeObject, and
 * an instance made by the no-arg constructor can serve as the empty starting point. writeObject
 * and readObject carry the state between processes, and their field order must match exactly.
 * Means and standard deviations are worked out from the sums only when they are asked for.
 */
package com.qualara.ac.acregres;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

/**
 * Counts of the categories of the factors and of a categorical dependent, and the minimum,
 * maximum, mean and standard deviation of the continuous fields, over the valid records. Counts
 * of partitions are joined with {@link #mergeObject(FactorCounts)}.
 */
public class FactorCounts implements ACSerializable {

	/**
	 * Null only in an instance that has no layout yet; mergeObject and writeObject test this field
	 * to detect that state.
	 */
	private int[] factors = null;
	/**
	 * Holds one array per factor slot, indexed by category code; a slot whose column is -1 keeps
	 * its zero array.
	 */
	private List<double[]> factorCategCounts = new ArrayList<double[]>();
	private List<double[]> wFactorCategCounts = new ArrayList<double[]>();
	private int dependent = -1;
	private double[] depCatCounts = null;
	private double[] depCatWCounts = null;
	private int[] covarDep = null;
	/**
	 * Starts at positive infinity, and the max array at negative infinity, so the first record's
	 * value replaces both.
	 */
	private double[] minCovarValues = null;
	private double[] maxCovarValues = null;
	/**
	 * Sums are weighted by the record weight, while min and max ignore weight.
	 */
	private double[] sumCovarValues = null;
	private double[] sumSqCovarValues = null;
	private double totalCases = 0;
	private double totalWCount = 0;

	public FactorCounts() {
	}

	/**
	 * @param factors record columns of the factors (-1 for a slot with no variable)
	 * @param nFactorCategs categories of each factor
	 * @param dependent record column of a categorical dependent, or -1
	 * @param nDepCategs categories of the dependent
	 * @param covarDep record columns of the continuous fields
	 */
	public FactorCounts(int[] factors, int[] nFactorCategs, int dependent, int nDepCategs, int[] covarDep) {
		// The arrays are cloned so that later changes by the caller do not alter this layout.
		this.factors = factors.clone();
		for (int n : nFactorCategs) {
			factorCategCounts.add(new double[n]);
			wFactorCategCounts.add(new double[n]);
		}
		this.dependent = dependent;
		// With no dependent, both dependent count arrays stay null, and merge and serialization
		// skip them.
		if (dependent != -1) {
			depCatCounts = new double[nDepCategs];
			depCatWCounts = new double[nDepCategs];
		}
		this.covarDep = covarDep.clone();
		int n = covarDep.length;
		minCovarValues = new double[n];
		maxCovarValues = new double[n];
		Arrays.fill(minCovarValues, Double.POSITIVE_INFINITY);
		Arrays.fill(maxCovarValues, Double.NEGATIVE_INFINITY);
		sumCovarValues = new double[n];
		sumSqCovarValues = new double[n];
	}

	/**
	 * Counts one valid record, categories coded 0 to n-1.
	 *
	 * @param weight the frequency weight of the record
	 */
	public void update(double[] record, double weight) {
		// totalCases counts records once each, and totalWCount adds their weights; the means
		// divide by the weighted total.
		totalCases++;
		totalWCount += weight;
		for (int i = 0; i < factors.length; i++) {
			if (factors[i] != -1) {
				// The cast truncates the value, so 2.7 counts as category 2, and a code outside 0
				// to n-1 throws ArrayIndexOutOfBoundsException.
				int categ = (int) record[factors[i]];
				factorCategCounts.get(i)[categ]++;
				wFactorCategCounts.get(i)[categ] += weight;
			}
		}
		if (dependent != -1) {
			int categ = (int) record[dependent];
			depCatCounts[categ]++;
			depCatWCounts[categ] += weight;
		}
		for (int i = 0; i < covarDep.length; i++) {
			double x = record[covarDep[i]];
			minCovarValues[i] = Math.min(minCovarValues[i], x);
			maxCovarValues[i] = Math.max(maxCovarValues[i], x);
			sumCovarValues[i] += weight * x;
			sumSqCovarValues[i] += weight * x * x;
		}
	}

	/** Adds the counts of another partition with the same fields to this one. */
	public void mergeObject(FactorCounts other) {
		// An empty instance takes over the other's arrays rather than copying them, so later
		// merges into this instance also change the other's arrays.
		if (factors == null) {
			factors = other.factors;
			factorCategCounts = other.factorCategCounts;
			wFactorCategCounts = other.wFactorCategCounts;
			dependent = other.dependent;
			depCatCounts = other.depCatCounts;
			depCatWCounts = other.depCatWCounts;
			covarDep = other.covarDep;
			minCovarValues = other.minCovarValues;
			maxCovarValues = other.maxCovarValues;
			sumCovarValues = other.sumCovarValues;
			sumSqCovarValues = other.sumSqCovarValues;
			totalCases = other.totalCases;
			totalWCount = other.totalWCount;
			return;
		}
		// Merging an empty instance leaves this one unchanged.
		if (other.factors == null) {
			return;
		}
		totalCases += other.totalCases;
		totalWCount += other.totalWCount;
		// Both sides must have the same layout, because indexes are taken from this instance's
		// sizes.
		for (int i = 0; i < factorCategCounts.size(); i++) {
			add(factorCategCounts.get(i), other.factorCategCounts.get(i));
			add(wFactorCategCounts.get(i), other.wFactorCategCounts.get(i));
		}
		if (depCatCounts != null) {
			add(depCatCounts, other.depCatCounts);
			add(depCatWCounts, other.depCatWCounts);
		}
		for (int i = 0; i < covarDep.length; i++) {
			// Extremes combine with min and max, since they cannot be added like the sums.
			minCovarValues[i] = Math.min(minCovarValues[i], other.minCovarValues[i]);
			maxCovarValues[i] = Math.max(maxCovarValues[i], other.maxCovarValues[i]);
		}
		add(sumCovarValues, other.sumCovarValues);
		add(sumSqCovarValues, other.sumSqCovarValues);
	}

	private static void add(double[] to, double[] from) {
		for (int i = 0; i < to.length; i++) {
			to[i] += from[i];
		}
	}

	public int[] getFactors() {
		return factors;
	}

	public List<double[]> getFactorCategCounts() {
		return factorCategCounts;
	}

	public List<double[]> getWFactorCategCounts() {
		return wFactorCategCounts;
	}

	public double[] getDepCatCounts() {
		return depCatCounts;
	}

	public double[] getDepCatWCounts() {
		return depCatWCounts;
	}

	public int[] getCovarDep() {
		return covarDep;
	}

	public double[] getMinCovarValues() {
		return minCovarValues;
	}

	public double[] getMaxCovarValues() {
		return maxCovarValues;
	}

	/** @return the weighted means of the continuous fields, null before any field is set */
	public double[] getMeanCovarValues() {
		if (sumCovarValues == null) {
			return null;
		}
		double[] means = new double[sumCovarValues.length];
		for (int i = 0; i < means.length; i++) {
			// If no weight has been added, 0/0 gives NaN. Example: sum 10 over total weight 4
			// gives a mean of 2.5.
			means[i] = sumCovarValues[i] / totalWCount;
		}
		return means;
	}

	/** @return the weighted standard deviations of the continuous fields */
	public double[] getStdErrCovarValues() {
		double[] sd = new double[sumCovarValues.length];
		for (int i = 0; i < sd.length; i++) {
			// The corrected sum of squares is sumSq − sum²/W. Example: values 1 and 3 with weight
			// 1 give 10 − 16/2 = 2, so sd = sqrt(2/1) ≈ 1.414.
			double ss = sumSqCovarValues[i] - sumCovarValues[i] * sumCovarValues[i] / totalWCount;
			// The max with 0 stops rounding from producing a small negative number under the
			// square root.
			sd[i] = Math.sqrt(Math.max(ss, 0.0) / (totalWCount - 1));
		}
		return sd;
	}

	public double getTotalCases() {
		return totalCases;
	}

	public double getTotalWCount() {
		return totalWCount;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The leading flag marks an instance with no layout, so readObject can return it
		// unchanged.
		out.writeBoolean(factors != null);
		if (factors == null) {
			return;
		}
		out.writeInt(factors.length);
		for (int i = 0; i < factors.length; i++) {
			out.writeInt(factors[i]);
			ACSerializationUtils.writeDoubleArray(factorCategCounts.get(i), out);
			ACSerializationUtils.writeDoubleArray(wFactorCategCounts.get(i), out);
		}
		out.writeInt(dependent);
		// The dependent arrays are written only when a dependent exists, and readObject reads them
		// under the same test.
		if (dependent != -1) {
			ACSerializationUtils.writeDoubleArray(depCatCounts, out);
			ACSerializationUtils.writeDoubleArray(depCatWCounts, out);
		}
		out.writeInt(covarDep.length);
		for (int i = 0; i < covarDep.length; i++) {
			out.writeInt(covarDep[i]);
		}
		ACSerializationUtils.writeDoubleArray(minCovarValues, out);
		ACSerializationUtils.writeDoubleArray(maxCovarValues, out);
		ACSerializationUtils.writeDoubleArray(sumCovarValues, out);
		ACSerializationUtils.writeDoubleArray(sumSqCovarValues, out);
		out.writeDouble(totalCases);
		out.writeDouble(totalWCount);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		if (!in.readBoolean()) {
			return this;
		}
		// Fresh lists replace any previous contents, so reading fully resets the layout and
		// counts.
		factors = new int[in.readInt()];
		factorCategCounts = new ArrayList<double[]>();
		wFactorCategCounts = new ArrayList<double[]>();
		for (int i = 0; i < factors.length; i++) {
			factors[i] = in.readInt();
			factorCategCounts.add(ACSerializationUtils.readDoubleArray(in));
			wFactorCategCounts.add(ACSerializationUtils.readDoubleArray(in));
		}
		dependent = in.readInt();
		if (dependent != -1) {
			depCatCounts = ACSerializationUtils.readDoubleArray(in);
			depCatWCounts = ACSerializationUtils.readDoubleArray(in);
		}
		covarDep = new int[in.readInt()];
		for (int i = 0; i < covarDep.length; i++) {
			covarDep[i] = in.readInt();
		}
		minCovarValues = ACSerializationUtils.readDoubleArray(in);
		maxCovarValues = ACSerializationUtils.readDoubleArray(in);
		sumCovarValues = ACSerializationUtils.readDoubleArray(in);
		sumSqCovarValues = ACSerializationUtils.readDoubleArray(in);
		totalCases = in.readDouble();
		totalWCount = in.readDouble();
		return this;
	}
}
