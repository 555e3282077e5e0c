/*
 * Carries the detected time range and the data model between passes as two doubles followed by the
 * model's XML text. readObject must read the fields in the same order that writeObject writes
 * them.
 */
package com.qualara.ac.tsdp.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsdp.computation.MetadataDetectionBase.TimeRange;
import com.qualara.datamodel.DataModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the mappers and reducers of the TRANSPOSE pass share: the detected time range and the
 * data model with the collected dimension categories.
 */
public class TransposeSharedData implements ACSerializable {

	private TimeRange timeRange;
	private DataModel dataModel;

	/**
	 * Leaves both fields null until readObject fills them.
	 */
	public TransposeSharedData() {
	}

	public TransposeSharedData(TimeRange timeRange, DataModel dataModel) {
		this.timeRange = timeRange;
		this.dataModel = dataModel;
	}

	public TimeRange getTimeRange() {
		return timeRange;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// Needs both fields set, either by the two-argument constructor or by a prior readObject.
		out.writeDouble(timeRange.getMin());
		out.writeDouble(timeRange.getMax());
		ACSerializationUtils.writeString(dataModel.toXmlString(), out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		// Java evaluates the arguments left to right, so min is read before max, as they were
		// written.
		timeRange = new TimeRange(in.readDouble(), in.readDouble());
		dataModel = new DataModel();
		dataModel.fromXMLString(ACSerializationUtils.readString(in));
		return this;
	}
}
