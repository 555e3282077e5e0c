package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

/**
 * Type of an expected parameter: the type of its value and whether it may be left out.
 */
public class ParameterType extends ParamType {

	private final ParamType valueType;
	private final boolean optional;

	public ParameterType(ParamType valueType, boolean optional) {
		super(valueType == null ? null : valueType.getName());
		this.valueType = valueType;
		this.optional = optional;
	}

	public ParamType getValueType() {
		return valueType;
	}

	public boolean isOptional() {
		return optional;
	}
}
