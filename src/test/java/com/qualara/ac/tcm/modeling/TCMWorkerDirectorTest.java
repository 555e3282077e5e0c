/*
 * Builds TCM models from three synthetic 24-point series through TCMRun.build, which runs the
 * worker director's map and reduce plans. The first test checks that the graph, coefficients, fit
 * statistics, entries and StatXML data model recover y(t) = 1 + 2·x(t-2), with x as y's only
 * predictor. The second test expects a maximum lag too large for the series length to be refused.
 */
package com.qualara.ac.tcm.modeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMRun;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Builds TCM models with the worker director's map/reduce passes, as the framework runs them.
 */
public class TCMWorkerDirectorTest {

	/**
	 * Here N is the number of time points, not the NaN marker used in the other test classes.
	 */
	static final int N = 24;

	/** x: irregular values; y(t) = 1 + 2 x(t-2); z: irregular values of its own */
	static double[][] data() {
		// x and z are the sine and cosine of quadratics in t, so neither is a linear function of
		// the other. Since x(t-2) does not exist for t < 2, y's first two points are fixed at 3.
		double[] x = new double[N], y = new double[N], z = new double[N];
		for (int t = 0; t < N; t++) {
			x[t] = Math.sin(1.7 * t * t + 0.3) * 10;
			z[t] = Math.cos(2.3 * t * t + 1.1) * 5;
			y[t] = t < 2 ? 3 : 1 + 2 * x[t - 2];
		}
		return new double[][] { x, y, z };
	}

	static ParamValue names(String... parts) {
		ParamValue[] v = new ParamValue[parts.length];
		for (int i = 0; i < parts.length; i++) {
			v[i] = new StringParamValue(parts[i]);
		}
		return new ListParamValue(v);
	}

	/**
	 * targetPredictorList holds one struct whose targetList contains the given name list. maxLag
	 * is USER_SPECIFIED with the given value.
	 */
	static Parameters params(ParamValue targets, int lag) {
		return new Parameters(
				new Parameter("targetPredictorList",
						new ListParamValue(new StructParamValue(new Parameter("targetList", new ListParamValue(new ParamValue[] { targets }))))),
				new Parameter("maxLag", new StructParamValue(Parameter.makeStringParam("source", "USER_SPECIFIED"),
						new Parameter("value", new IntParamValue(lag)))));
	}

	static double attr(String xml, String element, String attr) {
		// [^>]* keeps the match inside the opening tag, and \b stops attr from matching the tail
		// of a longer attribute name. Only the first match is read.
		Matcher m = Pattern.compile("<" + element + "[^>]*\\b" + attr + "=\"([^\"]+)\"").matcher(xml);
		assertTrue(m.find(), xml);
		return Double.parseDouble(m.group(1));
	}

	@Test
	void aLaggedCopyOfAnInputIsItsCause() throws Exception {
		double[][] d = data();
		// With maximum lag 3, y gets coefficients for lags 1 to 3 of x, which are matched below in
		// that order.
		Map<String, String> model = TCMRun.build(params(names("A", "y"), 3),
				TCMRun.series(N, "A", "x", d[0], "A", "y", d[1], "A", "z", d[2]));
		// the series are coded in the order read: x 0-0, y 0-1, z 0-2; y is the only target, and x
		// its only predictor
		assertEquals("{\"series\":[\"0-1\",\"0-0\"],\"targets\":{\"0-1\":[1]}}", model.get("TCMGraph.json"));
		String y = model.get("0-1.xml");
		assertEquals(1.0, attr(y, "Intercept", "value"), 1e-8);
		Matcher m = Pattern.compile("<Predictor id=\"0-0\"><Coefficient lag=\"1\" value=\"([^\"]+)\"/>"
				+ "<Coefficient lag=\"2\" value=\"([^\"]+)\"/><Coefficient lag=\"3\" value=\"([^\"]+)\"/>").matcher(y);
		assertTrue(m.find(), y);
		// The data carry no noise, so the fit recovers 0 for lags 1 and 3 and 2 for lag 2 within
		// 1e-8.
		assertEquals(0.0, Double.parseDouble(m.group(1)), 1e-8);
		assertEquals(2.0, Double.parseDouble(m.group(2)), 1e-8);
		assertEquals(0.0, Double.parseDouble(m.group(3)), 1e-8);
		assertEquals(1.0, attr(y, "Model", "rSquared"), 1e-10);
		// 24 points less 3 lags; 1 + 3 coefficients
		assertEquals(21, attr(y, "Model", "numberOfRows"));
		assertEquals(17, attr(y, "Model", "df"));
		assertTrue(model.containsKey("0-0.xml") && model.containsKey("TSDPOutput.json"), model.keySet().toString());
		// the data model of the StatXML codes the series as the graph does
		StatXMLParser stat = new StatXMLParser(new ByteArrayInputStream(model.get("StatXML.xml").getBytes(StandardCharsets.UTF_8)));
		// The StatXML reports the maximum lag that was requested.
		assertEquals(3, stat.getLag());
		assertEquals("region", stat.getDimFields().get(0));
		// The two entries are the positions of the dimension and metric variables. Decoding 0 and
		// 1 through them gives A and y, matching the graph's id 0-1.
		int[] index = stat.getDimMetricFieldIndex();
		assertEquals("A", stat.getVarList().getVar(index[0]).getEncoder().decode(0).toString());
		assertEquals("y", stat.getVarList().getVar(index[1]).getEncoder().decode(1).toString());
	}

	@Test
	void tooFewTimePointsForTheLagAreRefused() {
		double[][] d = data();
		// With 24 points, a maximum lag of 20 leaves only 4 rows after the lags, and error
		// AEQTC0011E is expected.
		LocException e = assertThrows(LocException.class, () -> TCMRun.build(params(names("A", "y"), 20),
				TCMRun.series(N, "A", "x", d[0], "A", "y", d[1])));
		assertEquals("AEQTC0011E", e.getLocMsg().getCode());
	}
}
