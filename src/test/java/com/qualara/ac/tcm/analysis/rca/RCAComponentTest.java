/*
 * Runs root-cause analysis with its map and reduce components over eight monthly points. x spikes
 * to 40 at month 4, and y at month 6 is 81 = 1 + 2·40. The test checks that the June outlier is
 * traced to x in April and expects an error when no outlier time points are given.
 */
package com.qualara.ac.tcm.analysis.rca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.tcm.TCMRun;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.utilities.i18n.LocException;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Traces the outlier of y(t) = 1 + 2 x(t-2) in June back to the spike of x in April.
 */
public class RCAComponentTest {

	static final double N = Double.NaN;

	/**
	 * Returns epoch seconds at UTC midnight on the first of the given month, the unit the
	 * component's time points use.
	 */
	static long seconds(int month) {
		return LocalDate.of(2024, month, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
	}

	/**
	 * Outlier parameters are placed after targetTimeSeries in the struct. Passing none leaves a
	 * struct with only the target.
	 */
	static String analyze(Parameter... outlierPoints) throws Exception {
		RecordChannel input = TCMRun.lagInput(new double[] { 1, 2, 3, 40, 5, 6, 7, 8 },
				new double[] { N, N, 3, 5, 7, 81, 11, 13 });
		Map<String, String> model = TCMRun.lagModel(input.getDataModel());
		model.put("TSDPOutput.json", TCMRun.monthlyTSDP());
		model.put("StatXML.xml", model.get("StatXML.xml").replace("numberOfTimePoints=\"5\"", "numberOfTimePoints=\"8\""));
		Parameter[] members = new Parameter[outlierPoints.length + 1];
		// Unlike the outlier-detection test, the target here is a flat list of two names.
		members[0] = new Parameter("targetTimeSeries", new ListParamValue(new StringParamValue("A"), new StringParamValue("y")));
		System.arraycopy(outlierPoints, 0, members, 1, outlierPoints.length);
		Parameters params = new Parameters(new Parameter("rootCauseAnalysis", new StructParamValue(members)));
		Map<String, String> out = TCMRun.entries(TCMRun.run(new RCAComponent(), params, input,
				TCMRun.modelContainer(model), new RCAMapComponent(), new RCAReduceComponent()).getContainerChannel());
		// y is series 0-1, so its analysis is under "0-1.json".
		return out.get("0-1.json").replaceAll("\\s", "");
	}

	@Test
	void theSpikeOfThePredictorIsTheRootCause() throws Exception {
		String rca = analyze(new Parameter("stdOutlierTimePoints",
				new ListParamValue(new ParamValue[] { new IntParamValue(seconds(6)) })));
		// x is 40 in April, (40 - 9) / 12.76 = 2.43 standard deviations from its mean: P(|Z| < 2.43) = 0.9849
		Matcher m = Pattern.compile("\"rootCauses\":\\[\\{\"timeSeries\":\\[\"A\",\"x\"\\],\"score\":([0-9.E-]+),\"timePoint\":"
				+ seconds(4) + "\\}\\]").matcher(rca);
		// 12.76 is the sample standard deviation of x. The squared deviations from the mean 9 add
		// up to 64 + 49 + 36 + 961 + 16 + 9 + 4 + 1 = 1140, and 1140 / 7 = 162.9, whose square
		// root is 12.76.
		assertTrue(m.find(), rca);
		assertEquals(0.9849, Double.parseDouble(m.group(1)), 1e-4);
	}

	@Test
	void anAnalysisWithoutOutlierTimePointsIsRefused() {
		// With no outlier time points in the struct, error AEQTC0012E is expected.
		LocException e = assertThrows(LocException.class, () -> analyze());
		assertEquals("AEQTC0012E", e.getLocMsg().getCode());
	}
}
