package com.qualara.ac.tcm.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.tcm.TCMRun;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.utilities.i18n.LocException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Picks the best target models of a model container by their fit statistic.
 */
public class SummaryComponentTest {

	/** topValue 0.5 of type N keeps no model. targets 0-1, 0-2, 0-3 with R squared 0.5, 0.9, 0.7 and MSE 4, 9, 1; 0-0 predicts them */
	static Map<String, String> model() {
		Map<String, String> e = new LinkedHashMap<String, String>();
		e.put("TCMGraph.json", "{\"series\":[\"0-0\",\"0-1\",\"0-2\",\"0-3\"],\"targets\":{\"0-1\":[0],\"0-2\":[0],\"0-3\":[0]}}");
		e.put("0-0.xml", "<TCMXML><Series id=\"0-0\"/></TCMXML>");
		double[][] stats = { { 0.5, 4 }, { 0.9, 9 }, { 0.7, 1 } };
		for (int i = 0; i < 3; i++) {
			e.put("0-" + (i + 1) + ".xml", "<TCMXML><Series id=\"0-" + (i + 1) + "\"/><Model rSquared=\"" + stats[i][0]
					+ "\" mse=\"" + stats[i][1] + "\"/></TCMXML>");
		}
		return e;
	}

	static String summary(Parameter... params) throws Exception {
		return TCMRun.entries(StreamRun.run(new SummaryComponent(), new Parameters(params),
				StreamRun.channel(StreamRun.model(), new ArrayList<>()), TCMRun.modelContainer(model())).getContainerChannel())
				.get("SelectedModels.json");
	}

	@Test
	void keepsTheBestModelsByTheFitStatistic() throws Exception {
		assertEquals("{\"selectedModels\":[\"0-2\",\"0-3\"]}", summary(new Parameter("topValue", new RealParamValue(2.0))));
		// RMSE: the smaller the better; 67 percent of 3 targets is 2 models
		assertEquals("{\"selectedModels\":[\"0-3\",\"0-1\"]}", summary(Parameter.makeStringParam("fitStatType", "RMSE"),
				Parameter.makeStringParam("topType", "PERCENTAGE"), new Parameter("topValue", new RealParamValue(67.0))));
	}

	@Test
	void noModelToKeepIsRefused() {
		LocException e = assertThrows(LocException.class, () -> summary(new Parameter("topValue", new RealParamValue(0.5))));
		assertEquals("AEQAC0004E", e.getLocMsg().getCode());
	}
}
