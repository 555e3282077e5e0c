package com.qualara.ac.smartreports.settings;

import static com.qualara.ac.smartreports.settings.SRSettingTags.*;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of the smart reports engine.
 */
public class SRSupportedparameters {

	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

	static {
		parameter.addStringParam(TARGET_FIELD, true);
		parameter.addStringListParam(INPUT_FIELD_LIST, true);
		parameter.addStringParam(TEST_TYPE, TestType.both.toString(), TestType.one_way.toString(),
				TestType.two_way.toString(), TestType.both.toString());
		// with at most thresholdL inputs every pair is tested, else only the pairs of the top thresholdK
		parameter.addIntParam(THRESHOLD_L, 10, 1, Integer.MAX_VALUE);
		parameter.addIntParam(THRESHOLD_K, 5, 2, Integer.MAX_VALUE);
		parameter.addRealParam(SIG_LEVEL, 0.05, 0.0, 1.0);
		// two groups of reports: the top N one-way and two-way reports, a predictor in at most A two-way ones
		parameter.addIntParam(TOP_N, 10, 1, Integer.MAX_VALUE);
		parameter.addIntParam(A, 3, 1, Integer.MAX_VALUE);
		// 2.5 groups: the top Q one-way, the top P two-way, and the next R two-way reports
		parameter.addBoolParam(PRODUCE_3_GROUPS, false);
		parameter.addIntParam(TOP_Q_ONE_WAY, 5, 0, Integer.MAX_VALUE);
		parameter.addIntParam(TOP_P_TWO_WAY_REPORTS, 5, 0, Integer.MAX_VALUE);
		parameter.addIntParam(TOP_R_TWO_WAY_REPORTS, 5, 0, Integer.MAX_VALUE);
		parameter.addIntParam(MAX_ITER_FOR_CONT, 100, 1, Integer.MAX_VALUE);
		parameter.addRealParam(TOL_FOR_CONT, 1e-6, 0.0, Double.MAX_VALUE);
		parameter.addRealParam(MEASURE_CONT, 0.02, 0.0, 1.0);
		parameter.addRealParam(MEASURE_ETA_SQUARE_FOR_TWO_WAY, 0.02, 0.0, 1.0);
		parameter.addIntParam(MAX_ITER_CAT_INNER, 1, 1, Integer.MAX_VALUE);
		parameter.addIntParam(MAX_ITER_CAT_OUTER, 100, 1, Integer.MAX_VALUE);
		parameter.addRealParam(TOL_CATEG_INNER, 1e-8, 0.0, Double.MAX_VALUE);
		parameter.addRealParam(TOL_CATEG_OUTER, 1e-8, 0.0, Double.MAX_VALUE);
		// a negative value stands for 1.1 / number of target categories
		parameter.addRealParam(MEASURE_CAT, -1.0, -1.0, 1.0);
		parameter.addRealParam(MEASURE_ADJ_M_4_ONE_WAY, 0.02, 0.0, 1.0);
		parameter.addRealParam(MEASURE_ADJ_M_4_TWO_WAY, 0.02, 0.0, 1.0);
	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
}
