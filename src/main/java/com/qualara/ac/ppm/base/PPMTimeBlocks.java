package com.qualara.ac.ppm.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Splits the time points from the smallest to the largest into consecutive blocks of equal width,
 * one a reducer, so that the jobs that go over time run block by block.
 */
public class PPMTimeBlocks implements ACSerializable {

	private int smallTime;
	private int largeTime;
	private int nBlocks = 1;
	private int width = 1;

	public PPMTimeBlocks() {
	}

	public PPMTimeBlocks(int smallTime, int largeTime, int nBlocks) {
		this.smallTime = smallTime;
		this.largeTime = largeTime;
		this.nBlocks = Math.max(1, nBlocks);
		int count = largeTime - smallTime + 1;
		this.width = Math.max(1, (count + this.nBlocks - 1) / this.nBlocks);
	}

	/** @return the block that holds the time */
	public int getBlockKey(int time) {
		return Math.min(nBlocks - 1, Math.max(0, (time - smallTime) / width));
	}

	/**
	 * @return whether the time is one of the lag time points just before the next block, which that
	 *         block needs as history of its first time points
	 */
	public boolean isHistoryOfNextBlock(int time, int lag) {
		int key = getBlockKey(time);
		return key < nBlocks - 1 && time >= smallTime + (key + 1) * width - lag;
	}

	public int getNumBlocks() {
		return nBlocks;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(smallTime);
		out.writeInt(largeTime);
		out.writeInt(nBlocks);
		out.writeInt(width);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		smallTime = in.readInt();
		largeTime = in.readInt();
		nBlocks = in.readInt();
		width = in.readInt();
		return this;
	}
}
