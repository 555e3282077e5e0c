/*
 * Declares the parameter set that TCM scoring accepts. A static initializer fills one shared
 * ExpectParamGenerator, once, at class load. It registers boolean flags, nested struct groups for
 * field selection, forecasting and fitting, and bounded integer and real settings.
 * getSupportedParameters reads that same generator on every call. Private helpers build the
 * bounded numeric params and the string-list shapes, so the initializer only names each key,
 * default and range.
 */
package com.qualara.ac.tcm.score.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class TCMScoreSupportedParameters {
	/**
	 * Shared by all callers and filled only in the static block below, so it is complete before
	 * any outside call to getSupportedParameters can reach it.
	 */
	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addBoolParam("isDataEncoded", true);
		parameter.addBoolParam("isOutputInputData", false);
		
		//Parameters for modeling
		ExpectParam fieldType = new ExpectParam("fieldType", new ExpectStringParam("INCLUDED_TARGET_LIST", "INCLUDED_TARGET_LIST", "EXCLUDED_TARGET_LIST"));
		// Unlike fieldType above, this and every ExpectParam built after it pass true as the third
		// argument, which is the slot the helpers below call optional.
		ExpectParam dimNameList = new ExpectParam("dimFieldList", newStringListParam(), true);
		// seriesIDList is a list of string lists, while dimFieldList is a flat list of strings;
		// both sit together inside the fieldNameList struct.
		ExpectParam seriesIDList = newSeriesIDListParameter("seriesIDList", true);
		ExpectParam fieldNameList = new ExpectParam("fieldNameList", new ExpectStructParam(dimNameList, seriesIDList), true);
		ExpectStructParam fieldSetting = new ExpectStructParam(fieldType, fieldNameList);
		// fieldSetting nests fieldType and fieldNameList, so the series and dimension lists lie
		// two struct levels below this key.
		parameter.addExpectParam(new ExpectParam("fieldSetting", fieldSetting, true));
		
		// The key is the hyphenated string "re-estimate", not the variable name; other keys below
		// also differ from their variables, such as fitResidual and doMultiStepsForecast.
		ExpectParam re_Estimate = new ExpectParam("re-estimate", new ExpectBoolParam(false), true); 
		parameter.addExpectParam(re_Estimate);
		
		//parameters for scoring
		ExpectParam forecast = new ExpectParam("doForecast", new ExpectBoolParam(true), true);
		// forecastSpan defaults to 1, with bounds from 1 up to Integer.MAX_VALUE.
		ExpectParam forecastSpan = newIntParameter("forecastSpan", 1, 1, Integer.MAX_VALUE, true);
		ExpectParam forecastInterval = new ExpectParam("forecastInterval", new ExpectBoolParam(false), true);
		ExpectParam forecastParallelMode = new ExpectParam("forecastParallelMode", new ExpectStringParam("AUTO_SELECT"), true);
		ExpectStructParam forecastStruct = new ExpectStructParam(forecast, forecastSpan, forecastInterval, forecastParallelMode);
		parameter.addExpectParam(new ExpectParam("forecast", forecastStruct, true));
		
		ExpectParam fit = new ExpectParam("doFit", new ExpectBoolParam(false), true);
		ExpectParam fitInterval = new ExpectParam("fitInterval", new ExpectBoolParam(false), true);
		ExpectParam fitRedual = new ExpectParam("fitResidual", new ExpectBoolParam(false), true);
		parameter.addExpectParam(new ExpectParam("fit", new ExpectStructParam(fit, fitInterval, fitRedual), true));
		
		// confidenceLevel defaults to 0.95 with bounds 0 and 1; the real helper also clears both
		// comparison flags on these bounds.
		ExpectParam confidenLevel = newRealParameter("confidenceLevel", 0.95, 0, 1, true);
		parameter.addExpectParam(confidenLevel);
		
		ExpectParam outputOrigVal = new ExpectParam("outputOriginalValue", new ExpectBoolParam(false), true);
		parameter.addExpectParam(outputOrigVal);
		
		ExpectParam futureFlag = new ExpectParam("outputFutureFlag", new ExpectBoolParam(false), true);
		parameter.addExpectParam(futureFlag);
		
		// All the map model counts have 1 as their lower bound; the reestimate and fit caps stop
		// at 10000, while the forecast ones allow up to 100000.
		ExpectParam mapMaxReestimateModels = newIntParameter("mapMaxReestimateModels", 200, 1, 10000, true);
		parameter.addExpectParam(mapMaxReestimateModels);
		
		ExpectParam mapMaxFitModels = newIntParameter("mapMaxFitModels", 1000, 1, 10000, true);
		parameter.addExpectParam(mapMaxFitModels);
		
		ExpectParam mapMinFitModels = newIntParameter("mapMinFitModels", 50, 1, 10000, true);
		parameter.addExpectParam(mapMinFitModels);
		
		ExpectParam mapMaxForecastModels = newIntParameter("mapMaxForecastModels", 2000, 1, 100000, true);
		parameter.addExpectParam(mapMaxForecastModels);
		
		ExpectParam mapRedMinForecastModels = newIntParameter("mapRedMinForecastModels", 1, 1, 100000, true);
		parameter.addExpectParam(mapRedMinForecastModels);
		
		ExpectParam MaxMultiStepForecastModels = newIntParameter("MaxMultiStepForecastModels", 9999, 1, 100000, true);
		parameter.addExpectParam(MaxMultiStepForecastModels);
		
		ExpectParam useGraph = new ExpectParam("useGraph", new ExpectBoolParam(false), true);
		parameter.addExpectParam(useGraph);

		ExpectParam doMultiStepForecast = new ExpectParam("doMultiStepsForecast", new ExpectBoolParam(false), true);
		parameter.addExpectParam(doMultiStepForecast);
		
		ExpectParam isDataParallelMode = new ExpectParam("isDataParallelMode", new ExpectBoolParam(false), true);
		parameter.addExpectParam(isDataParallelMode);
	
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
	
	private static ExpectParam newIntParameter(String name, int defaultValue, int min, int max, boolean optional) {
		// An anonymous subclass with an instance initializer sets the inherited bounds after
		// ExpectIntParam's constructor has run with the default, casting min and max to long. For
		// example, mapMaxFitModels yields default 1000, minValue 1 and maxValue 10000.
		return new ExpectParam(name, new ExpectIntParam(defaultValue) {
			{
				minValue = (long) min;
				maxValue = (long) max;
			}
		}, optional);
	}

	private static ExpectParam newRealParameter(String name, double defaultValue, double min, double max, boolean optional) {
		// Same pattern as the int helper, but after the bounds it also sets greaterThanOrEquals
		// and lessThanOrEquals to false.
		return new ExpectParam(name, new ExpectRealParam(defaultValue) {
			{
				minValue = min;
				maxValue = max;
				greaterThanOrEquals = false;
				lessThanOrEquals = false;
			}
		}, optional);
	}
	
	private static ExpectListParam newStringListParam() {
		// The one-element array is the element template of the list, here a single no-argument
		// ExpectStringParam.
		return new ExpectListParam(new ParamValue[] { new ExpectStringParam()});
	}
	
	private static ExpectParam newSeriesIDListParameter(String name, boolean optional) {
		// Wraps a string list inside another list, giving a list whose elements are themselves
		// string lists.
		ExpectListParam[] innerList = new ExpectListParam[1];
		innerList[0] = new ExpectListParam(new ParamValue[] { new ExpectStringParam()});
		return new ExpectParam(name, new ExpectListParam(innerList), optional);
	}
}
