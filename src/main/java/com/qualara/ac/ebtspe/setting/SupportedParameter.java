package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the EBTSPE engine, shared by its component, director, mapper and reducer.
 */
public class SupportedParameter
{
	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static
	{
		parameter.addStringParam("entityIDField", "");
		parameter.addStringParam("eventTimeField", "");
		parameter.addStringParam("eventTypeField", "");
		parameter.addStringParam("eventValueField", "");
		parameter.addRealListParam("timeIntervalCutPoints", true);
		parameter.addIntParam("timeIntervalNumBins", 3, 1, Integer.MAX_VALUE);
		parameter.addStringParam("timeIntervalTransform", "AUTO", "AUTO", "NONE", "LOG", "SQRT");
		parameter.addRealListParam("eventValueCutPoints", true);
		parameter.addIntParam("eventValueNumBins", 3, 1, Integer.MAX_VALUE);
		parameter.addStringListParam("failureTypeList", true);
		parameter.addRealParam("minVerticalSupport", 0.1d, 0.0d, 1.0d);
		parameter.addIntParam("maxPatternLevel", 3, 0, Integer.MAX_VALUE);
		parameter.addBoolParam("exportDiscretData", false);
		// the job that the director hands to the map and reduce steps
		parameter.addStringParam("__internalCurrentJob", true);
	}

	public static Parameters getSupportedParameters()
	{
		return parameter.getParameters();
	}
}
