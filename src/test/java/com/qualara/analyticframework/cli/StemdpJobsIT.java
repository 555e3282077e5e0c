package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The spatio-temporal data preparation director run through the start on the examples of
 * examples/stemdp: daily sales of two regions from 2020-01-01, and point occurrences counted in the
 * regions' polygons.
 */
class StemdpJobsIT {

	private static final String DIR = "examples/stemdp/";

	private static final String REG = "reg=" + DIR + "reg.csv," + DIR + "reg.datamodel.xml";

	@TempDir
	Path out;

	private List<String> lines(String file) throws Exception {
		return Files.readAllLines(out.resolve(file));
	}

	@Test
	void regularDataGetsATimeIndexPerRegionWithTheMissingDaysFilled() throws Exception {
		// days 1..10 of January (the record of Jan 10 at 01:00 ends the range): 10 points a region
		RunStream.run(new String[] { DIR + "regular.xml", out.toString(), REG });
		List<String> lines = lines("result_1.csv");
		assertEquals(21, lines.size());
		assertEquals(Arrays.asList("region,day,sales,t", "A,1.5778368E9,10.0,1", "A,,,2", "A,1.5780096E9,30.0,3"), lines.subList(0, 4));
		assertEquals(Arrays.asList("B,1.5778368E9,5.0,1", "B,1.5779232E9,6.0,2", "B,1.5780096E9,7.0,3", "B,,,4"), lines.subList(11, 15));
	}

	@Test
	void pointOccurrencesAreCountedInTheRegionPolygons() throws Exception {
		String p = DIR + "points/";
		RunStream.run(new String[] { p + "count.xml", out.toString(), "reg.csv=" + p + "reg.csv," + p + "reg.datamodel.xml",
				"pts.csv=" + p + "pts.csv," + p + "pts.datamodel.xml", "lay.csv=" + p + "lay.csv" });
		// region, t, sales, count, centroid x, y, area, id: A holds 2 points of day 1, B one of days 1 and 3
		assertEquals(Arrays.asList("A,1,10.0,2.0,1.0,1.0,4.0,7.0", "A,2,,0.0,1.0,1.0,4.0,7.0", "A,3,30.0,0.0,1.0,1.0,4.0,7.0",
				"B,1,5.0,1.0,5.0,1.0,4.0,8.0", "B,2,6.0,0.0,5.0,1.0,4.0,8.0", "B,3,,1.0,5.0,1.0,4.0,8.0"), lines("result_1.csv").subList(1, 7));
	}

	@Test
	void aStartAfterTheDataIsRefused() {
		Throwable t = assertThrows(Exception.class, () -> RunStream.run(new String[] { DIR + "start-after-data.xml", out.toString(), REG }));
		while (!(t instanceof LocException)) {
			t = t.getCause();
		}
		assertEquals("AEQSD0050E", ((LocException) t).getLocMsg().getCode());
	}
}
