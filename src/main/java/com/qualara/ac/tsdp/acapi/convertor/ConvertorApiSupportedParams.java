/*
 * Declares, once in a static initializer, the parameter set that the component descriptor
 * publishes, with each name, default, range and whether it is optional. The parsing in
 * `ConvertorApiSettings` reads these same names, so a rename has to be made in both places.
 */
package com.qualara.ac.tsdp.acapi.convertor;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

/**
 * Define all supported parameters for convertor-api.
 */
public class ConvertorApiSupportedParams {

    private static final ExpectParamGenerator parameters;

    static {
        parameters = new ExpectParamGenerator();

        // Defaults to TIME, and only the names of the `ApiType` constants are accepted.
        parameters.addStringParam("apiType", ApiType.TIME.toString(), ApiType.allStringValues());

        // Start/end times are optional here; the TIME api type checks for them when parsing.
        parameters.addExpectParam(new ExpectParam("stdStartTime", new ExpectIntParam(), true));
        parameters.addExpectParam(new ExpectParam("stdEndTime", new ExpectIntParam(), true));
        // Non-standard times are lists of integers, one per remaining cyclic period, and are
        // checked for length only when parsed.
        parameters.addExpectParam(new ExpectParam("nonStdStartTime", new ExpectListParam(new ParamValue[]{new ExpectIntParam((Long) null)}), true));
        parameters.addExpectParam(new ExpectParam("nonStdEndTime", new ExpectListParam(new ParamValue[]{new ExpectIntParam((Long) null)}), true));

        // With both offsets left at 0, the NEWEST api type selects only the last observed point.
        parameters.addIntParam("startIndex", 0);
        parameters.addIntParam("endIndex", 0);

        // The lower bound of 1 ensures at least one future point past the last observation is
        // always permitted.
        parameters.addIntParam("maxNumOfFutureTimes", 100, 1, Integer.MAX_VALUE);

        parameters.addBoolParam("expandEndTime", false);
        // Used only when expandEndTime is true, and must be at least 1.
        parameters.addIntParam("numOfExpandedTimes", 1, 1, Integer.MAX_VALUE);
    }

    public static Parameters getSupportedParameters() {
        return parameters.getParameters();
    }
}
