/*
 * Builds the quartiles, percentiles, interquartile range and interquartile mean of a continuous
 * field from a sorted list of bins. Maps fill the list with update and reducers combine lists with
 * merge. update keeps the bins ordered and non-overlapping, and compress cuts them back to the
 * limit once they pass twice that limit. merge and doReducePostOp also hold the combined list to
 * the limit. getDerivedStatistics then turns the final list into a ScaOrdStat.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.ac.descriptives.statistics.ReducePostOperation;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Order statistics of a continuous field from its values kept in ordered bins. A value goes into
 * the bin that covers it, or else into a new bin of its own. When there are more than twice the
 * allowed number of bins, the neighbours that give the narrowest bin are merged until the limit
 * is met; as long as no bins were merged, the quartiles and percentiles are exact.
 */
public class MRApprOrdStatEx implements MRUnivariateStatistics, ReducePostOperation, ACSerializable {
	private static final long serialVersionUID = -2216573104829944011L;

	private ScaBinList binList = new ScaBinList();
	/**
	 * A value of 0 means no limit, so compress never runs; the no-argument constructor leaves it
	 * at 0 until readObject sets it.
	 */
	private int maxNumOfBins = 0;
	private List<Double> percentiles = new ArrayList<Double>();
	private boolean treatZeroAsMissing = false;

	public MRApprOrdStatEx() {
	}

	public MRApprOrdStatEx(OrdStatSettings settings) {
		this.maxNumOfBins = settings.getMaxNumOfBins();
		this.percentiles = new ArrayList<Double>(settings.getPercentiles());
	}

	/**
	 * Leaves zeros out, for the statistics of a zero-inflated field.
	 */
	public void setTreatZeroAsMissing() {
		treatZeroAsMissing = true;
	}

	/**
	 * @return whether values other than zero were seen
	 */
	public boolean isValidStatAfterZeroInf() {
		return !binList.isEmpty();
	}

	@Override
	public void update(double value, double weight) {
		// Missing values, non-positive weights and, when zeros are left out, zero values add
		// nothing.
		if (MissingValue.isMissing(value) || weight <= 0 || (treatZeroAsMissing && value == 0)) {
			return;
		}
		int low = 0;
		int high = binList.size() - 1;
		// Binary search over bins ordered by range. Example: with bins [1,3] and [5,8], the value
		// 4 first moves low to 1, then moves high to 0, and is inserted as a new bin at index 1.
		while (low <= high) {
			int mid = (low + high) >>> 1;
			ScaBin bin = binList.get(mid);
			if (value < bin.lower) {
				high = mid - 1;
			} else if (value > bin.upper) {
				low = mid + 1;
			} else {
				bin.update(value, weight);
				return;
			}
		}
		binList.add(low, new ScaBin(value, weight));
		// Compressing only past twice the limit lets the bins grow for a while before each full
		// pass, and that pass then cuts them down to the limit.
		if (maxNumOfBins > 0 && binList.size() > 2 * maxNumOfBins) {
			compress();
		}
	}

	private void compress() {
		while (binList.size() > maxNumOfBins && binList.size() > 1) {
			int best = 0;
			double bestWidth = Double.POSITIVE_INFINITY;
			for (int i = 0; i < binList.size() - 1; i++) {
				// The width is the span the merged bin would cover, from the left bin's lower
				// bound to the right bin's upper bound. Example: bins [1,1], [2,2] and [10,10]
				// give widths 1 and 9, so the first two merge.
				double width = binList.get(i + 1).upper - binList.get(i).lower;
				if (width < bestWidth) {
					bestWidth = width;
					best = i;
				}
			}
			binList.get(best).merge(binList.remove(best + 1));
		}
	}

	@Override
	public void merge(MRUnivariateStatistics other1) {
		MRApprOrdStatEx other = (MRApprOrdStatEx) other1;
		List<ScaBin> all = new ArrayList<ScaBin>(binList);
		for (ScaBin bin : other.binList) {
			// Only the incoming bins are filtered: a bin holding just the value zero is dropped
			// when zeros are left out. Cloning keeps the other object's bins from being changed by
			// later merges here.
			if (!treatZeroAsMissing || !(bin.containOneValue() && bin.mean == 0)) {
				all.add(bin.clone());
			}
		}
		Collections.sort(all, new Comparator<ScaBin>() {
			@Override
			public int compare(ScaBin a, ScaBin b) {
				return Double.compare(a.lower, b.lower);
			}
		});
		binList.clear();
		for (ScaBin bin : all) {
			ScaBin last = binList.isEmpty() ? null : binList.get(binList.size() - 1);
			// Sorting by lower bound lets one pass fold any bin that overlaps or touches the last
			// kept bin into it, which restores non-overlapping order.
			if (last != null && bin.lower <= last.upper) {
				last.merge(bin);
			} else {
				binList.add(bin);
			}
		}
		if (maxNumOfBins > 0 && binList.size() > maxNumOfBins) {
			compress();
		}
	}

	@Override
	public void merge(List<? extends MRUnivariateStatistics> mapResults) {
		for (MRUnivariateStatistics s : mapResults) {
			merge(s);
		}
	}

	@Override
	public void doReducePostOp() {
		if (maxNumOfBins > 0 && binList.size() > maxNumOfBins) {
			compress();
		}
	}

	@Override
	public ScaOrdStat getDerivedStatistics() {
		ScaOrdStat result = new ScaOrdStat();
		// Bins are cloned so the result does not change when this statistic is updated or merged
		// further.
		result.binList = new ScaBinList();
		for (ScaBin bin : binList) {
			result.binList.add(bin.clone());
		}
		result.totalWeight = binList.getTotalWeight();
		result.percentileList = new PercentileList(percentiles, binList);
		double q1 = binList.percentile(25);
		double q3 = binList.percentile(75);
		result.interQuartRange = q3 - q1;
		result.interQuartMean = new InterQuartMean(binList, q1, q3);
		return result;
	}

	public ScaBinList getBinList() {
		return binList;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(maxNumOfBins);
		ACSerializationUtils.writeDoubleList(percentiles, dataOutput);
		dataOutput.writeBoolean(treatZeroAsMissing);
		DESerializationUtils.writeScaBinList(binList, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		maxNumOfBins = dataInput.readInt();
		percentiles = ACSerializationUtils.readDoubleArrayList(dataInput);
		treatZeroAsMissing = dataInput.readBoolean();
		binList = DESerializationUtils.readScaBinList(dataInput, new ScaBinListFactory());
		return this;
	}

	@Override
	public String toString() {
		return "MRApprOrdStatEx [bins=" + binList.size() + ", exact=" + binList.isExact() + "]";
	}
}
