/*
 * The model fixture holds a graph entry, one predictor series 0-0 and three target series whose
 * XML carries an R squared and an MSE value. SummaryComponent runs through the stream executor
 * with an empty model record channel as its data input and the model container channel as its
 * second input, and the test reads the SelectedModels.json entry back as text. The tests cover
 * top-N and percentage selection, a channel holding a second container, and the merge of per-task
 * selections through SummaryUtils.getTopNModelsInfo. They also check the error raised when nothing
 * is kept.
 */
package com.qualara.ac.tcm.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.acbase.channels.OutputContainerChannel;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.ac.tcm.TCMRun;
import com.qualara.ac.tcm.summary.base.SummaryUtils;
import com.qualara.ac.tcm.summary.output.SelectRes;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.utilities.i18n.LocException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Picks the best target models of a model container by their fit statistic.
 */
public class SummaryComponentTest {

	/** topValue 0.5 of type N keeps no model. targets 0-1, 0-2, 0-3 with R squared 0.5, 0.9, 0.7 and MSE 4, 9, 1; 0-0 predicts them */
	static Map<String, String> model() {
		// A LinkedHashMap keeps the entries in insertion order, graph first, then the predictor,
		// then targets 0-1 to 0-3.
		Map<String, String> e = new LinkedHashMap<String, String>();
		e.put("TCMGraph.json", "{\"series\":[\"0-0\",\"0-1\",\"0-2\",\"0-3\"],\"targets\":{\"0-1\":[0],\"0-2\":[0],\"0-3\":[0]}}");
		e.put("0-0.xml", "<TCMXML><Series id=\"0-0\"/></TCMXML>");
		// Each row is (R squared, MSE) for targets 0-1, 0-2 and 0-3 in that order; the loop writes
		// them as rSquared and mse attributes.
		double[][] stats = { { 0.5, 4 }, { 0.9, 9 }, { 0.7, 1 } };
		for (int i = 0; i < 3; i++) {
			e.put("0-" + (i + 1) + ".xml", "<TCMXML><Series id=\"0-" + (i + 1) + "\"/><Model rSquared=\"" + stats[i][0]
					+ "\" mse=\"" + stats[i][1] + "\"/></TCMXML>");
		}
		return e;
	}

	/**
	 * Shorthand for the default model container; the overload below takes any container channel.
	 */
	static String summary(Parameter... params) throws Exception {
		return summary(TCMRun.modelContainer(model()), params);
	}

	/**
	 * Runs the component and returns only the SelectedModels.json entry of the output containers,
	 * or null if there is none.
	 */
	static String summary(ContainerChannel containers, Parameter... params) throws Exception {
		return TCMRun.entries(StreamRun.run(new SummaryComponent(), new Parameters(params),
				StreamRun.channel(StreamRun.model(), new ArrayList<>()), containers).getContainerChannel())
				.get("SelectedModels.json");
	}

	@Test
	void keepsTheBestModelsByTheFitStatistic() throws Exception {
		// With no fitStatType the result matches ranking by R squared from largest: 0.9 (0-2),
		// then 0.7 (0-3), with 0-1 at 0.5 left out. In the RMSE case the MSE values 4, 9, 1 give
		// RMSE 2, 3, 1, so smallest first is 0-3 (1), then 0-1 (2).
		assertEquals("{\"selectedModels\":[\"0-2\",\"0-3\"]}", summary(new Parameter("topValue", new RealParamValue(2.0))));
		// RMSE: the smaller the better; 67 percent of 3 targets is 2 models
		assertEquals("{\"selectedModels\":[\"0-3\",\"0-1\"]}", summary(Parameter.makeStringParam("fitStatType", "RMSE"),
				Parameter.makeStringParam("topType", "PERCENTAGE"), new Parameter("topValue", new RealParamValue(67.0))));
	}

	/** the model container ahead of another container of the channel, here the TSDP output's */
	@Test
	void selectsFromTheModelContainerAheadOfAnotherContainer() throws Exception {
		// The list order puts the model container first and the TSDP container second, the order
		// OutputContainerChannel then yields them in.
		List<ReadableContainer> containers = Arrays.asList(TCMRun.modelContainer(model()).getContainerIterator().next(),
				StreamRun.container("TSDPOutput.json", TCMRun.TSDP).getContainerIterator().next());
		// The expected result is the same as the top-2 case above, so the extra container changes
		// nothing in the selection.
		assertEquals("{\"selectedModels\":[\"0-2\",\"0-3\"]}", summary(new OutputContainerChannel("model", containers),
				new Parameter("topValue", new RealParamValue(2.0))));
	}

	/** the selections of two map tasks, the first of which selects no model, merge to the real models only */
	@Test
	void anEmptyFirstSelectionAddsNoModel() {
		// Sets the settings object directly instead of going through parameters, since
		// getTopNModelsInfo takes the setting itself.
		SummarySetting setting = new SummarySetting();
		setting.setFitStatType("RMSE");
		setting.setTopValue(2);
		Map<String, ACSerializable> selections = new LinkedHashMap<String, ACSerializable>();
		// Task "0" selected nothing: both its name list and its value list are empty.
		selections.put("0", new SelectRes(new ArrayList<String>(), new ArrayList<Double>()));
		selections.put("1", new SelectRes(Arrays.asList("0-3", "0-1"), Arrays.asList(1.0, 2.0)));
		List<String> names = new ArrayList<String>();
		// The 3 passed in is the number of targets; names and the value list are filled in by the
		// call, and names is what the test reads back.
		SummaryUtils.getTopNModelsInfo(setting, RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel",
				selections).getRecordIterator(), 3, names, new ArrayList<Double>());
		assertEquals(Arrays.asList("0-3", "0-1"), names);
	}

	@Test
	void noModelToKeepIsRefused() {
		// Here the LocException escapes summary directly rather than on a cause chain, so
		// assertThrows can name its type.
		LocException e = assertThrows(LocException.class, () -> summary(new Parameter("topValue", new RealParamValue(0.5))));
		assertEquals("AEQAC0004E", e.getLocMsg().getCode());
	}
}
