package com.qualara.ac.mrsampling;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.direct;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.numbers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.loader.JarComponentProvider;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs the sampling director's map and reduce plan over 50 records, as the framework runs it.
 */
public class MRSamplingDirectorTest {

	static List<Double> sample(double ratio, long max, boolean discard) throws Exception {
		JarComponentProvider provider = new JarComponentProvider(Files.createTempDirectory("rt").toString());
		provider.addComponent(new MRSamplingMapComponent());
		provider.addComponent(new MRSamplingReduceComponent());
		provider.addDirector(new MRSamplingDirector());
		return column(direct(provider, "mrsampling", "director",
				new Parameters(new Parameter("samplingRatio", new RealParamValue(ratio)),
						new Parameter("randomSeed", new IntParamValue(7)), new Parameter("maximumSample", new IntParamValue(max)),
						new Parameter("discard", new BoolParamValue(discard))),
				channel(model("n"), numbers(50))), 0);
	}

	@Test
	void keepsTheMaximumSampleOfTheRecordsTheMappersPick() throws Exception {
		// all 50 records are picked by the mapper, and the reducer keeps 12 of them
		List<Double> kept = sample(1.0, 12, false);
		assertEquals(12, kept.size());
		assertEquals(kept, sample(1.0, 12, false));
		assertTrue(kept.stream().distinct().count() == 12 && kept.stream().allMatch(v -> v >= 1 && v <= 50), kept.toString());
	}

	@Test
	void discardPassesOnTheRecordsThatAreNotPicked() throws Exception {
		// single stage (no maximum): each record is picked with chance 0.4; the same seed picks the
		// same records, so the picked and the discarded records make up the input once
		List<Double> picked = sample(0.4, 0, false);
		List<Double> rest = sample(0.4, 0, true);
		assertTrue(picked.size() > 5 && picked.size() < 35, picked.toString());
		List<Double> all = new ArrayList<Double>(picked);
		all.addAll(rest);
		all.sort(null);
		assertEquals(column(numbers(50), 0), all);
	}

	@Test
	void aZeroRatioIsRefused() {
		LocException e = assertThrows(LocException.class, () -> sample(0, 0, false));
		assertEquals("AEQFC3570E", e.getLocMsg().getCode());
	}
}
