/*
 * Type named "string", the tag of text values.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

public class StringParamType extends ParamType {

	public StringParamType() {
		super("string");
	}
}
