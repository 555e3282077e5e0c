package com.qualara.ac.ppm;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.get;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.parallelmodeltests.ModelTestTypeIIIMapComp;
import com.qualara.ac.parallelmodeltests.ModelTestTypeIIIReduceComp;
import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.sampling.util.StreamRun;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Runs the PPM component as node "0" of a stream, its map and reduce components and the model
 * effect test components deployed, and reads the model it exports.
 */
public class PPMComponentTest {

	/** two locations, times 1..10, y = 1 + 2x + z with z autoregressive over time */
	public static final String DATA = "loc:c,t:c,x:c,y:c\n"
			+ "1,1,1.85,4.79\n2,1,3.02,8.34\n1,2,0.07,0.93\n2,2,4.19,9.77\n1,3,4.98,10.8\n2,3,2.35,6.64\n"
			+ "1,4,3.2,7.89\n2,4,0.75,2.39\n1,5,2.62,5.21\n2,5,3.71,6.18\n1,6,3.79,7.79\n2,6,2.96,5.17\n"
			+ "1,7,4.33,9.11\n2,7,2.36,4.87\n1,8,3.57,7.41\n2,8,4.61,7.49\n1,9,2.22,3.58\n2,9,4.68,9.11\n"
			+ "1,10,0.68,1.57\n2,10,1.08,2.26";

	public static Parameters params(String timeField) {
		return new Parameters(Parameter.makeStringParam("targetField", "y"),
				new Parameter("inputFieldList", new ListParamValue(new StringParamValue("x"))),
				new Parameter("locationFieldList", new ListParamValue(new StringParamValue("loc"))),
				Parameter.makeStringParam("timeField", timeField), Parameter.makeIntParam("arLag", 1));
	}

	/** @return the PMML container the component exports */
	public static ReadableContainer model(Parameters params, String data) throws Exception {
		return StreamRun.run(new PPMComponent(), params, csv(data), null, new PPMMapComponent(), new PPMReduceComponent(),
				new ModelTestTypeIIIMapComp(), new ModelTestTypeIIIReduceComp()).getContainerChannel()
				.getContainerIterator().next();
	}

	@Test
	void fitsTheRegressionWithAutoregressiveErrors() throws Exception {
		Document doc = statXML(model(params("t"), DATA));
		// Worked out a second way (numpy): OLS beta0; phi1 = sum z(t-1) z(t) / sum z(t-1)^2 over the
		// residuals z; the 2 x 2 covariance S of the innovations z(t) - phi1 z(t-1) over t = 2..10;
		// phi = sum z_l' S^-1 z / sum z_l' S^-1 z_l; beta by OLS on y(t) - phi y(t-1),
		// x(t) - phi x(t-1) and the intercept column 1 - phi.
		assertEquals(0.45203693183472, covariance(doc, 0), 1e-10);
		assertEquals(0.14979578926873, covariance(doc, 1), 1e-10);
		assertEquals(0.39103961298452, num(doc, "//AutoRegression/Coefficient[@lag='1']/@value"), 1e-10);
		assertEquals(0.50843368084231, num(doc, "//RegressionTable/@intercept"), 1e-10);
		assertEquals(1.85525061608733, num(doc, "//RegressionTable/NumericPredictor[@name='x']/@coefficient"), 1e-10);
		// Wald chi-square beta_x^2 / var(beta_x), var from s^2 (D'D)^-1 of the filtered fit
		assertEquals(220.583486707484, num(doc, "//ModelEffects/Effect[@field='x']/@chiSquare"), 1e-8);
		// 18 filtered points; one-step predictions of all 20 records
		assertEquals(18, num(doc, "//Statistics/@trainingPoints"), 0);
		assertEquals(0.61024051874164, num(doc, "//Statistics/@meanSquaredError"), 1e-10);
		assertEquals(0.89289912501994, num(doc, "//Statistics/@rSquare"), 1e-10);
		assertEquals(0, num(doc, "//Statistics/@missingPoints"), 0);
	}

	private static double covariance(Document doc, int cell) throws Exception {
		String[] row = get(doc, "//Covariance/Row[1]/@values").split(" ");
		return Double.parseDouble(row[cell]);
	}

	@Test
	void aMissingPointBreaksTheSeriesThere() throws Exception {
		// without (1,5): no innovation at t = 5 and t = 6 of location 1
		Document doc = statXML(model(params("t"), DATA.replace("1,5,2.62,5.21\n", "")));
		assertEquals(1, num(doc, "//Statistics/@missingPoints"), 0);
		assertEquals(16, num(doc, "//Statistics/@trainingPoints"), 0);
	}

	@Test
	void anUnknownTimeFieldIsReported() {
		Throwable e = assertThrows(Throwable.class, () -> model(params("nosuch"), DATA));
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ACException) {
				assertEquals("AEQAC0008E", ((ACException) t).getLocMsg().getCode());
				return;
			}
		}
		fail(e.toString());
	}

	@Test
	void theLagPointsBeforeABlockAreItsHistory() {
		// times 1..10 in 3 blocks of 4: 1-4, 5-8, 9-10
		PPMTimeBlocks blocks = new PPMTimeBlocks(1, 10, 3);
		assertEquals(1, blocks.getBlockKey(5));
		assertEquals(2, blocks.getBlockKey(10));
		assertTrue(blocks.isHistoryOfNextBlock(3, 2) && blocks.isHistoryOfNextBlock(4, 2));
		assertFalse(blocks.isHistoryOfNextBlock(2, 2) || blocks.isHistoryOfNextBlock(10, 2));
	}
}
