package com.qualara.ac.svm.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the linear SVM component, director, mapper and reducer.
 */
public class SVMSupportedParameters {

	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	static {
		// fields; the target and inputs are taken from the roles of the data model when not given
		supportParams.addStringParam("targetField", true);
		supportParams.addStringListParam("inputFieldList", true);
		supportParams.addStringParam("frequencyField", true);
		supportParams.addStringParam("regressionWeightField", true);
		// C, the cost of a unit of hinge (or epsilon-insensitive) loss against the margin
		supportParams.addRealParam("penalty", 1.0, 0.0, Double.POSITIVE_INFINITY, false, false);
		// the width of the loss-free band of a continuous target
		supportParams.addRealParam("epsilon", 0.1, 0.0, Double.POSITIVE_INFINITY, true, false);
		supportParams.addIntParam("maxIterations", 1000, 1, Integer.MAX_VALUE);
		supportParams.addRealParam("convergenceTolerance", 1e-4, 0.0, Double.POSITIVE_INFINITY, false, false);
		// set by the director for its map and reduce components
		supportParams.addStringParam("jobType", true);
	}

	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
