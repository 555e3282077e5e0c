package com.qualara.ac.stc.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the spatial temporal cluster engine.
 */
public class STCSupportedParameters {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		// the continuous target, and the continuous inputs of the regression of each cluster
		parameter.addStringParam("targetField", true);
		parameter.addStringListParam("inputFieldList", true);
		// two coordinate fields, or one field of points or shapes
		parameter.addStringListParam("locationFieldList", true);
		parameter.addIntParam("clusterNumber", 2, 1, Integer.MAX_VALUE);
		// number of nearest locations that are the neighbors of a location
		parameter.addIntParam("neighborNumber", 4, 0, Integer.MAX_VALUE);
		// strengths of the neighbors' pull on the cluster of a location; a model is estimated for each
		parameter.addRealListParam("thetaList", 0.0, Double.MAX_VALUE, 0.0, 1.0);
		parameter.addIntParam("maxIterations", 100, 1, Integer.MAX_VALUE);
		parameter.addRealParam("convergence", 1e-6, 0.0, Double.MAX_VALUE);
		parameter.addIntParam("randomSeed", 12345, 0, Integer.MAX_VALUE);
		// the job a mapper or reducer runs, set by the director
		parameter.addStringParam("jobType", true);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
