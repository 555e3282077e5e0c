package com.qualara.ac.rtsdp.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Declares the parameters the RTSDP components accept, with their defaults.
 */
public class RTSDPSupportedParameters
{
    private static final ExpectParamGenerator parameters = new ExpectParamGenerator();

    static {
        // values of all metrics a map output record carries at most, split by time
        parameters.addIntParam("numOfValuesPerEmit", 10000, 1, Integer.MAX_VALUE);
        parameters.addIntParam("numSeriesPerReducer", 1000, 1, Integer.MAX_VALUE);
        // adds a flag field telling whether a time point lies at or after the forecast begin time
        parameters.addBoolParam("exportFutureFlag", false);
        // adds a string field with the time of each point in words of its interval
        parameters.addBoolParam("isDeriveTimeField", false);
    }

    public static Parameters getSupportedParameters()
    {
        return parameters.getParameters();
    }
}
