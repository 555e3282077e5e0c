/*
 * Holds the series one analysis map task works on and an optional target, and writes both to a
 * data stream as their string ids so that readObject can rebuild them in the same order.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The instruction of one analysis map task: the series it works on and, for the root cause and
 * scenario analyses, the target or root series they are about.
 */
public class AnalysisInstruction implements ACSerializable {

	private FieldID target = null;
	/**
	 * getSeries returns this list itself, not a copy.
	 */
	private List<FieldID> series = new ArrayList<FieldID>();

	public AnalysisInstruction() {
	}

	public AnalysisInstruction(FieldID target) {
		this.target = target;
	}

	public void addSeries(FieldID id) {
		series.add(id);
	}

	public List<FieldID> getSeries() {
		return series;
	}

	public FieldID getTarget() {
		return target;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// The flag goes first so that a null target round-trips: readObject reads the id string
		// only when the flag is true.
		out.writeBoolean(target != null);
		if (target != null) {
			ACSerializationUtils.writeString(target.toString(), out);
		}
		out.writeInt(series.size());
		for (FieldID id : series) {
			ACSerializationUtils.writeString(id.toString(), out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		target = in.readBoolean() ? new FieldID(ACSerializationUtils.readString(in)) : null;
		int n = in.readInt();
		// Replaces the list rather than appending to it, so reading into a used instance keeps
		// none of its earlier series.
		series = new ArrayList<FieldID>(n);
		for (int i = 0; i < n; i++) {
			series.add(new FieldID(ACSerializationUtils.readString(in)));
		}
		return this;
	}
}
