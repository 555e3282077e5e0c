/*
 * Holds weighted summary statistics of a continuous field: weight, mean, sum, variance, standard
 * deviation, minimum, maximum, and optional lower and upper outliers, each with its boundary and
 * the weight beyond it. Every statistic starts as MissingValue.getMissing() and the weight starts
 * at 0, so an unfilled object reads as missing with no weight. The class has no setters for these
 * fields, so they are filled through package access. writeObject and readObject handle the same
 * fields in the same order, and the stream format depends on that order.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Summary statistics of a continuous field; a statistic that the data can not give is missing.
 */
public class ScaUniStat implements ACSerializable {
	private static final long serialVersionUID = -6406934372071722311L;

	/**
	 * An outlier boundary and the weight of the values beyond it.
	 */
	public static class Outlier implements ACSerializable {
		private static final long serialVersionUID = 5385127016458846279L;

		/**
		 * The boundary stays missing for the no-argument constructor, and weight stays 0 until
		 * setWeight is called.
		 */
		double boundary = MissingValue.getMissing();
		double weight = 0;

		public Outlier() {
		}

		public Outlier(double boundary) {
			this.boundary = boundary;
		}

		public double getBoundary() {
			return boundary;
		}

		public double getWeight() {
			return weight;
		}

		public void setWeight(double weight) {
			this.weight = weight;
		}

		@Override
		public void writeObject(DataOutput dataOutput) throws IOException {
			// Boundary first, then weight; readObject reads them back in this exact order.
			dataOutput.writeDouble(boundary);
			dataOutput.writeDouble(weight);
		}

		@Override
		public Object readObject(DataInput dataInput) throws IOException {
			boundary = dataInput.readDouble();
			weight = dataInput.readDouble();
			return this;
		}
	}

	/**
	 * Package-private so code in this package can fill the statistics directly; the defaults below
	 * mark each one as not computed.
	 */
	double weight = 0;
	double mean = MissingValue.getMissing();
	double sum = MissingValue.getMissing();
	double variance = MissingValue.getMissing();
	double stdDev = MissingValue.getMissing();
	double min = MissingValue.getMissing();
	double max = MissingValue.getMissing();
	Outlier lowerOutlier = null;
	Outlier upperOutlier = null;

	public double getWeight() {
		return weight;
	}

	public double getMean() {
		return mean;
	}

	public double getSum() {
		return sum;
	}

	public double getVariance() {
		return variance;
	}

	public double getStdDev() {
		return stdDev;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	/**
	 * @return the lower outlier boundary, or null with fewer than two values
	 */
	public Outlier getLowerOutlier() {
		return lowerOutlier;
	}

	public Outlier getUpperOutlier() {
		return upperOutlier;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(weight);
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(sum);
		dataOutput.writeDouble(variance);
		dataOutput.writeDouble(stdDev);
		dataOutput.writeDouble(min);
		dataOutput.writeDouble(max);
		// The outliers follow the seven doubles, each written with Outlier.class as its type so
		// that readObject can read it back with the same class in the same order.
		ACSerializationUtils.writeObject(Outlier.class, lowerOutlier, dataOutput);
		ACSerializationUtils.writeObject(Outlier.class, upperOutlier, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		weight = dataInput.readDouble();
		mean = dataInput.readDouble();
		sum = dataInput.readDouble();
		variance = dataInput.readDouble();
		stdDev = dataInput.readDouble();
		min = dataInput.readDouble();
		max = dataInput.readDouble();
		lowerOutlier = ACSerializationUtils.readObject(Outlier.class, dataInput);
		upperOutlier = ACSerializationUtils.readObject(Outlier.class, dataInput);
		return this;
	}

	@Override
	public String toString() {
		// Only weight, mean, stdDev, min and max are printed; sum, variance and the outliers are
		// left out.
		return "ScaUniStat [weight=" + weight + ", mean=" + mean + ", stdDev=" + stdDev + ", min=" + min + ", max=" + max + "]";
	}
}
