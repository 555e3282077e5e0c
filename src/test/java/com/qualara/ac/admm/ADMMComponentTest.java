/*
 * Runs the ADMM component end to end on five (x, y) records, with the linear component as the
 * client mapper. It checks the fitted intercept and slope, the iteration count, convergence and
 * the penalty value in the JSON output. The shared runner always names the linear client, two
 * parameters and y as the target, and each test appends its own settings. The last test expects a
 * failure with a specific message code when the initial values have the wrong length.
 */
package com.qualara.ac.admm;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.ac.admm.wrapper.ADMMComponent;
import com.qualara.ac.admm.wrapper.ADMMMapComponent;
import com.qualara.ac.admm.wrapper.ADMMReduceComponent;
import com.qualara.ac.linear.LinearComponentTest;
import com.qualara.ac.linear.LinearMapComponent;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.json.JArray;
import com.qualara.json.JObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ADMM estimation of a least-squares model, with the linear engine as its client, through the
 * framework's stream executor.
 */
public class ADMMComponentTest {

	/**
	 * Five records with x = 1 to 5 and the y values below, whose means are 3 and 7.
	 */
	static RecordChannel data() {
		double[] y = { 3.1, 4.9, 7.2, 8.8, 11.0 };
		double[][] rows = new double[5][];
		for (int i = 0; i < 5; i++) {
			rows[i] = new double[] { i + 1, y[i] };
		}
		return channel(model("x", "y"), rows(rows));
	}

	/**
	 * The default settings and any extras go to LinearComponentTest.run along with the data, the
	 * ADMM driver, its map and reduce components, and the linear mapper the client settings name.
	 */
	static JObject run(Parameter... extra) throws Exception {
		List<Parameter> params = new ArrayList<Parameter>(Arrays.asList(
				Parameter.makeStringParam("clientModuleID", "linear"),
				Parameter.makeStringParam("clientMapperComponentID", "linear_mapper"),
				Parameter.makeIntParam("numOfParameters", 2),
				new Parameter("clientParameter", new StructParamValue(Parameter.makeStringParam("targetField", "y")))));
		params.addAll(Arrays.asList(extra));
		return LinearComponentTest.run(new ADMMComponent(), new Parameters(params), data(), new ADMMMapComponent(),
				new ADMMReduceComponent(), new LinearMapComponent());
	}

	@Test
	public void quadraticObjectiveGivesLeastSquaresInOnePass() throws Exception {
		JObject out = run(Parameter.makeStringParam("objectiveFunction", "Quadratic"));
		// Sxy 19.7, Sxx 10, means 3 and 7
		JArray b = out.getArray("parameters");
		// The least-squares slope is 19.7 / 10 = 1.97, and the intercept is 7 - 1.97 * 3 = 1.09.
		assertEquals(7 - 1.97 * 3, b.getDouble(0), 1e-9);
		assertEquals(1.97, b.getDouble(1), 1e-9);
		// The quadratic case is expected to finish in a single iteration and to report
		// convergence.
		assertEquals(1, out.getLong("numOfIterations").intValue());
		assertTrue(out.getBoolean("converged"));
	}

	@Test
	public void lassoWithUnpenalizedInterceptConverges() throws Exception {
		// Index 0, the intercept, is left unpenalized; the tolerances of 1e-9 and up to 100 outer
		// iterations are set so the result can be checked against the closed form to 1e-4.
		JObject out = run(Parameter.makeStringParam("penaltyFunction", "L1"), Parameter.makeRealParam("lambda", 5),
				new Parameter("noPenaltyGroupStartingParams", new ListParamValue(new IntParamValue(0))),
				Parameter.makeRealParam("epsilonAbs", 1e-9), Parameter.makeRealParam("epsilonRel", 1e-9),
				Parameter.makeIntParam("maxNumOfOuterIterations", 100));
		// with a free intercept the slope is soft(Sxy, lambda) / Sxx
		double slope = (19.7 - 5) / 10;
		JArray b = out.getArray("parameters");
		assertEquals(slope, b.getDouble(1), 1e-4);
		assertEquals(7 - slope * 3, b.getDouble(0), 1e-4);
		// The reported penalty is lambda times the absolute slope only, so the free intercept adds
		// nothing.
		assertEquals(5 * Math.abs(b.getDouble(1)), out.getDouble("penaltyFunction"), 1e-9);
	}

	@Test
	public void initialValuesOfWrongLengthAreRefused() {
		// One initial value is given for a two-parameter model.
		Throwable e = assertThrows(Throwable.class, () -> run(Parameter.makeBoolParam("ifSetInitialParams", true),
				new Parameter("initialParameters", new ListParamValue(
						new com.qualara.analyticframework.api.parameters.values.RealParamValue(1.0)))));
		ACException ac = null;
		// Walks the whole cause chain and keeps the last, innermost ACException found.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				ac = (ACException) t;
			}
		}
		// Only the message code is compared, not the message text.
		assertEquals(Messages.ERR_SETTING_INITIAL_PARAM_INVALID.getCode(), ac.getLocMsg().getCode());
	}
}
