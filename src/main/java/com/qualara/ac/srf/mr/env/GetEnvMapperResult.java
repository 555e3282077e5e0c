package com.qualara.ac.srf.mr.env;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.ac.srf.settings.SRFSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of one mapper of the environment job: the counts of the categories and the summaries of
 * the continuous fields among the valid cases of its data.
 */
public class GetEnvMapperResult implements ACSerializable {

	private FactorCounts factorCounts;

	public GetEnvMapperResult() {
	}

	public GetEnvMapperResult(SRFSettings settings, VarList varList) {
	}

	public FactorCounts getFactorCounts() {
		return factorCounts;
	}

	public void setFactorCounts(FactorCounts factorCounts) {
		this.factorCounts = factorCounts;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		out.writeBoolean(factorCounts != null);
		if (factorCounts != null) {
			factorCounts.writeObject(out);
		}
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		factorCounts = null;
		if (in.readBoolean()) {
			factorCounts = new FactorCounts();
			factorCounts.readObject(in);
		}
		return this;
	}
}
