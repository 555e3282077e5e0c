package com.qualara.ac.tsdp.output;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Leaves the inner parameters of the passes out of the settings that the output exports.
 */
public class TSDPParamFilter {

	private static final String[] INNER_PARAMS = { "mrJobType", "innerPeriodOffset" };

	/** @return whether the parameter belongs in the exported settings */
	public boolean accept(String name) {
		for (String inner : INNER_PARAMS) {
			if (inner.equals(name)) {
				return false;
			}
		}
		return true;
	}

	/** @return the parameters that the filter accepts */
	public Parameters filter(Parameters params) {
		Parameters result = new Parameters();
		for (Parameter p : params) {
			if (accept(p.getName())) {
				result.setParameter(p);
			}
		}
		return result;
	}
}
