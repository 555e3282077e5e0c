/*
 * Runs scenario analysis with its map component over eight monthly points that fit y(t) = 1 +
 * 2·x(t-2) exactly. x is replaced with 10 and 20 from April on, and the test reads the predicted
 * path of y from the result for the root series. A root that predicts no series is expected to
 * fail with a coded error.
 */
package com.qualara.ac.tcm.analysis.sa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.tcm.TCMRun;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.utilities.i18n.LocException;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Plays the scenario "x is 10 in April and 20 in May" through y(t) = 1 + 2 x(t-2).
 */
public class SAComponentTest {

	static final double N = Double.NaN;

	/**
	 * metric picks the root series within region A: "x" is 0-0 and "y" is 0-1.
	 */
	static String scenario(String metric) throws Exception {
		RecordChannel input = TCMRun.lagInput(new double[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new double[] { N, N, 3, 5, 7, 9, 11, 13 });
		Map<String, String> model = TCMRun.lagModel(input.getDataModel());
		model.put("TSDPOutput.json", TCMRun.monthlyTSDP());
		model.put("StatXML.xml", model.get("StatXML.xml").replace("numberOfTimePoints=\"5\"", "numberOfTimePoints=\"8\""));
		// The start is given in epoch seconds at UTC midnight on the first of month 4.
		long april = LocalDate.of(2024, 4, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
		// The two substituted values cover the start point and the one after it. A horizon of 4
		// asks for four predicted points from April on.
		Parameters params = new Parameters(new Parameter("scenarioAnalysis", new StructParamValue(
				new Parameter("rootTimeSeries", new ListParamValue(new StringParamValue("A"), new StringParamValue(metric))),
				new Parameter("stdStartTime", new IntParamValue(april)),
				new Parameter("substitutedValues", new ListParamValue(new ParamValue[] { new RealParamValue(10.0), new RealParamValue(20.0) })),
				new Parameter("horizon", new IntParamValue(4)))));
		Map<String, String> out = TCMRun.entries(TCMRun.run(new SAComponent(), params, input, TCMRun.modelContainer(model),
				new SAMapComponent()).getContainerChannel());
		// The result is keyed by the root's id, and x is 0-0.
		return out.get("0-0.json").replaceAll("\\s", "");
	}

	@Test
	void theTargetFollowsTheScenarioOfItsPredictorTwoMonthsLater() throws Exception {
		String sa = scenario("x");
		// April and May keep y from x of February and March (5, 7); June and July follow the
		// scenario: 1 + 2 * 10 and 1 + 2 * 20
		assertTrue(sa.contains("{\"timeSeries\":[\"A\",\"y\"],\"predictedValues\":[5.0,7.0,21.0,41.0]}"), sa);
	}

	@Test
	void aRootThatPredictsNothingIsRefused() {
		// y is a target but no series' predictor
		LocException e = assertThrows(LocException.class, () -> scenario("y"));
		// The graph lists y only as a target, so using it as the root is expected to raise
		// AEQTC0308E.
		assertEquals("AEQTC0308E", e.getLocMsg().getCode());
	}
}
