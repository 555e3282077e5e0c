/*
 * Type named "int", the tag of whole-number values.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

public class IntParamType extends ParamType {

	public IntParamType() {
		super("int");
	}
}
