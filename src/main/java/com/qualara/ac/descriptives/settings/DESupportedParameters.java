/*
 * Declares, in one static block, every parameter the descriptives components and director accept,
 * with a type and either a flag or a default for each. The block runs once, when the class is
 * loaded, and fills a single generator. getSupportedParameters returns that generator's
 * parameters.
 */
package com.qualara.ac.descriptives.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters the descriptives components and director accept, with their defaults.
 */
public class DESupportedParameters {

	/**
	 * Filled only by the static block below.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		// the map component's job, set by the director's plans
		supportParams.addStringParam("mrJob", true);
		// fields
		supportParams.addStringListParam("inputFieldList", true);
		// ExactOrdStatsHelper removes this parameter for the exact order statistics pass.
		supportParams.addStringParam("targetField", true);
		supportParams.addStringParam("frequencyWeightField", true);
		// which jobs run
		supportParams.addBoolParam("onlyComputeBasicSummaryStats", false);
		supportParams.addBoolParam("runDataSummary", false);
		supportParams.addBoolParam("runDataDescriptive", true);
		supportParams.addBoolParam("isSupportListField", false);
		// statistics
		supportParams.addBoolParam("computeSummaryStats", true);
		supportParams.addBoolParam("computeDistSummaryForString", true);
		// DataSummaryRedResult.init uses this as the limit on categories for each analysis field's
		// encoder.
		supportParams.addIntParam("maxNOfDistinctStrings", 1000, 1, Integer.MAX_VALUE);
		supportParams.addBoolParam("computeBivariateStats", true);
		supportParams.addBoolParam("identifyExtremeOutliers", true);
		supportParams.addIntParam("maxNumOfOutliers", 10, 1, 1000);
		supportParams.addBoolParam("computeOrdStat", true);
		supportParams.addStringParam("ordStatAccuracyLevel", "approximate", "approximate", "exact");
		// ExactOrdStatsHelper sets this to 0, the lowest value listed here, for its pass.
		supportParams.addIntParam("maxNumOfBins4OrdStat", 100, 0, Integer.MAX_VALUE);
		supportParams.addBoolParam("computeCustomPercentiles", false);
		supportParams.addRealListParam("customPercentiles", true);
		// data preparation rules
		supportParams.addBoolParam("zeroInflationHandling", false);
		supportParams.addBoolParam("useEqualFreqBinning", false);
		supportParams.addIntParam("numOfBin4EFBinning", 4, 2, 1000);
		// ExactOrdStatsHelper forces this to false for the exact pass, which runs without a
		// target.
		supportParams.addBoolParam("useSupervisedMerging", false);
		supportParams.addRealParam("supervisedMergingSigLevel", 0.05, 0.0, 1.0);
		supportParams.addBoolParam("useMissingValueHandling", false);
	}

	/**
	 * Every value comes from the single generator filled in the static block.
	 */
	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
