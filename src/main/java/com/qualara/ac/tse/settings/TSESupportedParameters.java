/*
 * Declares, at class load, every parameter the component accepts and serves them through one
 * static accessor. The static block fills a single shared ExpectParamGenerator. It starts with the
 * parameter list from TSSupportedParams and then adds this component's int, real, bool and string
 * settings, along with two nested list parameters. getSupportedParameters hands back whatever the
 * generator has built. No other code in the class writes to the generator, so every caller sees
 * the same specification.
 */
package com.qualara.ac.tse.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.actimeseries.meta.TSSupportedParams;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

public class TSESupportedParameters
{
    /**
     * Static and filled exactly once by the block below, so each call to getSupportedParameters
     * reads the same finished state.
     */
    private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

    static
    {
        // The shared time-series parameters go in first. The component-specific ones follow, each
        // added by name.
        parameter.addExpectParamList(TSSupportedParams.getSupportedParams());
        // In the int calls the numbers appear to be default, lower bound and upper bound:
        // seasonalPeriod below is default 1, minimum 1, with no practical maximum.
        parameter.addIntParam("numOfTimeSeries", 0, 0, Integer.MAX_VALUE);
        // For string settings the default is one enum constant's text and the allowed values are
        // every constant's text. A renamed constant therefore changes both the default and the
        // accepted input.
        parameter.addStringParam("mrJob", MRJobType.SERIES_COLLECT.toString(), MRJobType.allStringValues());
        parameter.addIntParam("seasonalPeriod", 1, 1, Integer.MAX_VALUE);
        parameter.addBoolParam("autoExploration", true);
        parameter.addBoolParam("clustering", false);
        parameter.addBoolParam("URT", false);
        parameter.addBoolParam("ACF", false);
        parameter.addBoolParam("PACF", false);
        parameter.addBoolParam("CCF", false);
        parameter.addRealParam("sigLevel", 0.05, 0.0, 1.0, false, false);
        parameter.addIntParam("movingSize", 0, 0, Integer.MAX_VALUE);
        parameter.addRealParam("tpThreshold", 0.2, 0.0, 1.0, false, false);
        parameter.addIntParam("dcThresholdK1", 0, 0, Integer.MAX_VALUE);
        parameter.addIntParam("dcThresholdK2", 0, 0, Integer.MAX_VALUE);
        parameter.addIntParam("windowLen", 3, 3, Integer.MAX_VALUE);
        parameter.addIntParam("maxLag", 0, 0, Integer.MAX_VALUE);
        parameter.addStringParam("determineClustersNumMethod", DetermineNumMethod.DETERMINE_AUTO.toString(),
                        DetermineNumMethod.allStringValues());
        // maxAutoClustersNum defaults to 15 and minAutoClustersNum to 2, and each has a floor of
        // 2. Nothing here checks that the minimum stays at or below the maximum.
        parameter.addIntParam("maxAutoClustersNum", 15, 2, Integer.MAX_VALUE);
        parameter.addIntParam("minAutoClustersNum", 2, 2, Integer.MAX_VALUE);
        parameter.addIntParam("SFClusterNum", 10, 2, Integer.MAX_VALUE);
        parameter.addStringParam("distMeasureMethod", DistMeasureMethod.LOG_LIKELIHOOD.toString(),
                        DistMeasureMethod.allStringValues());
        parameter.addStringParam("clusterCriterion", ClusterCriterion.BIC.toString(),
                        ClusterCriterion.allStringValues());
        parameter.addIntParam("numInACluster", 2, 1, Integer.MAX_VALUE);
        parameter.addStringParam("urtModelType", URTModelType.WINT.toString(), URTModelType.allStringValues());
        parameter.addStringParam("urtTestStatistics", URTTestStatistic.NORMALIZED.toString(),
                        URTTestStatistic.allStringValues());
        parameter.addIntParam("maxACFLag", 16, 1, Integer.MAX_VALUE);
        parameter.addIntParam("maxCCFLag", 8, 1, Integer.MAX_VALUE);
        parameter.addStringParam("stdErrorMethod", StdErrorMethod.INDEPENDENCE_MODEL.toString(),
                        StdErrorMethod.allStringValues());
        parameter.addIntParam("maxTSNumForCCF", 30, 1, Integer.MAX_VALUE);
        parameter.addRealParam("missingThreshold", 0.7, 0.0, 1.0);
        parameter.addRealParam("coefVarThreshold", 0.05, 0.0, Double.MAX_VALUE);
        parameter.addStringParam("source", TSEValueSource.INPUT_CONTAINER.toString(),
                        TSEValueSource.allStringValues());
        parameter.addBoolParam("encodeSeriesID", false);
        // list of lists of series id strings
        ExpectListParam[] innerList = { new ExpectListParam(new ParamValue[] { new ExpectStringParam("") }) };
        // The element template is a list whose own element is a string template. A value for
        // seriesIDList is thus a list of lists of strings.
        parameter.addExpectParam(new ExpectParam("seriesIDList", new ExpectListParam(innerList)));
        // Built from a separate array of the same shape, so the two list parameters share no
        // template objects.
        ExpectListParam[] ccfIDList = { new ExpectListParam(new ParamValue[] { new ExpectStringParam("") }) };
        parameter.addExpectParam(new ExpectParam("seriesIDListForCCF", new ExpectListParam(ccfIDList)));
    }

    /**
     * Only reads the generator. All the adding happened once in the static block.
     */
    public static Parameters getSupportedParameters()
    {
        return parameter.getParameters();
    }
}
