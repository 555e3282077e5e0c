package com.qualara.ac.actimeseries.meta;

import java.util.List;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameter;

/**
 * The parameters that every time-series component reads through {@link TSSettings}: the names
 * of the dimension fields, the metric field and the field that holds the values of a series.
 */
public class TSSupportedParams {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addStringListParam("dimFieldList", true);
		parameter.addStringParam("metricField", true);
		parameter.addStringParam("valuesField", true);
	}

	public static List<Parameter> getSupportedParams() {
		return parameter.getParameterList();
	}
}
