/*
 * Declares, once at class load, the two parameters the score engine accepts: topN from 1 upward
 * with default 3, and compareMethod with default CONFIDENCE.
 */
package com.qualara.ac.ebtspescore.setting;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the EBTSPE score engine.
 */
public class SupportedParameter
{
	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static
	{
		parameter.addIntParam("topN", 3, 1, Integer.MAX_VALUE);
		parameter.addStringParam("compareMethod", CompareMethod.CONFIDENCE.name(), CompareMethod.CONFIDENCE.name(),
				CompareMethod.SUPPORT.name());
	}

	public static Parameters getSupportedParameters()
	{
		return parameter.getParameters();
	}
}
