/*
 * Runs the sampling model component over records holding 1 to 20 and checks which records it lets
 * through. The cases are every nth record up to a sample size, the complement of that when
 * discarding, a seeded random sample that repeats for the same seed, and the refusal of a ratio
 * above one. One helper builds the parameters and reduces the output to plain numbers.
 */
package com.qualara.ac.sampling.model;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.numbers;
import static com.qualara.ac.sampling.util.StreamRun.records;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.utilities.i18n.LocException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SamplingModelComponentTest {

	/**
	 * Builds all five parameters by name from the arguments and runs the component without an
	 * input container. It returns field 0 of each output record as a double, so the tests can
	 * compare number lists directly.
	 */
	static List<Double> sample(double ratio, long size, long step, long seed, boolean discard) throws Exception {
		Parameters params = new Parameters(new Parameter("samplingRatio", new RealParamValue(ratio)),
				new Parameter("samplingSize", new IntParamValue(size)), new Parameter("samplingStep", new IntParamValue(step)),
				new Parameter("randomSeed", new IntParamValue(seed)), new Parameter("discard", new BoolParamValue(discard)));
		return column(records(run(new SamplingModelComponent(), params, channel(model("n"), numbers(20)), null)), 0);
	}

	@Test
	void keepsEveryNthRecordUpToTheSampleSize() throws Exception {
		// Step 3 picks 3, 6, 9, 12 and so on, and a sample size of 4 stops after 12; ratio 1 keeps
		// every picked record.
		assertEquals(Arrays.asList(3.0, 6.0, 9.0, 12.0), sample(1, 4, 3, 1, false));
	}

	@Test
	void discardKeepsTheRecordsThatAreNotPicked() throws Exception {
		// Step 3 over 20 records picks the six multiples 3 to 18, so discarding them leaves the
		// other 14 in input order.
		assertEquals(Arrays.asList(1.0, 2.0, 4.0, 5.0, 7.0, 8.0, 10.0, 11.0, 13.0, 14.0, 16.0, 17.0, 19.0, 20.0),
				sample(1, -1, 3, 1, true));
	}

	@Test
	void theSameSeedGivesTheSameRandomSample() throws Exception {
		// With a ratio of 0.5 and step 1, the same seed must repeat the list and seed 43 must give
		// a different one. The size bounds of 3 to 17 are a loose check that about half is kept.
		List<Double> first = sample(0.5, -1, 1, 42, false);
		assertEquals(first, sample(0.5, -1, 1, 42, false));
		assertNotEquals(first, sample(0.5, -1, 1, 43, false));
		assertTrue(first.size() > 2 && first.size() < 18, first.toString());
		// Discarding with the same seed must give exactly the complement: the two sizes add up to
		// 20 and no number appears in both lists.
		List<Double> rest = sample(0.5, -1, 1, 42, true);
		assertEquals(20, first.size() + rest.size());
		assertTrue(rest.stream().noneMatch(first::contains));
	}

	@Test
	void aRatioAboveOneIsRefused() {
		// The LocException escapes unwrapped here, so its code is compared directly rather than
		// searched for in a cause chain.
		LocException e = assertThrows(LocException.class, () -> sample(1.5, -1, 1, 1, false));
		assertEquals("AEQFC3404E", e.getLocMsg().getCode());
	}
}
