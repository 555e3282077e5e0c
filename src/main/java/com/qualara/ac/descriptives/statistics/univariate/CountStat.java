/*
 * Accumulates the weighted numbers of valid, missing and invalid values of one field on each map,
 * sums them across maps on the reduce side, and writes or reads the three totals in a fixed order.
 * Callers route missing and invalid values to their own update methods, and the generic update
 * counts every value it is given as valid.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The weighted counts of the valid, missing and invalid values of a field.
 */
public class CountStat implements MRUnivariateStatistics, ACSerializable {
	private static final long serialVersionUID = -2870545216611473097L;

	private double validCount = 0;
	private double missingCount = 0;
	private double invalidCount = 0;

	public void updateValidCount(double weight) {
		validCount += weight;
	}

	public void updateMissingCount(double weight) {
		missingCount += weight;
	}

	public void updateInvalidCount(double weight) {
		invalidCount += weight;
	}

	@Override
	public void update(double value, double weight) {
		// Only the weight is used; the value plays no part in the counts.
		updateValidCount(weight);
	}

	@Override
	public void merge(MRUnivariateStatistics other1) {
		// The argument must be a CountStat, otherwise the cast throws ClassCastException.
		CountStat other = (CountStat) other1;
		validCount += other.validCount;
		missingCount += other.missingCount;
		invalidCount += other.invalidCount;
	}

	@Override
	public void merge(List<? extends MRUnivariateStatistics> mapResults) {
		for (MRUnivariateStatistics s : mapResults) {
			merge(s);
		}
	}

	@Override
	public CountStat getDerivedStatistics() {
		// Returns this live object, not a copy, so later updates or merges change a result a
		// caller already holds.
		return this;
	}

	public double getValidCount() {
		return validCount;
	}

	public double getMissingCount() {
		return missingCount;
	}

	public double getInvalidCount() {
		return invalidCount;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(validCount);
		dataOutput.writeDouble(missingCount);
		dataOutput.writeDouble(invalidCount);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		validCount = dataInput.readDouble();
		missingCount = dataInput.readDouble();
		invalidCount = dataInput.readDouble();
		return this;
	}

	@Override
	public String toString() {
		return "CountStat [valid=" + validCount + ", missing=" + missingCount + ", invalid=" + invalidCount + "]";
	}
}
