package com.qualara.ac.sdc.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Declares the parameters the SDC components accept, with their defaults.
 */
public class SDCSupportedParameters {
	private static final ExpectParamGenerator parameters = new ExpectParamGenerator();

	static {
		// fields merged into list fields: scale fields alike in range and missing values form one
		// list field, categorical fields with the same categories another
		parameters.addStringListParam("inputFieldList");
		// flag fields whose names are listed in one list field where their value is "1"
		parameters.addStringListParam("mapFieldList");
		parameters.addBoolParam("isSupportListField", false);
		parameters.addIntParam("numOfRecordsPerReducer", 10000, 1, Integer.MAX_VALUE);
	}

	public static Parameters getSupportedParameters() {
		return parameters.getParameters();
	}
}
