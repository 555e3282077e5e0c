/*
 * Runs the one-sample chi-square test on category weights and keeps its statistic, degrees of
 * freedom and significance. It writes and reads these three values in that order. Instances come
 * from oneSample, or from the no-argument constructor followed by readObject.
 */
package com.qualara.ac.descriptives.statistics.test;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Pearson's chi-square test of observed weights against expected weights.
 */
public class ChiSquareTest implements ACSerializable {
	private static final long serialVersionUID = 2748315904728211356L;

	private double statistic;
	private double df;
	private double significance;

	public ChiSquareTest() {
	}

	/**
	 * One-sample test of the observed weights against equal expected weights, with k - 1 degrees
	 * of freedom for k categories.
	 */
	public static ChiSquareTest oneSample(double[] observed) {
		double total = 0;
		for (double o : observed) {
			total += o;
		}
		ChiSquareTest test = new ChiSquareTest();
		// Fewer than two categories, or no positive total, give no test: callers get null, not an
		// instance holding zeros.
		if (observed.length < 2 || total <= 0) {
			return null;
		}
		// Example: observed 10, 20, 30 give a total of 60, an expected 20 per category, a
		// statistic of (100 + 0 + 100) / 20 = 10 and df 2.
		double expected = total / observed.length;
		for (double o : observed) {
			test.statistic += (o - expected) * (o - expected) / expected;
		}
		test.df = observed.length - 1;
		test.significance = 1.0 - DistributionFunctions.cdfChi(test.statistic, test.df);
		return test;
	}

	public double getStatistic() {
		return statistic;
	}

	public double getDf() {
		return df;
	}

	public double getSignificance() {
		return significance;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(statistic);
		dataOutput.writeDouble(df);
		dataOutput.writeDouble(significance);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		statistic = dataInput.readDouble();
		df = dataInput.readDouble();
		significance = dataInput.readDouble();
		return this;
	}

	@Override
	public int hashCode() {
		// Leaves significance out of the hash. Equal objects still hash alike, because equals also
		// requires the same statistic and df.
		return Double.hashCode(statistic) * 31 + Double.hashCode(df);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ChiSquareTest)) {
			return false;
		}
		ChiSquareTest other = (ChiSquareTest) obj;
		return Double.compare(statistic, other.statistic) == 0 && Double.compare(df, other.df) == 0
				&& Double.compare(significance, other.significance) == 0;
	}

	@Override
	public String toString() {
		return "ChiSquareTest [statistic=" + statistic + ", df=" + df + ", significance=" + significance + "]";
	}
}
