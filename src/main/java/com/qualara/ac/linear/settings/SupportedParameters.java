/*
 * Declares, once at class load, every parameter the linear component accepts, each with a default
 * value, into one shared generator. Numeric entries also carry two limits, and some string entries
 * list extra strings after their default. The static block fills the generator through six private
 * groups in a fixed order: fields, interaction detection, model, inference, post-estimation and
 * ADMM. getSupportedParameters then returns whatever the generator builds from that registration.
 */
package com.qualara.ac.linear.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Supported parameters for Linear
 */
public class SupportedParameters {

    /**
     * Every add call below mutates this one generator. Its declaration must stay above the static
     * block, because Java runs static initialisers in source order; if moved below, the block
     * would see null.
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

    static {
        // The JVM finishes this block before any caller can reach getSupportedParameters, so
        // callers never see a partially registered set.
        addFieldSettingsParams();
        addInteractionDetectionParams();
        addModelSettingsParams();
        addInferenceSettingsParams();
        addPostEstimationStatisticsParams();
        addADMMSettingsParams();
    }

    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }

    /**
     * Parameters in Fields Settings
     */
    private static void addFieldSettingsParams() {

        // The field-name strings below default to the empty string, while the two list parameters
        // are registered with no default argument.
        supportParams.addBoolParam("intercept", true);
        supportParams.addStringListParam("inputFieldList");
        supportParams.addStringParam("targetField", "");
        supportParams.addStringParam("regressionWeightField", "");
        supportParams.addStringParam("frequencyWeightField", "");
        supportParams.addStringListParam("recordIDFieldList");
        supportParams.addBoolParam("turnOnFactorSortOrder", true);
        // The default and the two listed strings come from SortOrderType.name(), so they track the
        // enum constant names exactly; renaming a constant changes the accepted text.
        supportParams.addStringParam("factorSortOrder", SortOrderType.ASCENDING.name(),
                SortOrderType.ASCENDING.name(), SortOrderType.DESCENDING.name());
        supportParams.addBoolParam("effectTrans", true);
    }

    /**
     * Parameters in Interaction Detection Dialog
     */
    private static void addInteractionDetectionParams() {
        // switch for interaction detection
        supportParams.addBoolParam("detectTwoWayInteraction", true);
        // Statistical tuning parameters
        // root finder settings
        supportParams.addRealParam("detectInteractionTolerance", 1e-6, 1e-12, 1D);
        // The iteration limit starts at 1, so at least one iteration is always allowed.
        supportParams.addIntParam("detectInteractionMaxIter", 10, 1, Integer.MAX_VALUE);
        // two-way interaction detection thresholds
        supportParams.addRealParam("detectInteractionSig", 0.05, 0D, 1D);
        // Caps the parameter count for all effects at 5000 by default, with 1 as the lowest value
        // the entry allows.
        supportParams.addIntParam("maxParamsAllEffects", 5000, 1, Integer.MAX_VALUE);
        // local linear fitting settings
        supportParams.addIntParam("m1InteractionEffects", 100, 1, Integer.MAX_VALUE);
        supportParams.addIntParam("m2SelectedMainEffects", 50, 1, Integer.MAX_VALUE);
    }

    /**
     * Parameters for model settings.
     */
    private static void addModelSettingsParams() {
        // The seed entry spans the whole int range, negatives included, unlike the size entries
        // below that start at 1.
        supportParams.addIntParam("randomSeed", 54752075, Integer.MIN_VALUE, Integer.MAX_VALUE);

        // Large data
        supportParams.addIntParam("sampleThres", 20000, 1, Integer.MAX_VALUE, true, false);
        //Specify simple sample size and stratified sample size
        supportParams.addIntParam("simpleSampleSize", 10000, 1, Integer.MAX_VALUE, true, false);
        supportParams.addIntParam("stratifiedSampleSize", 20000, 1, Integer.MAX_VALUE, true, false);
        supportParams.addBoolParam("isUseContextRandomSeed", true);
        supportParams.addBoolParam("isPrecisionPartition", false);

        //model effect selection
        supportParams.addStringParam("varSelectionMethod", "forwardStepwise",
                "none", "bestSubsets",
                "forwardStepwise", "lasso",
                "ridge", "elasticNet");
        // FStatistics is listed only for forward stepwise, not for best subsets.
        supportParams.addStringParam("criteriaForBestSubsets", "adjustedRSquare",
                "adjustedRSquare",
                "AICC",
                "ASE");
        supportParams.addStringParam("criteriaForForwardStepwise", "adjustedRSquare",
                "adjustedRSquare",
                "AICC",
                "ASE",
                "FStatistics");
        // The default "single" sits between the listed strings rather than first, so list position
        // says nothing about the default.
        supportParams.addStringParam("forwardStepwiseRule", "single",
                "none", "single",
                "sFactor", "containment");
        // PIn defaults to 0.05, below POut at 0.1, but no check here ties the two together; each
        // is only held to 0..1 on its own.
        supportParams.addRealParam("PIn", 0.05, 0D, 1D, false, false);
        supportParams.addRealParam("POut", 0.1, 0D, 1D, false, false);
        supportParams.addRealParam("effectEntryTolerance", 1e-4, 1e-12, 1D);
        supportParams.addBoolParam("useCustomMaxSteps", false);
        // maxSteps defaults to 0 while useCustomMaxSteps defaults to false; maxEffects below
        // follows the same pairing.
        supportParams.addIntParam("maxSteps", 0, 0, Integer.MAX_VALUE);
        supportParams.addBoolParam("useCustomMaxEffects", false);
        supportParams.addIntParam("maxEffects", 0, 0, Integer.MAX_VALUE);
        supportParams.addIntParam("maxEffectsForAllPossibleSubset", 20, 0, Integer.MAX_VALUE);
        supportParams.addIntParam("maxMappersForBestSubsets", 1, 0, Integer.MAX_VALUE);
        // Unlike most counts here, the number of exported models has a finite upper limit of 100.
        supportParams.addIntParam("numOfModelsToExport", 10, 1, 100);
        supportParams.addStringParam("LLType", "FULL",
                "FULL", "KERNEL");
    }

    /**
     * Parameters for Inference Settings.
     */
    private static void addInferenceSettingsParams() {
        // CIn (0.95) and sigLevel (0.05) are registered independently; nothing here keeps them
        // summing to 1.
        supportParams.addRealParam("CIn", 0.95, 0D, 1D);
        supportParams.addRealParam("sigLevel", 0.05, 0D, 1D);
        supportParams.addBoolParam("homoTest", true);
        // contrastType and pAdjustment each list a single string, their own default.
        supportParams.addStringParam("contrastType", "none",
                "none");
        supportParams.addStringParam("pAdjustment", "LSD",
                "LSD");
        supportParams.addStringParam("robustEstimator", "HC0",
                "HC0", "HC1",
                "HC2", "HC3");
        supportParams.addStringParam("effectSizeTypeForModelEffects", "none",
                "none", "PartialEtaSquared",
                "EtaSquared", "All");
        supportParams.addStringParam("effectSizeTypeForCoefficients", "none",
                "none", "PartialEtaSquared");
        // Both plot entries pass true, true for the trailing flags, and plotBinThreshold's default
        // of 20 equals its own lower limit.
        supportParams.addIntParam("plotCutPointNum", 19, 5, 100, true, true);
        supportParams.addIntParam("plotBinThreshold", 20, 20, Integer.MAX_VALUE, true, true);
    }

    /**
     * Parameters for post estimation statistics.
     */
    private static void addPostEstimationStatisticsParams() {
        //model effects test
        supportParams.addBoolParam("computeTypeIII", true);
        // Defaults to 300 with a lower limit of 0 rather than 1.
        supportParams.addIntParam("modelEffectsTestThreshold", 300, 0, Integer.MAX_VALUE);
        supportParams.addBoolParam("detectUnusualCategory", true);
        supportParams.addBoolParam("detectInfluentialOutlier", true);
        supportParams.addBoolParam("diagnosticPlots", true);
        //additional statistics
        supportParams.addBoolParam("calculateCookDistance", true);
        supportParams.addIntParam("numOfExportedOutlier", 100, 0, Integer.MAX_VALUE);
        // The only long parameter; it spans the full long range, negatives included.
        supportParams.addLongParam("factorsCombinationsThreshold", 10000000L,
                Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * ADMM algorithm settings
     */
    private static void addADMMSettingsParams() {
        // Registered with false, false for the trailing flags, unlike the lambda entries below.
        supportParams.addIntParam("largePThreshold", 5000, 1, Integer.MAX_VALUE, false, false);
        supportParams.addBoolParam("userSpecPenaltyParams", true);
        // The three penalty values share one pattern: default 1.0, lower limit 0, and
        // Double.MAX_VALUE as the upper limit.
        supportParams.addRealParam("lambda", 1.0, 0D, Double.MAX_VALUE, true, false);
        supportParams.addRealParam("lambda1", 1.0, 0D, Double.MAX_VALUE, true, false);
        supportParams.addRealParam("lambda2", 1.0, 0D, Double.MAX_VALUE, true, false);
        supportParams.addBoolParam("lambdaWarmSelection", true);
        // Defaults to 5 search points within 1..1000.
        supportParams.addIntParam("numOfLambdaSearchPoints", 5, 1, 1000, true, true);
    }
}
