/*
 * Pairs a distribution name with a link-function name, so that a candidate can travel between
 * tasks. Serialization writes the distribution first, then the link, and readObject fills this
 * instance in that order and returns it.
 */
package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A candidate distribution with a link function, named by the values of ParamNames.
 */
public class DistLinkFuncComb implements ACSerializable {

	private String distribution;
	private String linkFunction;

	/**
	 * Needed by readObject, which fills the fields of an empty instance.
	 */
	public DistLinkFuncComb() {
	}

	public DistLinkFuncComb(String distribution, String linkFunction) {
		this.distribution = distribution;
		this.linkFunction = linkFunction;
	}

	public String getDistribution() {
		return distribution;
	}

	public String getLinkFunction() {
		return linkFunction;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeString(distribution, out);
		ACSerializationUtils.writeString(linkFunction, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		distribution = ACSerializationUtils.readString(in);
		linkFunction = ACSerializationUtils.readString(in);
		return this;
	}
}
