package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The complex sampling and count and sample directors run through the start on the shipped
 * examples.
 */
class SamplingDesignJobsIT {

	@TempDir
	Path out;

	private void run(String xml) throws Exception {
		RunStream.run(new String[] { "examples/" + xml, out.toString(), "in=examples/" + xml.replaceAll("/.*", "/input.csv") });
	}

	@Test
	void complexSamplingDrawsTheUnitsOfEachStratum() throws Exception {
		// stratum n: 3 of its 5 units, drawn unit by unit with seed 5 (0.222, 0.871, 0.207, 0.919,
		// 0.488): units 1, 3 (the 2nd of record 2) and 5 (record 7); stratum s: ratio 1 keeps all
		// with their frequencies; w has no stratum
		run("complexSampling/director.xml");
		assertEquals(Arrays.asList("region,id,freq", "n,1,1", "n,2,1", "n,7,1"), Files.readAllLines(out.resolve("result.csv")));
		assertEquals(Arrays.asList("region,id,freq", "s,3,1", "s,6,2", "s,9,1"), Files.readAllLines(out.resolve("result_1.csv")));
	}

	@Test
	void complexSamplingRefusesAContinuousKeyField() {
		LocException e = assertThrows(LocException.class, () -> run("complexSampling/continuous-key.xml"));
		assertEquals("AEQFC3844E", e.getLocMsg().getCode());
	}

	@Test
	void countAndSampleSamplesWithTheRatioOfTheCount() throws Exception {
		// 4 of 8 records: ratio 0.5; seed 3 draws 0.310 0.729 0.890 0.962 0.469 0.036 0.562 0.851
		run("countAndSample/director.xml");
		assertEquals(Arrays.asList("n,s", "1,a", "5,e", "6,f"), Files.readAllLines(out.resolve("result.csv")));
	}

	@Test
	void countAndSampleRefusesACountOfZero() {
		LocException e = assertThrows(LocException.class, () -> run("countAndSample/zero-count.xml"));
		assertEquals("AEQAF0011E", e.getLocMsg().getCode());
	}
}
