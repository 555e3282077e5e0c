package com.qualara.ac.stp.parameters;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the STP engine: those of the PPM engine, whose map-reduce jobs it runs.
 */
public class SupportedParameters {

	public static Parameters getSupportedParameters() {
		return com.qualara.ac.ppm.settings.SupportedParameters.getSupportedParameters();
	}
}
