package com.qualara.ac.srf.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datamodel.DataModel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The data model of the scored input, shared with the scoring reducer so that it can put the input
 * fields before the score fields; sent in its XML form.
 */
public class SRFScoreReducerShareData implements ACSerializable {

	private DataModel dataModel;

	public SRFScoreReducerShareData() {
	}

	public SRFScoreReducerShareData(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeString(dataModel == null ? null : dataModel.toXmlString(), out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		String xml = ACSerializationUtils.readString(in);
		dataModel = null;
		if (xml != null) {
			dataModel = new DataModel();
			dataModel.fromXMLString(xml);
		}
		return this;
	}
}
