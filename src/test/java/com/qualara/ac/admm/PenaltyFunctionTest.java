/*
 * Tests the proximal z-update of each penalty by building OptimSettings and running
 * PenaltyFunction.computeZ. settings validates the given parameters under the id "admm:admm_"
 * against the supported parameter definitions and then parses the validated result. z passes a
 * zero second vector and the block count 2, so the expected values follow from the threshold and
 * shrink formulas with N = 2 and rho = 1.
 */
package com.qualara.ac.admm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.admm.penalty.PenaltyFunction;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.setting.ParametersParser;
import com.qualara.ac.admm.setting.SupportedParameters;
import com.qualara.analyticframework.api.ParamsValidatorService;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import org.junit.jupiter.api.Test;

/**
 * The z-update of ADMM: the proximal step of each penalty over two blocks with rho 1.
 */
public class PenaltyFunctionTest {

	/**
	 * The empty clientParameter struct is added before validation, and the parser reads the
	 * Parameters returned by the validator rather than the ones built here.
	 */
	static OptimSettings settings(Parameter... params) {
		Parameters p = new Parameters(params);
		p.setParameter(new Parameter("clientParameter", new StructParamValue()));
		p = ParamsValidatorService.get().getValidator()
				.validateParams("admm:admm_", p, SupportedParameters.getSupportedParameters()).getParameters();
		OptimSettings s = new OptimSettings();
		new ParametersParser(p).parse(s);
		return s;
	}

	/**
	 * The output array is filled in place by computeZ; the all-zero third array has the input's
	 * length, so only v moves the result.
	 */
	static double[] z(OptimSettings s, double... v) {
		double[] z = new double[v.length];
		// The 2 is the block count N that the expected thresholds and shrink factors in the tests
		// divide by.
		new PenaltyFunction(s, 2).computeZ(z, v, new double[v.length]);
		return z;
	}

	@Test
	public void lassoSoftThresholdsAndSparesUnpenalizedGroup() {
		// The unpenalized group starts at index 0, so 0.5 comes back as it is. The rest are
		// soft-thresholded by 1: 3 gives 2, 0.8 falls inside the threshold and gives 0, and -1.5
		// gives -0.5.
		OptimSettings s = settings(Parameter.makeStringParam("penaltyFunction", "L1"), Parameter.makeRealParam("lambda", 2),
				new Parameter("noPenaltyGroupStartingParams", new ListParamValue(new IntParamValue(0))));
		// threshold lambda / (N rho) = 1
		assertArrayEquals(new double[] { 0.5, 2, 0, -0.5 }, z(s, 0.5, 3, 0.8, -1.5), 1e-12);
		// The penalty is lambda times the absolute values of the penalized entries only: 2 * (2 +
		// 0 + 0.5) = 5, with the spared 0.5 left out.
		assertEquals(2 * (2 + 0 + 0.5), new PenaltyFunction(s, 2).computePenalty(new double[] { 0.5, 2, 0, -0.5 }), 1e-12);
	}

	@Test
	public void ridgeShrinksAndGroupLassoShrinksWholeGroups() {
		// Each input is halved: 2 gives 1 and -4 gives -2.
		OptimSettings ridge = settings(Parameter.makeStringParam("penaltyFunction", "L2"), Parameter.makeRealParam("lambda", 1));
		// N rho / (N rho + 2 lambda) = 1/2
		assertArrayEquals(new double[] { 1, -2 }, z(ridge, 2, -4), 1e-12);

		// Starting indices 0 and 2 split the four values into the groups [0, 2) and [2, 4). The
		// whole second group (6, 8), of norm 10, is halved to (3, 4).
		OptimSettings group = settings(Parameter.makeStringParam("penaltyFunction", "GroupLasso"),
				Parameter.makeRealParam("lambda", 10),
				new Parameter("penaltyGroupStartingParams", new ListParamValue(new IntParamValue(0), new IntParamValue(2))));
		// group (3, 4) has norm 5 and shrinks by 1 - 10 / (2 * 5) = 0; group (6, 8) by 1 - 10 / 20
		assertArrayEquals(new double[] { 0, 0, 3, 4 }, z(group, 3, 4, 6, 8), 1e-12);
	}
}
