package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;

/**
 * Checks a value given by the user for one expected parameter.
 */
public interface ParamValidator<T> {

	/**
	 * @param component the id of the component or director, for the messages
	 * @param paramName the name of the parameter
	 * @param userValue what the user gave, null when nothing
	 */
	void validate(String component, String paramName, T userValue) throws ParamValidationException;
}
