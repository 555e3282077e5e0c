package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;

/**
 * A parameter value that describes what the user's value for it must be like, and checks it.
 */
public interface ExpectParamValue extends ParamValue {

	/**
	 * @param component the component the parameter is given to
	 * @param paramName the name of the parameter
	 * @param value the user's value, or null when none was given
	 * @throws ParamValidationException when the value does not fit
	 */
	void validate(String component, String paramName, ParamValue value) throws ParamValidationException;
}
