/*
 * Runs the parametric regression component as node "0" of a one-node stream, with the ADMM
 * components and director deployed beside it, and checks the exported model, the reading of an
 * ADMM result and an error code. run builds and executes the stream and returns the first
 * container that node 0 outputs. params builds the settings shared by both stream tests, leaving
 * only the distribution and the predictor to vary. statXML and num then read the exported XML by
 * XPath. The ADMM test skips the stream and feeds a hand-built ADMM output straight to the helper
 * that extracts results.
 */
package com.qualara.ac.paramregresmodel;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.paramregresmodel.estimation.ADMMDirectorHelper;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.json.JsonWriter;

import com.qualara.ac.admm.output.JsonExporter;
import com.qualara.ac.admm.output.OptimHistoryItem;
import com.qualara.ac.admm.wrapper.ADMMComponent;
import com.qualara.ac.admm.wrapper.ADMMDirector;
import com.qualara.ac.admm.wrapper.ADMMMapComponent;
import com.qualara.ac.admm.wrapper.ADMMReduceComponent;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;

import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Parametric regression through the framework's stream executor, with ADMM running the map step.
 */
public class PRMComponentTest {

	/**
	 * Every component and the director are registered with a provider rooted in a fresh temporary
	 * directory, so the ADMM parts are available to the stream when it runs.
	 */
	static ReadableContainer run(Parameters params, RecordChannel input) throws Exception {
		// Held in a final local so the instance initializer of the anonymous StreamComponent below
		// can assign it.
		final Parameters p = params;
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("prm").toString());
		provider.addComponent(new PRMComponent());
		provider.addComponent(new PRMMapComponent());
		provider.addComponent(new ADMMComponent());
		provider.addComponent(new ADMMMapComponent());
		provider.addComponent(new ADMMReduceComponent());
		provider.addDirector(new ADMMDirector());
		// Node "0" runs component "paramregresmodel_" of module "lta". Its output is connected to
		// "application" and the input channel is bound as its application input, so the node's
		// result becomes a stream output.
		ExecutionStream stream = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "lta";
				componentId = "paramregresmodel_";
				parameters = p;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input)
				.build();
		// Only the first container of node 0's output is returned, and the tests read the model
		// from it.
		return StreamExecutor.newExecutor(stream, new RunExecutionContext(), new AfExecutionConfig(provider)).getOutputs()
				.getItem("0").getContainerChannel().getContainerIterator().next();
	}

	/**
	 * Status value "1" in field s is declared a failure and "0" right-censored, t holds the end
	 * time, and feature selection is switched off.
	 */
	static Parameters params(String distribution, String predictor) {
		return new Parameters(Parameter.makeStringParam("endField", "t"), Parameter.makeStringParam("statusField", "s"),
				new Parameter("definedStatus", new StructParamValue(
						new Parameter("failure", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("1"))))),
						new Parameter("rightCensored", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("0"))))))),
				Parameter.makeStringParam("distribution", distribution), Parameter.makeBoolParam("featureSelection", false),
				new Parameter("predictorFields", new ListParamValue(new StringParamValue(predictor))));
	}

	/**
	 * Every status is 1, so each lifetime counts as a failure and none is censored. The group
	 * means are 2 for x = 0 and 4 for x = 1.
	 */
	@Test
	public void exponentialRegressionOfTheLogMeanOnAFlag() throws Exception {
		// complete lifetimes 1, 3 at x = 0 and 2, 6 at x = 1: the rate of each group is 1 / its mean,
		// so ln t has intercept ln 2 and the coefficient ln 4 - ln 2
		Document doc = statXML(run(params("Exponential", "x"), csv("t:c,s:c,x:c\n1,1,0\n2,1,1\n3,1,0\n6,1,1")));
		assertEquals(Math.log(2), num(doc, "//Distribution/Parameter[@name='(Intercept)']/@estimate"), 1e-3);
		assertEquals(Math.log(2), num(doc, "//Distribution/Parameter[@name='x']/@estimate"), 1e-3);
		// ln L = sum of ln(rate) - rate t = -2 ln 2 - 2 - 2 ln 4 - 2
		assertEquals(-2 * Math.log(2) - 2 * Math.log(4) - 4, num(doc, "//Distribution/@logLikelihood"), 1e-3);
	}

	@Test
	public void anInternalErrorOfADMMIsReadAsAFailedEstimation() {
		JsonWriter w = new JsonWriter(true);
		new JsonExporter(Collections.singletonList(new OptimHistoryItem(new double[] { 0, 1 }, 1, 0, null, null, 1, 4)), true,
				false, true).export(w);
		ContainerChannel channel = StreamRun.container("admmOutput.json", w.toString());
		DirectorExecutionResults results = new DirectorExecutionResults(new DirectorExecutionResults.Result("admm",
				DirectorExecutionResults.Result.ResultType.CONTAINER) {
			@Override
			public ContainerChannel asContainerChannel() {
				return channel;
			}
		});
		// Per the test's name, the exported history stands for an ADMM run that ended in an
		// internal error, so the third element of the first extracted result must be false.
		assertFalse(ADMMDirectorHelper.extractResultFromADMM(results).get(0).third);
	}

	/**
	 * A predictor absent from the CSV header must end the run with code AEQAC0008E on an
	 * ACException somewhere in the cause chain.
	 */
	@Test
	public void unknownPredictorIsReported() {
		Throwable e = assertThrows(Throwable.class,
				() -> run(params("Weibull", "nosuch"), csv("t:c,s:c,x:c\n1,1,0\n2,1,1")));
		// The framework may wrap the component's exception, so the chain is walked to the first
		// ACException. If there is none, the test fails with the outer exception's text.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals("AEQAC0008E", ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}
}
