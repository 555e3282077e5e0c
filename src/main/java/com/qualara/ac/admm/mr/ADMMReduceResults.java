/*
 * Holds one iteration's reduce output and carries it between processes as a flat binary record.
 * writeObject emits the two function values, the two average arrays, the block state, the block
 * count, the earlier global parameters and the error flag, and readObject reads them back in that
 * exact order into the same instance.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of the reducer of one ADMM iteration, for the director: the new state, the objective
 * and penalty values and the averages of the blocks' parameters and multipliers.
 */
public class ADMMReduceResults implements ACSerializable {

	private double objFun;
	private double penFun;
	private double[] paramAverage;
	private double[] lagrMultiplierAverage;
	private ADMMDataStream dataStream;
	private int nBlocks;
	private double[] globalParamsPrev;
	private boolean internalError;

	/**
	 * Leaves every field unset; readObject then fills this instance and returns it, so a reader
	 * creates one with this constructor first.
	 */
	public ADMMReduceResults() {
	}

	public ADMMReduceResults(double objFun, double penFun, double[] paramAverage, double[] lagrMultiplierAverage,
			ADMMDataStream dataStream, int nBlocks, double[] globalParamsPrev, boolean internalError) {
		this.objFun = objFun;
		this.penFun = penFun;
		this.paramAverage = paramAverage;
		this.lagrMultiplierAverage = lagrMultiplierAverage;
		this.dataStream = dataStream;
		this.nBlocks = nBlocks;
		this.globalParamsPrev = globalParamsPrev;
		this.internalError = internalError;
	}

	public double getObjFun() {
		return objFun;
	}

	public double getPenFun() {
		return penFun;
	}

	/**
	 * Arrays are returned as held, without copying, so a caller's changes show in this object and
	 * in anything written from it afterwards.
	 */
	public double[] getParamAverage() {
		return paramAverage;
	}

	public double[] getLagrMultiplierAverage() {
		return lagrMultiplierAverage;
	}

	public ADMMDataStream getDataStream() {
		return dataStream;
	}

	public int getNBlocks() {
		return nBlocks;
	}

	public double[] getGlobalParamsPrev() {
		return globalParamsPrev;
	}

	public boolean isInternalError() {
		return internalError;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeDouble(objFun);
		out.writeDouble(penFun);
		ACSerializationUtils.writeDoubleArray(paramAverage, out);
		ACSerializationUtils.writeDoubleArray(lagrMultiplierAverage, out);
		// Needs dataStream to be set; its own format sits between lagrMultiplierAverage and
		// nBlocks, so any change to this order must be mirrored in readObject.
		dataStream.writeObject(out);
		out.writeInt(nBlocks);
		ACSerializationUtils.writeDoubleArray(globalParamsPrev, out);
		out.writeBoolean(internalError);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		objFun = in.readDouble();
		penFun = in.readDouble();
		paramAverage = ACSerializationUtils.readDoubleArray(in);
		lagrMultiplierAverage = ACSerializationUtils.readDoubleArray(in);
		dataStream = (ADMMDataStream) new ADMMDataStream().readObject(in);
		nBlocks = in.readInt();
		globalParamsPrev = ACSerializationUtils.readDoubleArray(in);
		internalError = in.readBoolean();
		return this;
	}
}
