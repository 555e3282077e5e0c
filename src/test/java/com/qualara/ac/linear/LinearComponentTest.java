/*
 * Runs the least-squares component through the stream executor and checks its JSON result against
 * a fit worked out by hand. run deploys a top component and any given map and reduce components,
 * runs the top component as the only node "0", opens the first output container and parses its
 * first entry as UTF-8 JSON. fit wires LinearComponent to LinearMapComponent and
 * LinearReduceComponent. The tests read the estimates from "coefficients", the sums of squares and
 * df from "anova", and rSquare and n from "modelFit".
 */
package com.qualara.ac.linear;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorrunner.AfExecutionConfig;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;

import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The least-squares job through the framework's stream executor, checked against the fit worked out
 * by hand.
 */
public class LinearComponentTest {

	/**
	 * Absolute tolerance for most comparisons; the F statistic, about 1279 in the first test, is
	 * checked to 1e-6 instead.
	 */
	private static final double EPS = 1e-9;

	/** Runs the top-level component as node "0" with the given map and reduce components deployed. */
	public static JObject run(final AnalyticComponent top, final Parameters params, RecordChannel input,
			AnalyticComponent... deployed) throws Exception {
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("lin").toString());
		provider.addComponent(top);
		for (AnalyticComponent c : deployed) {
			provider.addComponent(c);
		}
		ExecutionStream stream = new ExecutionStream.Builder().setComponents(new Components(new StreamComponent() {
			{
				id = "0";
				// The ids come from the top component's descriptor, so node "0" names whatever
				// component was passed in.
				moduleId = top.getDescriptor().getModuleId();
				componentId = top.getDescriptor().getComponentId();
				parameters = params;
			}
		})).setDataConnections(new DataConnections().connect("0", "application")).setApplicationInputData("0", input)
				.build();
		ReadableContainer container = StreamExecutor
				.newExecutor(stream, new RunExecutionContext(), new AfExecutionConfig(provider)).getOutputs()
				.getItem("0").getContainerChannel().getContainerIterator().next();
		// The container is opened before its entries are listed and read.
		container.open();
		// Only one entry is parsed: the first that getEntriesSet's iterator returns.
		return new JsonDeflater().deflateObject(new InputStreamReader(
				container.getEntry(container.getEntriesSet().iterator().next()).getData(), "UTF-8"));
	}

	static JObject fit(Parameters params, RecordChannel input) throws Exception {
		return run(new LinearComponent(), params, input, new LinearMapComponent(), new LinearReduceComponent());
	}

	@Test
	public void coefficientsAnovaAndFitOfOnePredictor() throws Exception {
		double[] x = { 1, 2, 3, 4, 5 };
		double[] y = { 3.1, 4.9, 7.2, 8.8, 11.0 };
		double[][] data = new double[5][];
		for (int i = 0; i < 5; i++) {
			data[i] = new double[] { x[i], y[i] };
		}
		JObject out = fit(new Parameters(Parameter.makeStringParam("targetField", "y")),
				channel(model("x", "y"), rows(data)));

		// by hand: mean x 3, mean y 7, Sxx 10, Sxy 19.7, Syy 38.9
		double slope = 19.7 / 10, intercept = 7 - slope * 3;
		// SSE = Syy - Sxy^2 / Sxx = 38.9 - 38.809 = 0.091, so slope = 1.97 and intercept = 7 -
		// 5.91 = 1.09.
		double sse = 38.9 - 19.7 * 19.7 / 10;
		JArray coef = out.getArray("coefficients");
		assertEquals(intercept, coef.getObject(0).getDouble("estimate"), EPS);
		assertEquals(slope, coef.getObject(1).getDouble("estimate"), EPS);
		// The slope's standard error is sqrt(MSE / Sxx), with MSE = 0.091 / 3 on n - 2 = 3 error
		// df.
		assertEquals(Math.sqrt(sse / 3 / 10), coef.getObject(1).getDouble("stdError"), EPS);
		JObject anova = out.getObject("anova");
		assertEquals(sse, anova.getObject("error").getDouble("sumOfSquares"), EPS);
		assertEquals(3, anova.getObject("error").getDouble("df"), EPS);
		// Model SS = 38.9 - 0.091 = 38.809, and F = 38.809 / (0.091 / 3) ≈ 1279.4.
		assertEquals(38.9 - sse, anova.getObject("model").getDouble("sumOfSquares"), EPS);
		assertEquals((38.9 - sse) / (sse / 3), anova.getObject("model").getDouble("F"), 1e-6);
		// With an intercept the total df is n - 1 = 4.
		assertEquals(4, anova.getObject("total").getDouble("df"), EPS);
		// R^2 = 1 - 0.091 / 38.9 ≈ 0.9977.
		assertEquals(1 - sse / 38.9, out.getObject("modelFit").getDouble("rSquare"), EPS);
		assertEquals(5, out.getObject("modelFit").getDouble("n"), EPS);
	}

	@Test
	public void exactLineWithoutInterceptAndRedundantPredictor() throws Exception {
		// y = 2x through the origin; z = 3x is redundant with x
		Parameters params = new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeBoolParam("intercept", false));
		JObject out = fit(params, channel(model("x", "z", "y"),
				rows(new double[] { 1, 3, 2 }, new double[] { 2, 6, 4 }, new double[] { 4, 12, 8 })));
		JArray coef = out.getArray("coefficients");
		// There is one coefficient per predictor (x, then z) and no intercept row; z is flagged
		// redundant instead of getting an estimate.
		assertEquals(2, coef.getSize());
		assertEquals(2, coef.getObject(0).getDouble("estimate"), EPS);
		assertTrue(coef.getObject(1).getBoolean("redundant"));
		// uncorrected total 4 + 16 + 64 on 3 df, one parameter estimated
		assertEquals(84, out.getObject("anova").getObject("total").getDouble("sumOfSquares"), EPS);
		assertEquals(3, out.getObject("anova").getObject("total").getDouble("df"), EPS);
		// The error df is 3 observations minus the single estimated parameter; the redundant z
		// takes no df.
		assertEquals(2, out.getObject("anova").getObject("error").getDouble("df"), EPS);
		// The data lie exactly on y = 2x, so nothing is left over.
		assertEquals(0, out.getObject("anova").getObject("error").getDouble("sumOfSquares"), EPS);
	}

	@Test
	public void unknownTargetIsRefusedWithItsMessage() {
		Throwable e = assertThrows(Throwable.class, () -> fit(
				new Parameters(Parameter.makeStringParam("targetField", "nope")),
				channel(model("x", "y"), rows(new double[] { 1, 2 }, new double[] { 2, 3 }))));
		ACException ac = null;
		// This loop keeps going to the end of the cause chain, so ac ends up as the innermost
		// ACException found.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				ac = (ACException) t;
			}
		}
		// The expected code comes from ACMessages rather than a literal string.
		assertEquals(ACMessages.METADATA_VAR_IS_MISSING.getCode(), ac.getLocMsg().getCode());
	}
}
