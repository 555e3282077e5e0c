/*
 * Registers, once at class load, each parameter the forest components and director accept on one
 * shared generator, with its type, default and allowed range or required flag.
 * getSupportedParameters hands back the set that generator builds.
 */
package com.qualara.ac.srf.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters the random forest components and director accept, with their defaults.
 */
public class SRFSupportedParameters {

	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		// the job of the map and reduce components, set by the director's plans
		supportParams.addStringParam("jobType", true);
		// fields
		supportParams.addStringParam("targetField", true);
		supportParams.addStringListParam("inputFieldList", true);
		supportParams.addStringParam("frequencyWeightField", true);
		supportParams.addStringParam("regressionWeightField", true);
		// the forest
		supportParams.addIntParam("numberOfBaseModels", SRFSettings.DEFAULT_NUMBER_OF_MODELS, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("numberOfVariables", 0, 0, Integer.MAX_VALUE);
		supportParams.addBoolParam("selectVariablesByWeightedSampling", false);
		// Each continuous field's split statistics get one bin more than this, for missing values,
		// so the default setting of 10 would give 11 bins.
		supportParams.addIntParam("numberOfBins", SRFSettings.DEFAULT_NUMBER_OF_BINS, 2, 1000);
		supportParams.addIntParam("maxTreeDepth", SRFSettings.DEFAULT_MAX_TREE_DEPTH, 1, 60);
		// Acts as a Poisson sampling rate, so a rate of 1.0 leaves about exp(-1), roughly 0.37, of
		// the cases out of a tree's sample.
		supportParams.addRealParam("sizeOfSample", 1.0, 0.0, Double.MAX_VALUE);
		supportParams.addIntParam("randomSeed", SRFSettings.DEFAULT_RANDOM_SEED);
		supportParams.addBoolParam("handleImbalanceData", false);
		// With "equal", computeClsScore divides a node's category counts by the sample's counts
		// before picking the category.
		supportParams.addStringParam("prior", "data", "data", "equal");
		supportParams.addRealListParam("misclassificationCosts", true);
		supportParams.addBoolParam("predictionContribution", false);
		// out of bag evaluation and early stop
		supportParams.addBoolParam("correctTheBias", false);
		supportParams.addRealParam("percentageOfValidationData", 0.5, 0.0, 1.0);
		// A positive rate is used as is; at 0, getOOBSamplingRate derives it from sizeOfSample and
		// percentageOfValidationData, e.g. -ln(1 - 0.5 * exp(-1)) ≈ 0.203 with the defaults.
		supportParams.addRealParam("staticRateForOOB", 0.0, 0.0, 1.0);
		supportParams.addBoolParam("useStopRuleForAccuracy", false);
		supportParams.addBoolParam("stepwise", false);
		supportParams.addIntParam("stepSize", 10, 1, Integer.MAX_VALUE);
		// memory and parallelism
		supportParams.addIntParam("memorySizeForUseMB", 512, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("memoryForInMemoryBuildMB", 1024, 1, Integer.MAX_VALUE);
		supportParams.addLongParam("sizeOfDataForInMemoryBuilding", 0L);
		supportParams.addIntParam("numberOfNodesToExpand", 1000, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("taskParallelThreshold", 128, 0, Integer.MAX_VALUE);
		// diagnostics
		supportParams.addBoolParam("debug", false);
		supportParams.addBoolParam("recordTime", false);
		supportParams.addStringParam("outDir", true);
	}

	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
