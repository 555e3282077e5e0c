package com.qualara.ac.tree.chaid.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the CHAID component, director, mapper and reducer.
 */
public class SupportedParameters {

    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
    static {
        // fields; the target and inputs are taken from the roles of the data model when not given
        supportParams.addStringParam("targetField", true);
        supportParams.addStringListParam("inputFieldList", true);
        supportParams.addStringParam("frequencyField", true);
        supportParams.addStringParam("caseWeightField", true);

        // stopping rules
        supportParams.addIntParam("maxTreeDepth", 5, 1, Integer.MAX_VALUE);
        supportParams.addBoolParam("nodeSizeAbsolute", true);
        supportParams.addLongParam("minParentCases", 100L, 2L, Long.MAX_VALUE);
        supportParams.addLongParam("minChildCases", 50L, 1L, Long.MAX_VALUE);
        supportParams.addRealParam("minParentCasesPercent", 2.0, 0.0, 100.0, false, true);
        supportParams.addRealParam("minChildCasesPercent", 1.0, 0.0, 100.0, false, true);
        supportParams.addIntParam("maxNodeNumber", 10000, 1, Integer.MAX_VALUE);

        // splitting and merging
        supportParams.addRealParam("alphaSplit", 0.05, 0.0, 1.0, false, false);
        supportParams.addRealParam("alphaMerge", 0.05, 0.0, 1.0, false, true);
        supportParams.addBoolParam("splitMergedCategories", false);
        supportParams.addBoolParam("bonferroniAdjustment", true);
        supportParams.addStringParam("chiSquareMethod", "Pearson", "Pearson", "LikelihoodRatio");
        supportParams.addIntParam("maxIterations", 100, 1, Integer.MAX_VALUE);
        supportParams.addRealParam("epsilon", 0.001, 0.0, 1.0, false, false);

        // target category scores (ordinal target) and misclassification costs, row by row
        supportParams.addRealListParam("scores", true);
        supportParams.addRealListParam("costs", true);
    }

    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }
}
