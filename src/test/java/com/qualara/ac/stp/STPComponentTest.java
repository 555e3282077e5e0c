package com.qualara.ac.stp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.parallelmodeltests.ModelTestTypeIIIMapComp;
import com.qualara.ac.parallelmodeltests.ModelTestTypeIIIReduceComp;
import com.qualara.ac.ppm.PPMMapComponent;
import com.qualara.ac.ppm.PPMReduceComponent;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The STP job through the framework's stream executor, its map-reduce jobs run by the PPM
 * engine's components.
 */
public class STPComponentTest {

	/** loc, t, x, y: two locations, times 1..10, y = 1 + 2x + z with z autoregressive over time */
	static final double[][] DATA = { { 1, 1, 1.85, 4.79 }, { 2, 1, 3.02, 8.34 }, { 1, 2, 0.07, 0.93 },
			{ 2, 2, 4.19, 9.77 }, { 1, 3, 4.98, 10.8 }, { 2, 3, 2.35, 6.64 }, { 1, 4, 3.2, 7.89 }, { 2, 4, 0.75, 2.39 },
			{ 1, 5, 2.62, 5.21 }, { 2, 5, 3.71, 6.18 }, { 1, 6, 3.79, 7.79 }, { 2, 6, 2.96, 5.17 }, { 1, 7, 4.33, 9.11 },
			{ 2, 7, 2.36, 4.87 }, { 1, 8, 3.57, 7.41 }, { 2, 8, 4.61, 7.49 }, { 1, 9, 2.22, 3.58 }, { 2, 9, 4.68, 9.11 },
			{ 1, 10, 0.68, 1.57 }, { 2, 10, 1.08, 2.26 } };

	/** @return the PMML container of an STP run over DATA */
	public static ReadableContainer container(String timeField) throws Exception {
		Parameters params = new Parameters(Parameter.makeStringParam("targetField", "y"),
				new Parameter("inputFieldList", new ListParamValue(new StringParamValue("x"))),
				new Parameter("locationFieldList", new ListParamValue(new StringParamValue("loc"))),
				Parameter.makeStringParam("timeField", timeField), Parameter.makeIntParam("arLag", 1));
		ReadableContainer c = StreamRun.run(new STPComponent(), params,
				StreamRun.channel(StreamRun.model("loc", "t", "x", "y"), StreamRun.rows(DATA)), null,
				new PPMMapComponent(), new PPMReduceComponent(), new ModelTestTypeIIIMapComp(),
				new ModelTestTypeIIIReduceComp()).getContainerChannel().getContainerIterator().next();
		return c;
	}

	static Document model(String timeField) throws Exception {
		ReadableContainer c = container(timeField);
		c.open();
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(c.getEntry(c.getEntriesSet().iterator().next()).getData());
	}

	static double num(Document doc, String xpath) throws Exception {
		return Double.parseDouble(
				(String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING));
	}

	@Test
	public void regressionWithAutoregressiveErrors() throws Exception {
		Document doc = model("t");
		// worked out with numpy: OLS residuals z; phi1 = sum z(t-1) z(t) / sum z(t-1)^2; S the
		// covariance of z(t) - phi1 z(t-1) over the locations; phi = sum z_l' S^-1 z / sum z_l' S^-1 z_l;
		// beta by OLS on the filtered y(t) - phi y(t-1), x(t) - phi x(t-1) and 1 - phi
		assertEquals(0.39103961298452, num(doc, "//AutoRegression/Coefficient[@lag='1']/@value"), 1e-10);
		assertEquals(0.50843368084231, num(doc, "//RegressionTable/@intercept"), 1e-10);
		assertEquals(1.85525061608733, num(doc, "//RegressionTable/NumericPredictor[@name='x']/@coefficient"), 1e-10);
	}

	@Test
	public void unknownTimeFieldIsRefusedWithItsMessage() {
		Throwable e = assertThrows(Throwable.class, () -> model("nosuch"));
		StringBuilder messages = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQAC0008E"), messages.toString());
	}
}
