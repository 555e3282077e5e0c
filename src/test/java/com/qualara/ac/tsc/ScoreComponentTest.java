/*
 * Builds exponential smoothing models and scores the same two series with forecasting on. Each
 * region must get one $TS record whose forecasts past index 11 match the constant value or the
 * smoothed level read from the PMML. A model built on monthly times must refuse data prepared
 * daily with an invalid data error. A direct TSFModel check covers square-root intervals whose
 * lower bound would otherwise cross zero.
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
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.score.component.ScoreComponent;
import com.qualara.ac.tsc.score.component.ScoreDataParallelMapComponent;
import com.qualara.ac.tsc.score.component.ScoreReducerComponent;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.qualara.ac.sampling.util.StreamRun;

/**
 * Scoring through the stream executor: models built by exponential smoothing forecast their series
 * past the last valid point, in the records of the scored series.
 */
public class ScoreComponentTest {

	/**
	 * Becomes the south series; the local constant array becomes north.
	 */
	private static final double[] NOISY = {10, 12, 11, 13, 12, 14, 13, 12, 14, 15, 14, 16};

	@Test
	public void forecastsTheTargetsFromTheirModels() throws Exception {
		double[] constant = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
		ComponentOutput built = TSRun.run(new ESComponent(), new Parameters(targets("north", "south")),
				series(new String[] {"north", "south"}, constant, NOISY), tsdp(12), new UniTaskParallelMapComponent());
		ReadableContainer models = TSRun.container(built, "PMML");
		models.open();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document pmml = factory.newDocumentBuilder().parse(models.getEntry("PMML.xml").getData());
		// The smoothed level of model "1-0" is what the south forecasts must equal.
		double southLevel = num(pmml, "//*[local-name()='TimeSeriesModel'][@modelName='1-0']//*[local-name()='Level']/@smoothedValue");

		ReadableContainer inputTsdp = tsdp(12).getContainerIterator().next();
		// Forecasting is on, with a span of three points.
		Parameters params = new Parameters(Parameter.makeBoolParam("isForecast", true), Parameter.makeIntParam("forecastSpan", 3));
		ComponentOutput scored = TSRun.run(new ScoreComponent(), params, series(new String[] {"north", "south"}, constant, NOISY),
				TSRun.containers(models, inputTsdp), new ScoreDataParallelMapComponent(), new ScoreReducerComponent());
		RecordChannel channel = scored.getRecordChannels().next();
		List<Record> records = recordsOf(channel);
		Map<String, ListVal> byRegion = new HashMap<String, ListVal>();
		for (Record record : records) {
			// Every scored record must name a metric starting with $TS, and is then keyed by its
			// region.
			assertTrue(record.getField(1).toString().startsWith("$TS"), record.getField(1).toString());
			byRegion.put(record.getField(0).toString(), (ListVal) record.getField(2));
		}
		// Exactly one record per region; a duplicated region would also have overwritten a map
		// entry.
		assertEquals(2, records.size());
		// 12 points and 3 forecasts after the last valid point
		assertEquals(15, byRegion.get("south").size());
		// Every forecast index must match: the constant series forecasts exactly 5, and south
		// forecasts the PMML level.
		for (int t = 12; t < 15; t++) {
			assertEquals(5.0, value(byRegion.get("north"), t), 1e-9);
			assertEquals(southLevel, value(byRegion.get("south"), t), 1e-6);
		}
		// Index 11, the last observed point, is null in the forecast list.
		assertTrue(byRegion.get("south").getElement(11).isNull());
	}

	@Test
	public void dataOfAnotherTimeIntervalIsRefused() throws Exception {
		// Only north, with the noisy values, is modeled on the monthly data preparation output.
		ComponentOutput built = TSRun.run(new ESComponent(), new Parameters(targets("north")), series(new String[] {"north"}, NOISY),
				tsdp(12), new UniTaskParallelMapComponent());
		ReadableContainer models = TSRun.container(built, "PMML");
		// the models are monthly, the data daily
		Throwable e = assertThrows(Throwable.class, () -> TSRun.run(new ScoreComponent(), new Parameters(), series(new String[] {"north"}, NOISY),
				TSRun.containers(models, tsdp(12, "DAY").getContainerIterator().next()), new ScoreDataParallelMapComponent(),
				new ScoreReducerComponent()).getRecordChannels());
		// Walks the cause chain for the first ACException, since the executor may wrap it.
		Throwable t = e;
		while (t != null && !(t instanceof ACException)) {
			t = t.getCause();
		}
		assertTrue(t != null, e.toString());
		// The code must be INVALID_DATA rather than any other ACException.
		assertEquals(Messages.INVALID_DATA.getCode(), ((ACException) t).getLocMsg().getCode());
	}

	@Test
	public void squareRootIntervalStaysBelowTheForecast() {
		// level 1 on the square-root scale, sigma 2: half width 1.96 * 2 passes the level, so the
		// lower bound is 0, not (1 - 3.92)^2
		TSFModel model = new TSFModel(TrendSeasonType.none, TrendSeasonType.none, 1, BFSharedConst.TSFunctionType.kSqrt);
		// Sets the model's only parameter to 0.5.
		model.SetParmAll(new double[] {0.5});
		// Sets a level of 1.0 on the square-root scale, a zero trend, no seasonal states, and 11
		// as the last time index.
		model.setState(1.0, 0.0, new double[0], 11);
		// An error variance of 4 over 12 points gives the sigma of 2 used below.
		model.setErrorStats(4.0, 12);
		// bounds[0] holds the lower bounds and bounds[1] the upper bounds, one entry per horizon.
		double[][] bounds = model.forecastInterval(1, 0.95);
		assertEquals(1.0, model.forecast(1)[0], 1e-12);
		assertEquals(0.0, bounds[0][0], 1e-12);
		// The upper bound is (1 + 3.92)^2, about 24.21. The tolerance is 1e-4 because 1.959964 is
		// a rounded quantile.
		assertEquals(Math.pow(1 + 1.959964 * 2, 2), bounds[1][0], 1e-4);
	}

	private static double value(ListVal list, int i) {
		return ((Number) list.getElement(i).getUnderlyingValue()).doubleValue();
	}

	/**
	 * Drains the channel's iterator into a list so that the records can be counted and revisited.
	 */
	private static List<Record> recordsOf(RecordChannel channel) {
		List<Record> out = new ArrayList<Record>();
		com.qualara.analyticframework.api.pull.RecordIterator it = channel.getRecordIterator();
		while (it.hasNext()) {
			out.add(it.next());
		}
		return out;
	}
}
