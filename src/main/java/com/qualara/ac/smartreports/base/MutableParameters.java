package com.qualara.ac.smartreports.base;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * A changeable copy of the parameters of a smart reports run.
 */
public class MutableParameters extends com.qualara.ac.acbase.parameter.MutableParameters {

	public MutableParameters() {
	}

	public MutableParameters(Parameters params) {
		super(params);
	}

	/**
	 * Removes the parameter of the name, if there is one.
	 */
	public void deleteParameter(String name) {
		removeParameter(name);
	}
}
