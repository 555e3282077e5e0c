/*
 * Holds the positions of the model effects that one task of the parallel effect tests handles, and
 * writes them to or reads them from a data stream.
 */
package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

/**
 * The indexes of the model effects that one task tests.
 */
public class ModelEffectsTypeIIIList implements ACSerializable {

	/**
	 * Each index must be below the number of effects in the shared data, because testModelEffect
	 * looks it up in an offsets array of that size plus one.
	 */
	private List<Integer> effectIndexes = new ArrayList<Integer>();

	public ModelEffectsTypeIIIList() {
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not alter this one.
	 */
	public ModelEffectsTypeIIIList(List<Integer> effectIndexes) {
		this.effectIndexes = new ArrayList<Integer>(effectIndexes);
	}

	public List<Integer> getEffectIndexes() {
		return effectIndexes;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeIntList(effectIndexes, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Replaces the list with the stream's and returns this, so a call like new
		// ModelEffectsTypeIIIList().readObject(in) yields the filled object.
		effectIndexes = ACSerializationUtils.readIntArrayList(dataInput);
		return this;
	}
}
