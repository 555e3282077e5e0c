/*
 * Checks the count-and-sample director end to end. sample builds a component provider holding the
 * aggregate count and sampling model components and both directors, then runs the countAndSample
 * director over a channel of the numbers 1..40 in field n. Each test calls sample with a different
 * samplingCount. The first output column is then compared against a direct sampling run, against
 * the full input, or an expected refusal is checked.
 */
package com.qualara.ac.countAndSample;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.direct;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.numbers;
import static com.qualara.ac.sampling.util.StreamRun.records;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.sampling.model.SamplingModelComponent;
import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the count and sample director over the records 1..40 as the framework runs it: the counting
 * pass through the aggregate director, then the sampling plan.
 */
public class CountAndSamplePlanDirectorTest {

	/**
	 * The seed is fixed at 5 so the sample is repeatable and can be matched record for record
	 * against a direct run of the sampling component. Each call backs its provider with a fresh
	 * temporary directory.
	 */
	static List<Double> sample(long samplingCount) throws Exception {
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(new AggregateCountComponent());
		provider.addComponent(new SamplingModelComponent());
		provider.addDirector(new AggregateDirector());
		provider.addDirector(new CountAndSamplePlanDirector());
		return column(direct(provider, "countAndSample", "director",
				new Parameters(new Parameter("samplingCount", new IntParamValue(samplingCount)),
						new Parameter("randomSeed", new IntParamValue(5))),
				channel(model("n"), numbers(40))), 0);
	}

	@Test
	void samplesWithTheRatioOfTheCountToTheRecordCount() throws Exception {
		// 10 of the 40 records counted: ratio 0.25, the same sample the sampling component gives
		// with that ratio and seed
		List<Double> picked = sample(10);
		// The reference sample is the sampling component run alone with the ratio 10 / 40 and the
		// same seed.
		List<Double> direct = column(records(run(new SamplingModelComponent(),
				new Parameters(new Parameter("samplingRatio", new RealParamValue(0.25)),
						new Parameter("randomSeed", new IntParamValue(5))),
				channel(model("n"), numbers(40)), null)), 0);
		assertEquals(direct, picked);
		// Bounding the size keeps the match from passing when both runs keep all 40 records or
		// almost none.
		assertTrue(picked.size() > 2 && picked.size() < 20, picked.toString());
	}

	@Test
	void aCountOfAtLeastTheRecordsKeepsThemAll() throws Exception {
		// A count equal to the record count returns all 40 numbers in input order.
		assertEquals(column(numbers(40), 0), sample(40));
	}

	@Test
	void aZeroCountIsRefused() {
		LocException e = assertThrows(LocException.class, () -> sample(0));
		// The refusal names the parameter as the message's second argument.
		assertEquals("AEQAF0011E", e.getLocMsg().getCode());
		assertEquals("samplingCount", e.getLocMsg().getParams()[1]);
	}
}
