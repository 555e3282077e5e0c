/*
 * Runs the outlier-detection component and its map component over eight monthly points. In them, y
 * at month 6 is 19, while the model 1 + 2·x(t-2) predicts 9. The test checks the JSON result for y
 * and expects a coded error for an unknown target.
 */
package com.qualara.ac.tcm.analysis.od;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.tcm.TCMRun;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.utilities.i18n.LocException;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Finds the outlier of a target whose model is y(t) = 1 + 2 x(t-2) with a root mean squared error
 * of 1: the observed y is 10 above the prediction at month 5 only.
 */
public class ODComponentTest {

	static final double N = Double.NaN;

	static Map<String, String> detect(String... target) throws Exception {
		// Index 5 is month 6: the prediction is 1 + 2·x[3] = 1 + 2·4 = 9, so the residual is 19 −
		// 9 = 10.
		RecordChannel input = TCMRun.lagInput(new double[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new double[] { N, N, 3, 5, 7, 19, 11, 13 });
		Map<String, String> model = TCMRun.lagModel(input.getDataModel());
		model.put("TSDPOutput.json", TCMRun.monthlyTSDP());
		// Both replacements need the exact text that lagModel writes; a mismatch would leave the
		// five-point model in place.
		model.put("StatXML.xml", model.get("StatXML.xml").replace("numberOfTimePoints=\"5\"", "numberOfTimePoints=\"8\""));
		// mse 1 sets the error scale that the residual of 10 is measured against.
		model.put("0-1.xml", model.get("0-1.xml").replace("df=\"0\" mse=\"0\"", "df=\"5\" mse=\"1\""));
		ParamValue[] names = new ParamValue[target.length];
		for (int i = 0; i < target.length; i++) {
			names[i] = new StringParamValue(target[i]);
		}
		// targetTimeSeries is a list that holds one list of names, for example ["A", "y"].
		Parameters params = new Parameters(new Parameter("outlierDetection", new StructParamValue(
				new Parameter("targetTimeSeries", new ListParamValue(new ParamValue[] { new ListParamValue(names) })))));
		return TCMRun.entries(TCMRun.run(new ODComponent(), params, input, TCMRun.modelContainer(model), new ODMapComponent())
				.getContainerChannel());
	}

	@Test
	void theMonthFarFromItsPredictionIsAnOutlier() throws Exception {
		// Whitespace is stripped, so the contains checks do not depend on how the JSON is
		// formatted.
		String od = detect("A", "y").get("0-1.json").replaceAll("\\s", "");
		// The output reports time points as epoch seconds at UTC midnight, not as the epoch days
		// given in the configuration.
		long june = LocalDate.of(2024, 6, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
		assertTrue(od.contains("\"stdOutlierTimePoints\":[" + june + "]"), od);
		// predictions 1 + 2 x(t-2) from March on; the residual 10 of June has probability ~1
		assertTrue(od.contains("\"predictedValues\":[3.0,5.0,7.0,9.0,11.0,13.0]"), od);
		assertTrue(od.contains("\"outlierProbabilities\":[0.0,0.0,0.0,1.0,0.0,0.0]"), od);
	}

	@Test
	void aTargetTheModelDoesNotKnowIsRefused() {
		// Only region A is coded, so the series ("B", "y") has no id in the model, and error
		// AEQTC0308E is expected.
		LocException e = assertThrows(LocException.class, () -> detect("B", "y"));
		assertEquals("AEQTC0308E", e.getLocMsg().getCode());
	}
}
