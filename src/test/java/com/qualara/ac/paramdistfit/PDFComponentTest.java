/*
 * Runs the parametric distribution fit end to end and checks its XML output against maximum
 * likelihood results worked out by hand. run deploys the top "paramdistfit_" component with its
 * map and reduce components and returns the first container from node "0". params builds five
 * fixed parameters (time "t", status "s", group "g", the status codes and the distribution) and
 * appends any extras. The tests cover the exponential closed forms, the Weibull likelihood
 * equations, the "Auto" choice by AIC, and error codes checked through assertCode.
 */
package com.qualara.ac.paramdistfit;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The parametric distribution fit through the framework's stream executor, with its map and reduce
 * steps loaded by id, checked against maximum likelihood estimates worked out by hand.
 */
public class PDFComponentTest {

	// group a: failures at 1, 2, 3, 6; group b: failures at 2 and 4, censored at 6
	static final String DATA = "t:c,s:c,g:n\n1,1,a\n2,1,a\n3,1,a\n6,1,a\n2,1,b\n4,1,b\n6,0,b";

	static ReadableContainer run(Parameters params, RecordChannel input) throws Exception {
		final Parameters p = params;
		// Each call creates a new temporary directory for the provider.
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("pdf").toString());
		provider.addComponent(new PDFComponent());
		provider.addComponent(new PDFMapComponent());
		provider.addComponent(new PDFReduceComponent());
		// Node "0" names the top component by module "lta" and component "paramdistfit_"; its map
		// and reduce steps are in the provider so that it can load them by id.
		ExecutionStream stream = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "lta";
				componentId = "paramdistfit_";
				parameters = p;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input)
				.build();
		return StreamExecutor.newExecutor(stream, new RunExecutionContext(), new AfExecutionConfig(provider)).getOutputs()
				.getItem("0").getContainerChannel().getContainerIterator().next();
	}

	static Parameters params(String distribution, Parameter... more) {
		// The array has room for the five fixed parameters plus the extras, which arraycopy places
		// from index 5 on; with no extras it copies nothing.
		Parameter[] all = new Parameter[5 + more.length];
		all[0] = Parameter.makeStringParam("endField", "t");
		all[1] = Parameter.makeStringParam("statusField", "s");
		all[2] = new Parameter("groupFields", new ListParamValue(new StringParamValue("g")));
		// Status "1" counts as a failure and "0" as right-censored.
		all[3] = new Parameter("definedStatus", new StructParamValue(
				new Parameter("failure", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("1"))))),
				new Parameter("rightCensored", new StructParamValue(new Parameter("points", new ListParamValue(new StringParamValue("0")))))));
		all[4] = Parameter.makeStringParam("distribution", distribution);
		System.arraycopy(more, 0, all, 5, more.length);
		return new Parameters(all);
	}

	@Test
	public void exponentialRateIsEventsOverTotalTime() throws Exception {
		Document doc = statXML(run(params("Exponential"), csv(DATA)));
		String a = "//Partition[@group='g:a']/Distribution";
		// complete lifetimes: rate = 1 / mean = 4 / 12, its standard error rate / sqrt(4)
		assertEquals(1.0 / 3, num(doc, a + "/Parameter[@name='rate']/@estimate"), 1e-6);
		// The standard error is rate / sqrt(failures) = (1/3) / 2. It is checked only to 1e-4.
		assertEquals(1.0 / 6, num(doc, a + "/Parameter[@name='rate']/@stdError"), 1e-4);
		// ln L = 4 ln(1/3) - 4; AIC = 2 - 2 ln L
		assertEquals(4 * Math.log(1.0 / 3) - 4, num(doc, a + "/@logLikelihood"), 1e-9);
		// AIC = 2k - 2 ln L with k = 1 parameter.
		assertEquals(2 - 2 * (4 * Math.log(1.0 / 3) - 4), num(doc, a + "/@AIC"), 1e-9);
		// with a censoring: 2 failures over a total time of 12; S(4) = exp(-4/6)
		String b = "//Partition[@group='g:b']";
		// The censored time 6 adds to b's total time (2 + 4 + 6 = 12) but not to its 2 failures.
		assertEquals(1.0 / 6, num(doc, b + "/Distribution/Parameter[@name='rate']/@estimate"), 1e-6);
		assertEquals(Math.exp(-4.0 / 6), num(doc, b + "/Time[@value='4.0']/@survival"), 1e-6);
	}

	@Test
	public void weibullSolvesItsLikelihoodEquations() throws Exception {
		// No fixed shape is asserted. Instead, the fitted shape and scale must satisfy the two
		// likelihood equations for complete data.
		Document doc = statXML(run(params("Weibull"), csv(DATA)));
		String a = "//Partition[@group='g:a']/Distribution/Parameter";
		double shape = num(doc, a + "[@name='shape']/@estimate");
		double scale = num(doc, a + "[@name='scale']/@estimate");
		// complete lifetimes: sum t^k ln t / sum t^k - 1/k = mean ln t, and scale^k = mean t^k
		double[] t = { 1, 2, 3, 6 };
		double stk = 0, stkln = 0, sln = 0;
		for (double x : t) {
			stk += Math.pow(x, shape);
			stkln += Math.pow(x, shape) * Math.log(x);
			sln += Math.log(x);
		}
		// With shape = k, this is the profile equation for k, checked to 1e-4.
		assertEquals(sln / 4, stkln / stk - 1 / shape, 1e-4);
		// Given k, the scale solves scale^k = mean of t^k. This is checked more loosely, to 1e-3.
		assertEquals(stk / 4, Math.pow(scale, shape), 1e-3);
	}

	@Test
	public void autoPicksTheSmallestCriterion() throws Exception {
		Document doc = statXML(run(params("Auto"), csv(DATA)));
		String a = "//Partition[@group='g:a']";
		// the Weibull likelihood is never below the exponential one, which it nests
		double weibull = num(doc, a + "/Candidate[@distribution='Weibull']/@logLikelihood");
		// The exponential is a Weibull with shape 1, so the fitted Weibull likelihood can only
		// match or exceed it. The 1e-9 allows for rounding.
		assertEquals(true, weibull >= num(doc, a + "/Candidate[@distribution='Exponential']/@logLikelihood") - 1e-9);
		double best = Double.MAX_VALUE;
		String chosen = null;
		// Scans the four candidates for the smallest AIC; with a tie, the earlier name in this
		// list is kept.
		for (String d : new String[] { "Weibull", "Exponential", "Lognormal", "Loglogistic" }) {
			double aic = num(doc, a + "/Candidate[@distribution='" + d + "']/@AIC");
			if (aic < best) {
				best = aic;
				chosen = d;
			}
		}
		// The reported Distribution element must be the chosen candidate and carry its AIC.
		assertEquals(best, num(doc, a + "/Distribution[@name='" + chosen + "']/@AIC"), 1e-12);
	}

	static void assertCode(String code, Parameters params, String data) {
		// The data go through csv, so each case can pass its own records.
		Throwable e = assertThrows(Throwable.class, () -> run(params, csv(data)));
		// Stops at the first ACException in the cause chain; if there is none, the test fails with
		// the outer throwable.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals(code, ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}

	@Test
	public void errorsAreReported() {
		// initial values that do not fit the distribution
		assertCode("AEQWE0004E", params("Exponential",
				new Parameter("initialValues", new ListParamValue(new RealParamValue(-1.0)))), DATA);
		// no failure at all
		assertCode("AEQWE1002E", params("Weibull"), "t:c,s:c,g:n\n1,0,a\n2,0,b");
		// too many distinct time points
		StringBuilder eleven = new StringBuilder("t:c,s:c,g:n");
		// Eleven distinct failure times, one more than the limit of 10 set below.
		for (int t = 1; t <= 11; t++) {
			eleven.append("\n").append(t).append(",1,a");
		}
		assertCode("AEQWE1001E", params("Weibull", Parameter.makeIntParam("maxNumObservedTimePoints", 10)),
				eleven.toString());
	}
}
