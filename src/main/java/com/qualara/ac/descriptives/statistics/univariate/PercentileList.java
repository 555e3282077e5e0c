/*
 * Pairs each requested percent with the value that ScaBinList.percentile gives for it and keeps
 * the bin list's exactness flag. The constructor fills both lists in step. getValue looks a
 * percent up by position, and writeObject and readObject must keep the same order: percents,
 * values, then exact.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Percentiles (0 to 100) of a continuous field and their values.
 */
public class PercentileList implements ACSerializable {
	private static final long serialVersionUID = -1772460101340306263L;

	/**
	 * percents and values are parallel lists: index i of values is the result for index i of
	 * percents, so they must always change together.
	 */
	private List<Double> percents = new ArrayList<Double>();
	private List<Double> values = new ArrayList<Double>();
	private boolean exact = true;

	public PercentileList() {
	}

	public PercentileList(List<Double> percents, ScaBinList binList) {
		for (Double p : percents) {
			this.percents.add(p);
			// percentile returns NaN when the total bin weight is 0 or less, so values can hold
			// NaN. With a total weight of 4 and p = 50, the position is (4 + 1) * 50 / 100 = 2.5,
			// so the result is halfway between the values at ranks 2 and 3.
			values.add(binList.percentile(p));
		}
		// exact becomes false as soon as any bin holds more than one value, meaning at least one
		// result may have been interpolated inside a bin.
		exact = binList.isExact();
	}

	public boolean isExact() {
		return exact;
	}

	public List<Double> getPercents() {
		return percents;
	}

	public List<Double> getValues() {
		return values;
	}

	/**
	 * @return the value of the percentile, or NaN when it was not computed
	 */
	public double getValue(double percent) {
		// indexOf compares with Double.equals, so the percent must match the stored double
		// exactly: 25.0 is found but 25.0000001 is not. With duplicate percents, the first one
		// wins.
		int i = percents.indexOf(percent);
		return i < 0 ? Double.NaN : values.get(i);
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeDoubleList(percents, dataOutput);
		ACSerializationUtils.writeDoubleList(values, dataOutput);
		dataOutput.writeBoolean(exact);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		percents = ACSerializationUtils.readDoubleArrayList(dataInput);
		values = ACSerializationUtils.readDoubleArrayList(dataInput);
		exact = dataInput.readBoolean();
		return this;
	}

	@Override
	public int hashCode() {
		return percents.hashCode() * 31 + values.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PercentileList)) {
			return false;
		}
		PercentileList other = (PercentileList) obj;
		return percents.equals(other.percents) && values.equals(other.values) && exact == other.exact;
	}

	@Override
	public String toString() {
		return "PercentileList [percents=" + percents + ", values=" + values + ", exact=" + exact + "]";
	}
}
