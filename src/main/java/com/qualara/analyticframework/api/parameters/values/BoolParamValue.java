/*
 * Boolean value whose type is built from "boolean", the tag readValue maps back to it.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;

public class BoolParamValue extends TypedParamValue<Boolean> {

	public BoolParamValue(Boolean value) {
		super(value, new ParamType("boolean"));
	}
}
