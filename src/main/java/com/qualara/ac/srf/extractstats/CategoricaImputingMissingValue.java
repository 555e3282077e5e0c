/*
 * Adds the mode of a categorical field to the parent's field name. The parent serializes the name
 * first and then the mode follows, and reading keeps the same order so the two line up.
 */
package com.qualara.ac.srf.extractstats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A categorical field's missing values are replaced by its mode.
 */
public class CategoricaImputingMissingValue extends AbstractImputingMissingValue {

	private String mode;

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		SRFStatisticsCollectionUtils.writeStringObject(mode, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		mode = SRFStatisticsCollectionUtils.readStringObject(dataInput);
		return this;
	}
}
