package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The weights of the categories of a categorical field by category index, and the weight of its
 * missing values.
 */
public class MRCatUniStat implements MRUnivariateStatistics, ACSerializable {
	private static final long serialVersionUID = -5230853196112745360L;

	private double[] distributions = new double[0];
	double weightOfMissing = 0;

	public MRCatUniStat() {
	}

	public MRCatUniStat(int numOfCategories) {
		distributions = new double[numOfCategories];
	}

	/**
	 * @param value the category index, or the missing double for a missing value
	 */
	@Override
	public void update(double value, double weight) {
		if (MissingValue.isMissing(value)) {
			weightOfMissing += weight;
			return;
		}
		int index = (int) value;
		if (index >= distributions.length) {
			distributions = Arrays.copyOf(distributions, index + 1);
		}
		distributions[index] += weight;
	}

	@Override
	public void merge(MRUnivariateStatistics other1) {
		MRCatUniStat other = (MRCatUniStat) other1;
		for (int i = 0; i < other.distributions.length; i++) {
			update(i, other.distributions[i]);
		}
		weightOfMissing += other.weightOfMissing;
	}

	@Override
	public void merge(List<? extends MRUnivariateStatistics> mapResults) {
		for (MRUnivariateStatistics s : mapResults) {
			merge(s);
		}
	}

	/**
	 * @return the weights of the categories, at least one entry for each category of the encoder
	 */
	public double[] getDistributions() {
		return distributions;
	}

	/**
	 * @return the frequencies, percentages of the valid weight, the modes (all categories of the
	 *         largest weight), the median category in index order and the one-sample chi-square
	 *         test of equal frequencies
	 */
	@Override
	public CatUniStat getDerivedStatistics() {
		CatUniStat result = new CatUniStat();
		result.distributions = new ArrayList<Double>();
		result.percentages = new ArrayList<Double>();
		result.modes = new ArrayList<Integer>();
		double total = 0;
		double maxWeight = 0;
		for (double d : distributions) {
			total += d;
			maxWeight = Math.max(maxWeight, d);
		}
		double cum = 0;
		for (int i = 0; i < distributions.length; i++) {
			result.distributions.add(distributions[i]);
			result.percentages.add(total > 0 ? 100.0 * distributions[i] / total : 0.0);
			if (maxWeight > 0 && distributions[i] == maxWeight) {
				result.modes.add(i);
			}
			cum += distributions[i];
			if (result.median < 0 && total > 0 && cum >= total / 2) {
				result.median = i;
			}
		}
		result.totalWeight = total;
		result.oneSampleChiTest = ChiSquareTest.oneSample(distributions);
		result.weightOfMissingCategory = weightOfMissing;
		return result;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeDoubleArray(distributions, dataOutput);
		dataOutput.writeDouble(weightOfMissing);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		distributions = ACSerializationUtils.readDoubleArray(dataInput);
		weightOfMissing = dataInput.readDouble();
		return this;
	}

	@Override
	public String toString() {
		return "MRCatUniStat [distributions=" + Arrays.toString(distributions) + ", missing=" + weightOfMissing + "]";
	}
}
