package com.qualara.ac.paramregresmodel.base;

import com.qualara.analyticframework.api.parameters.ParamValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of parameter values that a list parameter can be built from.
 */
public class IterableParamValues implements Iterable<ParamValue> {

	private final List<ParamValue> values;

	public IterableParamValues(List<ParamValue> values) {
		this.values = new ArrayList<ParamValue>(values);
	}

	@Override
	public Iterator<ParamValue> iterator() {
		return values.iterator();
	}
}
