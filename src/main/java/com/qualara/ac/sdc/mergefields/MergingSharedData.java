/*
 * Bundles the variable list and the merged-field result into one serializable object, which the
 * SDC factory reads from the shared-data channel.
 */
package com.qualara.ac.sdc.mergefields;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdc.output.MergedFieldsResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Shared data of the merging job: the variables and the merged fields.
 */
public class MergingSharedData implements ACSerializable {

	protected VarList varList;
	protected MergedFieldsResult mfResult;

	/**
	 * Leaves both fields null for readObject to fill in.
	 */
	public MergingSharedData() {
	}

	public MergingSharedData(VarList varList, MergedFieldsResult mfResult) {
		this.varList = varList;
		this.mfResult = mfResult;
	}

	public VarList getVarList() {
		return varList;
	}

	public MergedFieldsResult getMfResult() {
		return mfResult;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// readObject reads back in this same order: first the variables, then the merge result.
		varList.writeObject(dataOutput);
		mfResult.writeObject(dataOutput);
	}

	@Override
	public MergingSharedData readObject(DataInput dataInput) throws IOException {
		varList = new VarList();
		varList.readObject(dataInput);
		mfResult = new MergedFieldsResult().readObject(dataInput);
		return this;
	}
}
