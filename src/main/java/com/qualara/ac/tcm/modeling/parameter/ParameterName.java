/*
 * Names, as string constants, the keys of modeling parameters: target and predictor lists, limits,
 * tolerances, output and job options, and clustering options.
 */
package com.qualara.ac.tcm.modeling.parameter;

public interface ParameterName {
	String FIELD_SETTING = "targetPredictorList";

	String TARGET_LIST = "targetList";
	String TARGET_EXCLUDE_LIST = "targetExcludeList";
	String PREDICTOR_INCLUDE_LIST = "predictorIncludeList";
	String PREDICTOR_CANDIDATE_LIST = "predictorCandidateList";
	String PREDICTOR_EXCLUDE_LIST = "predictorExcludeList";
	String MAX_NUMBER_OF_PREDICTOR = "maxNumberOfPredictor";
	String USE_DEFAULT = "useDefault";
	/**
	 * VALUE, SOURCE and USE_DEFAULT are field names inside the struct values that ParameterBuilder
	 * stores under MAX_LAG and MAX_NUMBER_OF_PREDICTOR.
	 */
	String VALUE = "value";
	String SOURCE = "source";
	String MAX_LAG = "maxLag";
	String EPSILON = "epsilon";
	String EPSILON2 = "epsilon2";

	String CONFIDENCE_LEVEL = "confidenceLevel";
	String EXPORT_COVARIANCE_MATRIX = "exportCovarianceMatrix";
	String EXPORT_TOP2_TOP3 = "exportTop2Top3";
	String MODELS_PER_JOB = "modelsPerJob";
	String PARALLEL_MODE="parallelMode";
	
	/**
	 * Internal setting names are wrapped in this prefix and the suffix below.
	 */
	String INTERNAL_SETTING_PREFIX = "_ISP_";
	String INTERNAL_SETTING_SUFFIX = "_ISS_";

	String JOB_TYPE = INTERNAL_SETTING_PREFIX + "jobType"
			+ INTERNAL_SETTING_SUFFIX;
	/**
	 * For example JOB_ID evaluates to "_ISP_jobID_ISS_"; ParameterBuilder.updateJobID sets it as
	 * an integer.
	 */
	String JOB_ID = INTERNAL_SETTING_PREFIX + "jobID" + INTERNAL_SETTING_SUFFIX;
	String FIELD_NAME_ENCODED = INTERNAL_SETTING_PREFIX + "fieldNameEncoded"
			+ INTERNAL_SETTING_SUFFIX;

	/**
	 * The constants from here on name clustering options.
	 */
	String USE_CLUSTER = "useCluster";
	String SIGLEVEL = "sigLevel";
	String DETERMINE_CLUSTERS_NUM_METHOD = "determineClustersNumMethod";
	String MAX_AUTO_CLUSTERS_NUM = "maxAutoClustersNum";
	String MIN_AUTO_CLUSTERS_NUM = "minAutoClustersNum";
	String SF_CLUSTERS_NUM = "SFClusterNum";
	String DIST_MEASURE_METHOD = "distMeasureMethod";
	String CLUSTER_CRITERION = "clusterCriterion";
	String NUM_IN_A_CLUSTER = "numInACluster";

	String REP_CASE_ONLY = "repCaseOnly";
}
