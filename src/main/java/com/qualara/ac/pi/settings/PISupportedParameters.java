package com.qualara.ac.pi.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of predictor importance: numOfMappers, the number of map tasks to ask for (-1
 * leaves it to the framework).
 */
public class PISupportedParameters {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addIntParam("numOfMappers", -1, -1, Integer.MAX_VALUE, true, true);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
