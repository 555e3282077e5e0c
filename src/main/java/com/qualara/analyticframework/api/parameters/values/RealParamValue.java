/*
 * Real value kept as a Double; the Float constructor widens, so 0.1f becomes 0.10000000149011612.
 */
package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.values.types.RealParamType;

public class RealParamValue extends TypedParamValue<Double> {

	public RealParamValue(Float value) {
		// A null Float stays null instead of failing on unboxing.
		this(value != null ? Double.valueOf(value) : null);
	}

	public RealParamValue(Double value) {
		super(value, new RealParamType());
	}
}
