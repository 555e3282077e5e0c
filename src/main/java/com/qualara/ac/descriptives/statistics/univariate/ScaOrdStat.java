/*
 * Holds the order statistics derived for a scale field: a bin list, percentiles, an interquartile
 * mean, the interquartile range and the total weight. It writes and reads them in a fixed order
 * and compares them by value. The fields are protected and start as null or missing. They are
 * filled either through direct field access from code in the package or subclasses, or by
 * readObject.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ScaOrdStat implements ACSerializable {
	private static final long serialVersionUID = -1079673180314055365L;

	protected ScaBinList binList = null;
	protected PercentileList percentileList = null;
	protected InterQuartMean interQuartMean = null;
	/**
	 * These two numbers stay missing until something assigns them.
	 */
	protected double interQuartRange = MissingValue.getMissing();
	protected double totalWeight = MissingValue.getMissing();

	/**
	 * @return whether both the bin list and the percentiles are exact
	 */
	public boolean isExact() {
		// binList and percentileList must both be set; if either is null, this throws
		// NullPointerException.
		boolean exact = false;
		exact = binList.isExact() && percentileList.isExact();
		return exact;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The bin list has its own helper pair in DESerializationUtils, and readObject rebuilds it
		// through a ScaBinListFactory. The order of the writes must match readObject.
		DESerializationUtils.writeScaBinList(binList, dataOutput);
		ACSerializationUtils.writeObject(PercentileList.class, percentileList, dataOutput);
		ACSerializationUtils.writeObject(InterQuartMean.class, interQuartMean, dataOutput);
		dataOutput.writeDouble(interQuartRange);
		dataOutput.writeDouble(totalWeight);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads in writeObject's order, replacing every field rather than merging into it.
		binList = DESerializationUtils.readScaBinList(dataInput, new ScaBinListFactory());

		percentileList = ACSerializationUtils.readObject(PercentileList.class, dataInput);
		interQuartMean = ACSerializationUtils.readObject(InterQuartMean.class, dataInput);
		interQuartRange = dataInput.readDouble();
		totalWeight = dataInput.readDouble();
		return this;
	}

	@Override
	public String toString() {
		return "OrderStatistics [binList=" + binList + ", percentileList=" + percentileList
			   + ", interQuartMean=" + interQuartMean + ", interQuartRange=" + interQuartRange
			   + ", weight=" + totalWeight + "]";
	}

	@Override
	public int hashCode() {
		// Null objects count as 0, and the doubles are hashed by bit pattern, which matches how
		// equals compares them.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((binList == null) ? 0 : binList.hashCode());
		result = prime * result + ((interQuartMean == null) ? 0 : interQuartMean.hashCode());
		long temp;
		temp = Double.doubleToLongBits(interQuartRange);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((percentileList == null) ? 0 : percentileList.hashCode());
		temp = Double.doubleToLongBits(totalWeight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ScaOrdStat other = (ScaOrdStat) obj;
		// A null field matches only a null field; non-null fields compare through their own
		// equals.
		if (binList == null) {
			if (other.binList != null) {
				return false;
			}
		} else if (!binList.equals(other.binList)) {
			return false;
		}
		if (interQuartMean == null) {
			if (other.interQuartMean != null) {
				return false;
			}
		} else if (!interQuartMean.equals(other.interQuartMean)) {
			return false;
		}
		if (Double.doubleToLongBits(interQuartRange) != Double.doubleToLongBits(other.interQuartRange)) {
			return false;
		}
		if (percentileList == null) {
			if (other.percentileList != null) {
				return false;
			}
		} else if (!percentileList.equals(other.percentileList)) {
			return false;
		}
		if (Double.doubleToLongBits(totalWeight) != Double.doubleToLongBits(other.totalWeight)) {
			return false;
		}
		return true;
	}

	//==================getter==================
	/**
	 * @return the binList
	 */
	public ScaBinList getBinList() {
		return binList;
	}

	/**
	 * @return the percentileList
	 */
	public PercentileList getPercentileList() {
		return percentileList;
	}

	/**
	 * @return the interQuartMean
	 */
	public InterQuartMean getInterQuartMean() {
		return interQuartMean;
	}

	/**
	 * @return the interQuartRange
	 */
	public double getInterQuartRange() {
		return interQuartRange;
	}

	/**
	 * @return the totalWeight
	 */
	public double getTotalWeight() {
		return totalWeight;
	}

}
