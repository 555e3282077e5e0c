package com.qualara.ac.tsc.reestimate.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of re-estimation: the models come from the model container, so only the lags of
 * the statistics, the score, output and performance settings are given.
 */
public class SupportedParameters4Reest {

	private static final ExpectParamGenerator supportedParams = new ExpectParamGenerator();

	static {
		supportedParams.addIntParam("maxNumLags", 24, 1, Integer.MAX_VALUE);
		SupportedParameters.addScoreSetttings(supportedParams);
		SupportedParameters.addPerformanceSettings(supportedParams);
	}

	public static Parameters getSupportedParameters() {
		return supportedParams.getParameters();
	}
}
