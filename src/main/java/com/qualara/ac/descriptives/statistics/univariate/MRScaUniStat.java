/*
 * Keeps the running weight, mean and sum of squared deviations of a continuous field. These are
 * updated one record at a time on each map and combined across maps on the reduce side. At the end
 * they yield the mean, sum, range, sample variance, standard deviation and outlier bounds.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Weighted moments of a continuous field, kept as weight, mean and sum of squared deviations so
 * that maps merge exactly.
 */
public class MRScaUniStat implements MRUnivariateStatistics, ACSerializable {
	private static final long serialVersionUID = 3160487722468113521L;

	private double weight = 0;
	private double mean = 0;
	private double m2 = 0;
	/**
	 * Infinite starting bounds act as identities for min and max, so the first value or merge
	 * replaces them.
	 */
	private double min = Double.POSITIVE_INFINITY;
	private double max = Double.NEGATIVE_INFINITY;

	@Override
	public void update(double value, double w) {
		if (w <= 0 || MissingValue.isMissing(value)) {
			return;
		}
		weight += w;
		// delta uses the mean before this record, and the last factor uses the mean after it.
		// Example: values 2 then 4, each with weight 1, give mean 2 and m2 0, then mean 3 and m2
		// 2.
		double delta = value - mean;
		mean += w * delta / weight;
		m2 += w * delta * (value - mean);
		min = Math.min(min, value);
		max = Math.max(max, value);
	}

	@Override
	public void merge(MRUnivariateStatistics other1) {
		MRScaUniStat other = (MRScaUniStat) other1;
		if (other.weight <= 0) {
			return;
		}
		double total = weight + other.weight;
		double delta = other.mean - mean;
		// m2 must change first, because it needs the old weight and delta. Example: weight 2, mean
		// 3, m2 2 merged with weight 1, mean 6, m2 0 gives m2 8 and mean 4, as for the values 2,
		// 4, 6.
		m2 += other.m2 + delta * delta * weight * other.weight / total;
		mean += delta * other.weight / total;
		weight = total;
		min = Math.min(min, other.min);
		max = Math.max(max, other.max);
	}

	@Override
	public void merge(List<? extends MRUnivariateStatistics> mapResults) {
		for (MRUnivariateStatistics s : mapResults) {
			merge(s);
		}
	}

	/**
	 * @return the statistics, with the variance of a sample (divided by the weight less one) and
	 *         outlier boundaries three standard deviations from the mean
	 */
	@Override
	public ScaUniStat getDerivedStatistics() {
		ScaUniStat result = new ScaUniStat();
		result.weight = weight;
		if (weight > 0) {
			result.mean = mean;
			result.sum = mean * weight;
			result.min = min;
			result.max = max;
			// The variance divides by the weight less one, so it needs a weight above 1; otherwise
			// the variance and outlier fields keep ScaUniStat's own values.
			if (weight > 1) {
				result.variance = m2 / (weight - 1);
				result.stdDev = Math.sqrt(result.variance);
				result.lowerOutlier = new ScaUniStat.Outlier(mean - 3 * result.stdDev);
				result.upperOutlier = new ScaUniStat.Outlier(mean + 3 * result.stdDev);
			}
		}
		return result;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(weight);
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(m2);
		dataOutput.writeDouble(min);
		dataOutput.writeDouble(max);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		weight = dataInput.readDouble();
		mean = dataInput.readDouble();
		m2 = dataInput.readDouble();
		min = dataInput.readDouble();
		max = dataInput.readDouble();
		return this;
	}

	@Override
	public String toString() {
		return "MRScaUniStat [weight=" + weight + ", mean=" + mean + ", m2=" + m2 + ", min=" + min + ", max=" + max + "]";
	}
}
