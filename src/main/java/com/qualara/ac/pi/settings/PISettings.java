package com.qualara.ac.pi.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The settings of predictor importance.
 */
public class PISettings {

	private int numOfMappers = -1;

	public void parseParameters(Parameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("numOfMappers")) {
			numOfMappers = parser.getInt("numOfMappers");
		}
	}

	/** @return the number of map tasks to ask for, -1 to leave it to the framework */
	public int getNumOfMappers() {
		return numOfMappers;
	}
}
