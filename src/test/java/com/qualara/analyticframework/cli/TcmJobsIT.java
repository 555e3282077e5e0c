package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The temporal causal modelling jobs run through the start: the worker director over the series
 * that a TSDP stream writes (y(t) = 1 + 2 x(t-2), z unrelated), and the six stream jobs over the
 * monthly series of examples/tcm (x 1..8, y 3, 3, 3, 5, 7, 19, 11, 13) with the model folder
 * examples/tcm/model, in which y = 1 + 2 x(t-2).
 */
class TcmJobsIT {

	private static final String DIR = "examples/tcm/";

	@TempDir
	Path out;

	/** Runs the stream of examples/tcm over the data file, with the model folder for the node. */
	private void run(String xml, String data, String node) throws Exception {
		RunStream.run(new String[] { DIR + xml, out.toString(), "tsdp=" + DIR + data + "," + DIR + "datamodel.xml",
				node + "=" + DIR + "model" });
	}

	/** Prepares the modelling example's series, then runs the worker director of the XML over them. */
	private void build(String xml) throws Exception {
		String prep = out.resolve("prep").toString();
		RunStream.run(new String[] { DIR + "modeling/tsdp.xml", prep,
				"tsdp=" + DIR + "modeling/input.csv," + DIR + "modeling/datamodel.xml" });
		RunStream.run(new String[] { DIR + "modeling/" + xml, out.toString(),
				"in=" + prep + "/tsdp.csv," + prep + "/tsdp.datamodel.xml", "in=" + prep + "/tsdp" });
	}

	private String text(String file) throws Exception {
		return new String(Files.readAllBytes(out.resolve(file))).replaceAll("\\s", "");
	}

	/** @return the line of the CSV that starts with the prefix */
	private String line(String file, String prefix) throws Exception {
		for (String l : Files.readAllLines(out.resolve(file))) {
			if (l.startsWith(prefix)) {
				return l;
			}
		}
		return null;
	}

	@Test
	void modellingFindsTheLaggedInputAsTheOnlyCause() throws Exception {
		build("director.xml");
		// x 0-0, y 0-1, z 0-2: y is the target, x its only predictor
		assertEquals("{\"series\":[\"0-1\",\"0-0\"],\"targets\":{\"0-1\":[1]}}", text("result/TCMGraph.json"));
		String y = new String(Files.readAllBytes(out.resolve("result/0-1.xml")));
		Matcher m = Pattern.compile("<Intercept value=\"([^\"]+)\"/><Predictor id=\"0-0\"><Coefficient lag=\"1\" value=\"([^\"]+)\"/>"
				+ "<Coefficient lag=\"2\" value=\"([^\"]+)\"/><Coefficient lag=\"3\" value=\"([^\"]+)\"/></Predictor></Model>")
				.matcher(y);
		assertTrue(m.find(), y);
		double[] expected = { 1, 0, 2, 0 };
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], Double.parseDouble(m.group(i + 1)), 1e-8);
		}
		// 24 points less 3 lags; 1 + 3 coefficients
		assertTrue(y.contains("numberOfRows=\"21\" df=\"17\""), y);
	}

	@Test
	void modellingRefusesALagTooLongForTheSeries() {
		Throwable t = assertThrows(Exception.class, () -> build("long-lag.xml"));
		while (!(t instanceof LocException)) {
			t = t.getCause();
		}
		assertEquals("AEQTC0011E", ((LocException) t).getLocMsg().getCode());
	}

	@Test
	void scoreForecastsTheTargetFromTheLaggedInput() throws Exception {
		// 1 + 2 x(t-2) for t = 9, 10: x(7) = 7, x(8) = 8
		run("score.xml", "input.csv", "score");
		assertEquals("A,y,\"[3.0, 3.0, 3.0, 5.0, 7.0, 19.0, 11.0, 13.0, 15.0, 17.0]\"", line("score.csv", "A,y"));
	}

	@Test
	void scoreWithFitAndIntervalGivesFittedValuesForecastsAndBounds() throws Exception {
		// fitted 1 + 2 x(t-2), forecasts 15, 17; bounds 15, 17 -/+ t(5 df, 0.95) * sqrt(mse 1) = 2.015048
		run("score-fit-interval.xml", "input.csv", "score");
		assertEquals("A,y,\"[null, null, 3.0, 5.0, 7.0, 9.0, 11.0, 13.0, 15.0, 17.0]\"", line("score.csv", "A,y"));
		String[] bounds = { line("score.csv", "A,$TSLCI-y"), line("score.csv", "A,$TSUCI-y") };
		for (int b = 0; b < 2; b++) {
			Matcher m = Pattern.compile("null, ([\\d.]+), ([\\d.]+)\\]\"$").matcher(bounds[b]);
			assertTrue(m.find(), bounds[b]);
			double half = (2 * b - 1) * 2.015048;
			assertEquals(15 + half, Double.parseDouble(m.group(1)), 1e-6);
			assertEquals(17 + half, Double.parseDouble(m.group(2)), 1e-6);
		}
	}

	@Test
	void dataParallelModeGivesTheSameScores() throws Exception {
		run("score-fit-interval.xml", "input.csv", "score");
		String scores = text("score.csv");
		run("score-data-parallel.xml", "input.csv", "score");
		assertEquals(scores, text("score.csv"));
	}

	@Test
	void summarySelectsTheModelOfTheTarget() throws Exception {
		run("summary.xml", "input.csv", "summary");
		assertEquals("{\"selectedModels\":[\"0-1\"]}", text("summary/SelectedModels.json"));
		// threshold4MR 0: the selection runs as a map job
		run("summary-mr.xml", "input.csv", "summary");
		assertEquals("{\"selectedModels\":[\"0-1\"]}", text("summary/SelectedModels.json"));
	}

	@Test
	void arPredictsEachPointFromTheModel() throws Exception {
		run("ar.xml", "input.csv", "ar");
		assertEquals("A,y_predicted,\"[null, null, 3.0, 5.0, 7.0, 9.0, 11.0, 13.0, 15.0, 17.0]\"", line("ar.csv", "A,y_predicted"));
	}

	@Test
	void outlierDetectionFlagsTheJuneSpike() throws Exception {
		// June 2024 (1717200000) observes 19 where the model predicts 1 + 2 x(April) = 9
		run("od.xml", "input.csv", "od");
		String od = text("od/0-1.json");
		assertTrue(od.contains("\"stdOutlierTimePoints\":[1717200000]"), od);
		assertTrue(od.contains("\"outlierProbabilities\":[0.0,0.0,0.0,1.0,0.0,0.0]"), od);
	}

	@Test
	void rootCauseAnalysisBlamesTheInputTwoMonthsBefore() throws Exception {
		// the June spike of y follows x = 40 in April (1711929600)
		run("rca.xml", "spike.csv", "rca");
		Matcher m = Pattern.compile("\"timeSeries\":\\[\"A\",\"x\"\\],\"score\":([^,]+),\"timePoint\":1711929600").matcher(text("rca/0-1.json"));
		assertTrue(m.find());
		assertEquals(0.9849, Double.parseDouble(m.group(1)), 1e-4);
	}

	@Test
	void scenarioAnalysisCarriesTheSubstitutedInputToTheTarget() throws Exception {
		// x 10, 20 from April: y of June and July 1 + 2 * 10, 1 + 2 * 20
		run("sa.xml", "input.csv", "sa");
		assertTrue(text("sa/0-0.json").contains("\"predictedValues\":[5.0,7.0,21.0,41.0]"));
	}
}
