/*
 * Type named "real", the tag of Double values.
 */
package com.qualara.analyticframework.api.parameters.values.types;

import com.qualara.analyticframework.api.parameters.ParamType;

public class RealParamType extends ParamType {

	public RealParamType() {
		super("real");
	}
}
