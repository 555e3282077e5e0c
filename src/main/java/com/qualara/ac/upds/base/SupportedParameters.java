package com.qualara.ac.upds.base;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the update dataset summaries component.
 */
public class SupportedParameters {

	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		// true: merge the new summaries into those of the data model; false: replace them
		supportParams.addBoolParam("updateFlag", true);
	}

	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
