/*
 * Whole-number value kept as a Long, so 5 and 5L give equal values.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.values.types.IntParamType;

public class IntParamValue extends TypedParamValue<Long> {

	public IntParamValue(Long value) {
		super(value, new IntParamType());
	}

	public IntParamValue(Integer value) {
		// A null Integer stays null instead of failing on unboxing.
		this(value == null ? null : Long.valueOf(value.longValue()));
	}
}
