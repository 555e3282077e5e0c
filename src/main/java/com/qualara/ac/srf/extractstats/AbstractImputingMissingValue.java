/*
 * Holds the name of the field whose missing values a subclass replaces; the name is written and
 * read first, so each subclass calls the parent and then appends its own value.
 */
package com.qualara.ac.srf.extractstats;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The value that replaces a missing value of a field.
 */
public abstract class AbstractImputingMissingValue implements ACSerializable {

	protected String varName;

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		SRFStatisticsCollectionUtils.writeStringObject(varName, dataOutput);
	}

	/**
	 * Returns itself so the caller can use the result of the read directly.
	 */
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		varName = SRFStatisticsCollectionUtils.readStringObject(dataInput);
		return this;
	}
}
