package com.qualara.ac.cluster.twostep.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of TwoStep.
 */
public class SupportedParameters {

    private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

    static {
        parameter.addStringListParam("inputFieldList", true);
        // 0 chooses the number of clusters by BIC, from 1 to maxNumClusters
        parameter.addIntParam("numClusters", 0, 0, Integer.MAX_VALUE);
        parameter.addIntParam("maxNumClusters", 15, 1, Integer.MAX_VALUE);
        parameter.addIntParam("maxSubClusters", 100, 2, Integer.MAX_VALUE);
        parameter.addBoolParam("featureFiltering", false);
        parameter.addBoolParam("adaptiveFeatureSelection", true);
        // the job that the director hands to the map and reduce steps
        parameter.addStringParam("jobName", true);
    }

    public static Parameters getSupportedParameters() {
        return parameter.getParameters();
    }
}
