package com.qualara.ac.descriptives.base;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * A changeable copy of the parameters of a descriptives run.
 */
public class MutableParameters extends com.qualara.ac.acbase.parameter.MutableParameters {

	public MutableParameters() {
	}

	public MutableParameters(Parameters params) {
		super(params);
	}
}
