package com.qualara.ac.stc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The spatial temporal cluster job through the framework's stream executor, on locations whose
 * series follow one of two regressions exactly, up to residuals orthogonal to (1, t).
 */
public class STCComponentTest {

	static final double[] NOISE = { 0.1, -0.1, -0.1, 0.1 };

	/** locations x = 0..5 on y = 0; t = 1..4; target 1 + 2t for x < 3, else 10 - t */
	static List<double[]> rows() {
		List<double[]> rows = new ArrayList<double[]>();
		for (int x = 0; x < 6; x++) {
			for (int t = 1; t <= 4; t++) {
				double target = (x < 3 ? 1 + 2 * t : 10 - t) + NOISE[t - 1];
				rows.add(new double[] { x, 0, t, target });
			}
		}
		return rows;
	}

	static Map<String, JObject> run(Parameters params) throws Exception {
		ContainerIterator it = StreamRun.run(new STCComponent(), params,
				StreamRun.channel(StreamRun.model("x", "y", "t", "target"),
						StreamRun.rows(rows().toArray(new double[0][]))),
				null, new STCMapComponent(), new STCReduceComponent(), new STCTaskParallelMapComponent())
				.getContainerChannel().getContainerIterator();
		Map<String, JObject> entries = new HashMap<String, JObject>();
		while (it.hasNext()) {
			ReadableContainer c = it.next();
			c.open();
			for (String name : c.getEntriesSet()) {
				entries.put(name, new JsonDeflater()
						.deflateObject(new InputStreamReader(c.getEntry(name).getData(), StandardCharsets.UTF_8)));
			}
		}
		return entries;
	}

	static Parameters params(Parameter... more) {
		List<Parameter> l = new ArrayList<Parameter>();
		l.add(Parameter.makeStringParam("targetField", "target"));
		l.add(new Parameter("inputFieldList", new ListParamValue(new StringParamValue("t"))));
		l.add(new Parameter("locationFieldList", new ListParamValue(new StringParamValue("x"), new StringParamValue("y"))));
		l.add(Parameter.makeIntParam("neighborNumber", 2));
		l.add(new Parameter("thetaList", new ListParamValue(new RealParamValue(0.0), new RealParamValue(1.0))));
		for (Parameter p : more) {
			l.add(p);
		}
		return new Parameters(l);
	}

	@Test
	public void clustersOfTwoRegressionsAndTheBestTheta() throws Exception {
		// a seed whose first memberships lead both thetas to the two regressions
		Map<String, JObject> out = run(params(Parameter.makeIntParam("randomSeed", 1)));
		JObject model = out.get("Model_1.0.json");
		// memberships: x 0..2 in one cluster, 3..5 in the other
		JArray locations = model.getArray("locations");
		int first = locations.getObject(0).getInt("cluster");
		for (int i = 0; i < 6; i++) {
			assertEquals(i < 3, locations.getObject(i).getInt("cluster") == first, "location " + i);
		}
		JArray betas = model.getArray("clusters").getObject(first).getArray("coefficients");
		assertEquals(1, betas.getDouble(0), 1e-6);
		assertEquals(2, betas.getDouble(1), 1e-6);
		betas = model.getArray("clusters").getObject(1 - first).getArray("coefficients");
		assertEquals(10, betas.getDouble(0), 1e-6);
		assertEquals(-1, betas.getDouble(1), 1e-6);
		// 6 locations of 4 residuals of 0.1^2: sigma2 = 0.24 / 24
		assertEquals(0.01, model.getDouble("sigma2"), 1e-9);

		// log f of a location under its own cluster: -4/2 log(2 pi 0.01) - 0.04 / 0.02. With theta 0
		// every prior is 1/2; with theta 1 the two neighbors of x = 0, 1, 4, 5 are in its own cluster,
		// a prior of e^2 / (e^2 + 1), and those of x = 2, 3 split, 1/2.
		double logF = -2 * Math.log(2 * Math.PI * 0.01) - 2;
		double ll0 = 6 * (Math.log(0.5) + logF);
		double ll1 = 2 * Math.log(0.5) + 4 * Math.log(Math.exp(2) / (Math.exp(2) + 1)) + 6 * logF;
		assertEquals(ll0, out.get("Model_0.0.json").getDouble("logLikelihood"), 1e-6);
		assertEquals(ll1, model.getDouble("logLikelihood"), 1e-6);
		assertEquals(1.0, out.get("STCSummary.json").getDouble("bestTheta"), 0);
		assertEquals("Model_1.0.json", out.get("STCSummary.json").getString("bestModel"));
	}

	@Test
	public void unknownTargetIsRefusedWithItsMessage() {
		Throwable e = assertThrows(Throwable.class, () -> run(params(Parameter.makeStringParam("targetField", "nope"))));
		StringBuilder messages = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQAC0008E"), messages.toString());
	}
}
