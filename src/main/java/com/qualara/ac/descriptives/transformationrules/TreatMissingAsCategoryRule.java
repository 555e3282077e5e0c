/*
 * Maps missing values of a categorical field onto an extra category, and writes and reads its
 * state through the serialization helpers. Both encoders are set first. apply then checks whether
 * a value is missing with the original encoder and decodes the replacement with the new one.
 */
package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Rule for treating missing values as a valid category
 */
public class TreatMissingAsCategoryRule extends AbstractTransformRule implements TransformRule, ACSerializable {

	private static final long serialVersionUID = -674340288161055244L;

	// original CategoricalEncoder holds the original information before treating missing as 
	// categories
	private CategoricalEncoder orgEncoder = null;
	// new encoder
	private CategoricalEncoder newEncoder = null;
	
	public void setOrgEncoder(CategoricalEncoder orgEncoder) {
		this.orgEncoder = orgEncoder;
	}

	public void setNewEncoder(CategoricalEncoder newEncoder) {
		this.newEncoder = newEncoder;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The field order here must match readObject: the two names first, then the original
		// encoder, then the new encoder.
		ACSerializationUtils.writeString(originalName, dataOutput);
		ACSerializationUtils.writeString(newName, dataOutput);
		ACSerializationUtils.writeObject(CategoricalEncoder.class, orgEncoder, dataOutput);
		ACSerializationUtils.writeObject(CategoricalEncoder.class, newEncoder, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		originalName = ACSerializationUtils.readString(dataInput);
		newName = ACSerializationUtils.readString(dataInput);
		orgEncoder = ACSerializationUtils.readObject(CategoricalEncoder.class, dataInput);
		newEncoder = ACSerializationUtils.readObject(CategoricalEncoder.class, dataInput);
		// Fills this instance in place and returns it rather than a new object.
		return this;
	}

	@Override
	public TransformType getType() {
		return TransformType.TREAT_MISSING_AS_CATEGORY;
	}

	@Override
	public DataVal apply(DataVal dataVal) {
		// If either encoder is unset, values pass through unchanged.
		if (orgEncoder != null && newEncoder != null) {
			DataVal result = dataVal;
			if (orgEncoder.isMissingValue(dataVal)) {
				// The replacement code equals the original category count, so 3 original
				// categories give code 3 for newEncoder to decode; non-missing values are returned
				// as the same object.
				result = newEncoder.decode(orgEncoder.getNumOfCategories());
			}
			return result;
		} else {
			return dataVal;
		}
	}
	
}
