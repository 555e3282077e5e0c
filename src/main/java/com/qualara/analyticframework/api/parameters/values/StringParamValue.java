/*
 * Text value; readValue keeps its surrounding whitespace, unlike numeric values, which are
 * trimmed.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.values.types.StringParamType;

public class StringParamValue extends TypedParamValue<String> {

	public StringParamValue(String value) {
		super(value, new StringParamType());
	}
}
