package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The time-series jobs (TSDP, and after it in one stream the convertor API, TSE and RTSDP) run
 * through the start on the shipped example: region A sells 1 .. 14 on 2026-01-06 .. 19, region B
 * 10 a day with nothing on Jan 12.
 */
class TimeSeriesJobsIT {

	private static final String INPUT = "tsdp=examples/timeSeries/input.csv,examples/timeSeries/datamodel.xml";

	@TempDir
	Path out;

	private void run(String xml) throws Exception {
		RunStream.run(new String[] { "examples/timeSeries/" + xml, out.toString(), INPUT });
	}

	/** @return the code of the first LocException among the causes of the failed run */
	private String code(String xml) {
		Throwable t = assertThrows(Exception.class, () -> run(xml));
		while (t != null && !(t instanceof LocException)) {
			t = t.getCause();
		}
		return t == null ? null : ((LocException) t).getLocMsg().getCode();
	}

	private String text(String file) throws Exception {
		return new String(Files.readAllBytes(out.resolve(file))).replaceAll("\\s", "");
	}

	@Test
	void tsdpSumsTheDaysByWeek() throws Exception {
		// weeks from Sunday Jan 4 (day 20457), 11 and 18: A 1+..+5, 6+..+12, 13+14; B 5, 6, 2 days of 10
		run("tsdp.xml");
		assertEquals(Arrays.asList("region,Metric,Values", "A,sales,\"[15.0, 63.0, 27.0]\"", "B,sales,\"[50.0, 60.0, 20.0]\""),
				Files.readAllLines(out.resolve("tsdp.csv")));
		assertTrue(text("tsdp/TSDPOutput.json").contains("\"timeVariable\":[20457.0,20464.0,20471.0]"), text("tsdp/TSDPOutput.json"));
	}

	@Test
	void tsdpRefusesATextMetric() {
		assertEquals("AEQTD0011E", code("text-metric.xml"));
	}

	@Test
	void convertorCountsWeeksFromTheLastObservation() throws Exception {
		// Jan 11, 18 (the last week) and 25, in seconds
		run("convertor.xml");
		String json = text("conv/TIME_POINTS.json");
		assertTrue(json.contains("\"timePoints\":[1.7680896E9,1.7686944E9,1.7692992E9],\"futureFlags\":[false,false,true]"), json);
	}

	@Test
	void convertorRefusesAStartAfterTheEnd() {
		assertEquals("AEQTD0005E", code("convertor-start-after-end.xml"));
	}

	@Test
	void tseGivesTheStatisticsOfEachSeries() throws Exception {
		// A 15, 63, 27: deviations -20, 28, -8 from 35, sd sqrt(1248 / 2), r1 = -784 / 1248
		run("tse.xml");
		String json = text("tse/UnivariateStatistics.json");
		assertTrue(json.contains("\"seriesID\":[\"A\",\"sales\"],\"numOfPoints\":3,\"numOfMissing\":0,\"mean\":35.0,"
				+ "\"stdDev\":" + Math.sqrt(624) + ",\"min\":15.0,\"max\":63.0,\"ACF\":[" + (-784 / 1248.0) + ","), json);
	}

	@Test
	void tseClustersTheSeriesAndPicksTheNearestToEachCentre() throws Exception {
		// flat daily series at 10, 11, 12.5 and 100, 102, 107: centres 103 and 33.5 / 3, nearest H2, H1 and L2, L1
		RunStream.run(new String[] { "examples/timeSeries/tse-cluster.xml", out.toString(),
				"tsdp=examples/timeSeries/cluster-input.csv,examples/timeSeries/datamodel.xml" });
		String json = text("tse/Clustering.json");
		assertTrue(json.contains("\"cluster\":1,\"size\":3.0,\"center\":[103.0,103.0,103.0],\"representatives\":[{\"seriesID\":[\"H2\",\"sales\"]"
				+ ",\"values\":[102.0,102.0,102.0]},{\"seriesID\":[\"H1\",\"sales\"]"), json);
		assertTrue(json.contains("\"cluster\":2,\"size\":3.0,\"center\":[" + 33.5 / 3 + "," + 33.5 / 3 + "," + 33.5 / 3
				+ "],\"representatives\":[{\"seriesID\":[\"L2\",\"sales\"],\"values\":[11.0,11.0,11.0]},{\"seriesID\":[\"L1\",\"sales\"]"), json);
	}

	@Test
	void tseRefusesSeriesWithoutTheTsdpContainer() {
		assertEquals("AEQTS0001E", code("tse-no-container.xml"));
	}

	@Test
	void rtsdpTurnsTheSeriesBackIntoOneRecordAWeek() throws Exception {
		run("rtsdp.xml");
		List<String> expected = new ArrayList<String>(Arrays.asList("region,day,DerivedTime,sales"));
		for (String r : new String[] { "A,15.0,63.0,27.0", "B,50.0,60.0,20.0" }) {
			String[] v = r.split(",");
			expected.addAll(Arrays.asList(v[0] + ",1.7674848E9,2026-01-04," + v[1], v[0] + ",1.7680896E9,2026-01-11," + v[2],
					v[0] + ",1.7686944E9,2026-01-18," + v[3]));
		}
		assertEquals(expected, Files.readAllLines(out.resolve("rtsdp.csv")));
	}

	@Test
	void rtsdpRefusesSeriesWithoutTheTsdpContainer() {
		assertEquals("AEQTD9001E", code("rtsdp-no-container.xml"));
	}
}
