/*
 * Fixed string ids, descriptions and channel names for the forest scoring director and its mapper
 * and reducer components. Each value is a plain constant, so changing one changes every place that
 * refers to that constant.
 */
package com.qualara.ac.srf.score;

/**
 * Ids and channel names of the random forest scoring director and its components.
 */
public class SRFScoreConstants {

	public static final String SCORE_MODULE_ID = "srf";
	public static final String SCORE_DIRECTOR_ID = "srf_score";
	public static final String SCORE_DIRECTOR_DESCRIPTION = "director of Scalable Random Forest scoring";
	public static final String SCORE_MAPPER_COMPONENT_ID = "srf_score_mapper";
	public static final String SCORE_MAPPER_COMPONENT_DESCRIPTION = "mapper component of Scalable Random Forest scoring";
	public static final String SCORE_REDUCER_COMPONENT_ID = "srf_score_reducer";
	public static final String SCORE_REDUCER_COMPONENT_DESCRIPTION = "reducer component of Scalable Random Forest scoring";

	/**
	 * The channels for the mappers' output containers, their per-record partial results, the
	 * reducer's final results and the data shared with the reducer.
	 */
	public static final String SCORING_OUTPUT_CONTAINER_CHANNEL_ID = "srfScoreOutputContainers";
	public static final String SCORE_MAP_RESULT_RECORD_CHANNEL = "srfScoreMapResults";
	public static final String SCORE_REDUCE_RESULT_CHANNEL = "srfScoreResults";
	public static final String SCORE_REDUCER_SHAREDATA_CHANEL = "redSharedDataChannel";
}
