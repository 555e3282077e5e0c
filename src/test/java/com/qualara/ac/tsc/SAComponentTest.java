/*
 * Builds exponential smoothing models for a constant and a noisy series, then runs scenario
 * analysis on south with its map, data parallel map and reducer components out to time point index
 * 14. The forecast and both interval bounds at indexes 12 to 14 are checked against the level,
 * alpha and sigma2 that the PMML gives for model "1-0". A second test asks for a region without a
 * model and expects a settings error code somewhere in the cause chain.
 */
package com.qualara.ac.tsc;

import static com.qualara.ac.tsc.TSRun.num;
import static com.qualara.ac.tsc.TSRun.series;
import static com.qualara.ac.tsc.TSRun.targets;
import static com.qualara.ac.tsc.TSRun.tsdp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tsc.analysis.sa.SAComponent;
import com.qualara.ac.tsc.analysis.sa.SADataParallelMapComponent;
import com.qualara.ac.tsc.analysis.sa.SAMapComponent;
import com.qualara.ac.tsc.analysis.sa.SAReducerComponent;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Scenario analysis through the stream executor: the target is forecast from its last valid point
 * to the furthest time point, with its confidence intervals.
 */
public class SAComponentTest {

	/**
	 * Becomes the south series; CONSTANT below becomes north.
	 */
	private static final double[] NOISY = {10, 12, 11, 13, 12, 14, 13, 12, 14, 15, 14, 16};
	private static final double[] CONSTANT = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

	/**
	 * Both series are modeled through the uni-task parallel mapper on twelve monthly points, and
	 * only the "PMML" container is kept.
	 */
	private static ReadableContainer models() throws Exception {
		ComponentOutput built = TSRun.run(new ESComponent(), new Parameters(targets("north", "south")),
				series(new String[] {"north", "south"}, CONSTANT, NOISY), tsdp(12), new UniTaskParallelMapComponent());
		return TSRun.container(built, "PMML");
	}

	/**
	 * Asks for the sales series of one region, forecasts up to index 14 with confidence intervals,
	 * and substitutes no values. The models container comes first in the container channel, ahead
	 * of the data preparation output.
	 */
	private static ComponentOutput analyse(ReadableContainer models, String region) throws Exception {
		Parameters params = new Parameters(new Parameter("targetTimeSeries", new ListParamValue(true, new ListParamValue(
				new StringParamValue(region), new StringParamValue("sales")))), Parameter.makeIntParam("furthestTimePointIndex", 14),
				Parameter.makeBoolParam("isConfidenceIntervals", true), new Parameter("substitutedValues", new ListParamValue()));
		return TSRun.run(new SAComponent(), params, series(new String[] {"north", "south"}, CONSTANT, NOISY),
				TSRun.containers(models, tsdp(12).getContainerIterator().next()), new SAMapComponent(), new SADataParallelMapComponent(),
				new SAReducerComponent());
	}

	@Test
	public void forecastsToTheFurthestPointWithIntervals() throws Exception {
		ReadableContainer models = models();
		models.open();
		Document pmml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(models.getEntry("PMML.xml").getData());
		// local-name() matches elements whatever their namespace, so the path does not depend on
		// the PMML namespace prefix.
		String level = "//*[local-name()='TimeSeriesModel'][@modelName='1-0']//*[local-name()='Level']";
		double smoothed = num(pmml, level + "/@smoothedValue");
		double alpha = num(pmml, level + "/@alpha");
		double sigma2 = num(pmml, "//*[local-name()='TimeSeriesModel'][@modelName='1-0']/*[local-name()='Extension'][@name='sigma2']/@value");

		// Each record holds the region in field 0, a metric name in field 1 and the list of values
		// in field 2.
		RecordIterator it = analyse(models, "south").getRecordChannels().next().getRecordIterator();
		Map<String, ListVal> byMetric = new HashMap<String, ListVal>();
		while (it.hasNext()) {
			Record record = it.next();
			assertEquals("south", record.getField(0).toString());
			// Stripping any digits followed by "-sales" leaves the keys $TS, $TSLCI and $TSUCI
			// that the asserts look up.
			byMetric.put(record.getField(1).toString().replaceAll("[0-9]*-sales", ""), (ListVal) record.getField(2));
		}
		// Indexes 0 to 14 give 15 elements: the 12 data points plus the 3 forecast points up to
		// the furthest index.
		assertEquals(15, byMetric.get("$TS").size());
		// h = 1..3 maps to indexes 12..14, the points after the last data index 11.
		for (int h = 1; h <= 3; h++) {
			// simple smoothing: the level, with variance sigma2 (1 + (h - 1) alpha^2)
			double half = 1.959963984540054 * Math.sqrt(sigma2 * (1 + (h - 1) * alpha * alpha));
			assertEquals(smoothed, value(byMetric.get("$TS"), 11 + h), 1e-6);
			assertEquals(smoothed - half, value(byMetric.get("$TSLCI"), 11 + h), 1e-6);
			assertEquals(smoothed + half, value(byMetric.get("$TSUCI"), 11 + h), 1e-6);
		}
		// The last observed index holds null in the forecast list, so only points past the data
		// are filled.
		assertTrue(byMetric.get("$TS").getElement(11).isNull());
	}

	@Test
	public void targetWithoutModelIsRefused() throws Exception {
		ReadableContainer models = models();
		// "east" has no series and no model. The failure may surface only when outputs are pulled,
		// so getRecordChannels is inside the lambda.
		Throwable e = assertThrows(Throwable.class, () -> analyse(models, "east").getRecordChannels());
		Throwable t = e;
		// The framework can wrap the ACException, so the cause chain is walked until one is found
		// or the chain ends.
		while (t != null && !(t instanceof ACException)) {
			t = t.getCause();
		}
		assertTrue(t != null, e.toString());
		assertEquals(com.qualara.ac.accode.i18n.ACMessages.SETTINGS_ERROR.getCode(), ((ACException) t).getLocMsg().getCode());
	}

	/**
	 * Reads a list element's underlying value as a double; a null element would fail here.
	 */
	private static double value(ListVal list, int i) {
		return ((Number) list.getElement(i).getUnderlyingValue()).doubleValue();
	}
}
