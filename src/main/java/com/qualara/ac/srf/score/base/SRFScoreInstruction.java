/*
 * Carries one scoring mapper's share of the forest as a start segment and a segment count, written
 * and read as two ints.
 */
package com.qualara.ac.srf.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The trees one scoring mapper scores: count segments of the forest from startIndex on.
 */
public class SRFScoreInstruction implements ACSerializable {

	private int startIndex;
	private int count;

	/**
	 * Lets readObject fill an empty instance after it has been created with no values.
	 */
	public SRFScoreInstruction() {
	}

	public SRFScoreInstruction(int startIndex, int count) {
		this.startIndex = startIndex;
		this.count = count;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getCount() {
		return count;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(startIndex);
		out.writeInt(count);
	}

	/**
	 * Must read in the same order as writeObject writes, startIndex and then count, or the two
	 * values swap.
	 */
	@Override
	public Object readObject(DataInput in) throws IOException {
		startIndex = in.readInt();
		count = in.readInt();
		return this;
	}
}
