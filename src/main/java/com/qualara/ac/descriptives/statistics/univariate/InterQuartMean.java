/*
 * Computes a weighted mean over the bins of a continuous field's distribution that lie between the
 * first and third quartiles, and keeps it with the weight used, for serialization and comparison.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The weighted mean of the values from the first to the third quartile.
 */
public class InterQuartMean implements ACSerializable {
	private static final long serialVersionUID = 4016735566893254785L;

	/**
	 * Stays NaN with weight 0 when no bin falls in range.
	 */
	private double mean = Double.NaN;
	private double weight = 0;

	public InterQuartMean() {
	}

	/**
	 * Takes the bins whose mean lies between the quartiles.
	 */
	public InterQuartMean(ScaBinList binList, double q1, double q3) {
		double sum = 0;
		for (ScaBin bin : binList) {
			// Bins are chosen by their mean alone, inclusive at both ends, so a bin that straddles
			// a quartile counts fully or not at all. Example: bin means 2, 5 and 9 with quartiles
			// 3 and 8 keep only the bin with mean 5.
			if (bin.getMean() >= q1 && bin.getMean() <= q3) {
				weight += bin.getWeight();
				sum += bin.getWeight() * bin.getMean();
			}
		}
		if (weight > 0) {
			mean = sum / weight;
		}
	}

	public double getMean() {
		return mean;
	}

	public double getWeight() {
		return weight;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(weight);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		mean = dataInput.readDouble();
		weight = dataInput.readDouble();
		return this;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(mean) * 31 + Double.hashCode(weight);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof InterQuartMean)) {
			return false;
		}
		InterQuartMean other = (InterQuartMean) obj;
		return Double.compare(mean, other.mean) == 0 && Double.compare(weight, other.weight) == 0;
	}
}
