/*
 * Parameter names that SRSettings reads into its field, base, continuous-target and
 * categorical-target groups; a missing parameter leaves the default in that group. The testType
 * value is turned into a TestType with valueOf, so it must spell one of the constants exactly.
 */
package com.qualara.ac.smartreports.settings;

/**
 * Names of the smart reports parameters, and the kinds of test a run makes.
 */
public class SRSettingTags {

	/** Which tests a map-reduce job makes: between the target and each input, each pair, or both. */
	public enum TestType {
		/**
		 * SRMapper leaves out the pair tests for one_way and the single-input tests for two_way,
		 * and builds both kinds for both.
		 */
		one_way, two_way, both
	}

	public static final String TARGET_FIELD = "targetField";
	public static final String INPUT_FIELD_LIST = "inputFieldList";
	public static final String TEST_TYPE = "testType";

	/**
	 * From here on, the names are read into the base settings, then the continuous-target settings
	 * and then the categorical-target settings, in the order the groups are listed.
	 */
	public static final String THRESHOLD_L = "thresholdL";
	public static final String THRESHOLD_K = "thresholdK";
	public static final String SIG_LEVEL = "sigLevel";
	public static final String TOP_N = "topN";
	public static final String A = "A";
	public static final String PRODUCE_3_GROUPS = "produce3Groups";
	public static final String TOP_Q_ONE_WAY = "topQOneWay";
	public static final String TOP_P_TWO_WAY_REPORTS = "topPTwoWayReports";
	public static final String TOP_R_TWO_WAY_REPORTS = "topRTwoWayReports";

	public static final String MAX_ITER_FOR_CONT = "maxIterForCont";
	public static final String TOL_FOR_CONT = "tolForCont";
	public static final String MEASURE_CONT = "measureCont";
	public static final String MEASURE_ETA_SQUARE_FOR_TWO_WAY = "measureEtaSquareForTwoWay";

	public static final String MAX_ITER_CAT_INNER = "maxIterCatInner";
	public static final String MAX_ITER_CAT_OUTER = "maxIterCatOuter";
	public static final String TOL_CATEG_INNER = "tolCategInner";
	public static final String TOL_CATEG_OUTER = "tolCategOuter";
	public static final String MEASURE_CAT = "measureCat";
	public static final String MEASURE_ADJ_M_4_ONE_WAY = "measureAdjM4OneWay";
	public static final String MEASURE_ADJ_M_4_TWO_WAY = "measureAdjM4TwoWay";
}
