/*
 * Holds one extreme outlier of a continuous field and carries it between map and reduce through
 * its own binary format. The no-argument constructor followed by readObject rebuilds an instance
 * from the stream, and the four-argument constructor builds one directly. clone gives a copy whose
 * record id array can be replaced without touching the original.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.descriptives.i18n.Messages;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An extreme outlier: its value, the record id values (or null), its weight and how far it lies
 * beyond the outlier boundaries, in units of the boundaries' range.
 */
public class ExetremeOutlier implements ACSerializable, Cloneable {
	private static final long serialVersionUID = -3262150839573391247L;

	private double value;
	private DataVal[] recIDValues;
	private double weight;
	private double outlierStrength;

	public ExetremeOutlier() {
	}

	public ExetremeOutlier(double value, DataVal[] recIDValues, double weight, double outlierStrength) {
		this.value = value;
		this.recIDValues = recIDValues;
		this.weight = weight;
		this.outlierStrength = outlierStrength;
	}

	public double getValue() {
		return value;
	}

	public DataVal[] getRecIDValues() {
		return recIDValues;
	}

	public double getWeight() {
		return weight;
	}

	public double getOutlierStrength() {
		return outlierStrength;
	}

	@Override
	public ExetremeOutlier clone() {
		try {
			ExetremeOutlier result = (ExetremeOutlier) super.clone();
			// Copies the array itself so the clone's slots are independent; the DataVal elements
			// stay shared, as an array clone is shallow.
			result.recIDValues = recIDValues == null ? null : recIDValues.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new ACException(e, Messages.CLONE_NOT_SUPPORTED);
		}
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeDouble(value);
		dataOutput.writeDouble(weight);
		dataOutput.writeDouble(outlierStrength);
		// Length -1 marks a null id array, so null and an empty array (length 0) survive the round
		// trip as different values.
		dataOutput.writeInt(recIDValues == null ? -1 : recIDValues.length);
		if (recIDValues != null) {
			for (DataVal val : recIDValues) {
				ACSerializationUtils.writeDataVal(val, dataOutput);
			}
		}
	}

	@Override
	public ExetremeOutlier readObject(DataInput dataInput) throws IOException {
		// Must read in the order writeObject wrote: value, weight, strength, length, then the id
		// values.
		value = dataInput.readDouble();
		weight = dataInput.readDouble();
		outlierStrength = dataInput.readDouble();
		int n = dataInput.readInt();
		recIDValues = n < 0 ? null : new DataVal[n];
		for (int i = 0; i < n; i++) {
			recIDValues[i] = ACSerializationUtils.readDataVal(dataInput);
		}
		// Returns this instance, filled in place, rather than a new one.
		return this;
	}

	@Override
	public String toString() {
		return "ExetremeOutlier [value=" + value + ", weight=" + weight + ", strength=" + outlierStrength + "]";
	}
}
