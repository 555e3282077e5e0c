package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What one univariate task parallel mapper models: the indexes of its targets in the global target
 * list and, when the models of one target are split over mappers, the inclusive range of model
 * ids it builds (null when it builds them all).
 */
public class UniMapInstruction implements ACSerializable {

	private IntArray fieldIds;
	private int[] modelIdRange;

	public UniMapInstruction() {
		this(new IntArray(), null);
	}

	public UniMapInstruction(IntArray fieldIds, int[] modelIdRange) {
		this.fieldIds = fieldIds;
		this.modelIdRange = modelIdRange;
	}

	public IntArray getFiledIds() {
		return fieldIds;
	}

	public int[] getModelIdRang() {
		return modelIdRange;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		fieldIds.writeObject(dataOutput);
		// a leading 1 marks a range, so that the zero padding of instructions reads as "no range"
		dataOutput.writeBoolean(modelIdRange != null);
		if (modelIdRange != null) {
			dataOutput.writeInt(modelIdRange.length);
			for (int id : modelIdRange) {
				dataOutput.writeInt(id);
			}
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		fieldIds = new IntArray();
		fieldIds.readObject(dataInput);
		modelIdRange = null;
		if (dataInput.readBoolean()) {
			modelIdRange = new int[dataInput.readInt()];
			for (int i = 0; i < modelIdRange.length; i++) {
				modelIdRange[i] = dataInput.readInt();
			}
		}
		return this;
	}
}
