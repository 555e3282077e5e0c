/*
 * Runs the partition sampling component over records 1 to 40 and checks how it splits them. The
 * records it passes on are the training data, while the validation and holdout samples are written
 * as the VDS and HDS entries of its output container. The test checks that a fixed seed repeats
 * the split, that the three lists together hold each record exactly once, and that each sample
 * size falls within a range.
 */
package com.qualara.ac.sampling.psm;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.numbers;
import static com.qualara.ac.sampling.util.StreamRun.records;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RecordBinary;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SamplingComponentTest {

	/** @return the training records, then the validation and the holdout samples */
	static List<List<Double>> sample(long seed) throws Exception {
		// Asks for a validation size of 4 and a holdout size of 3, each with a sampling ratio of
		// 0.75.
		Parameters params = new Parameters(new Parameter("validationDataSize", new IntParamValue(4)),
				new Parameter("holdoutDataSize", new IntParamValue(3)),
				new Parameter("validationSamplingRatio", new RealParamValue(0.75)),
				new Parameter("holdoutSamplingRatio", new RealParamValue(0.75)), new Parameter("randomSeed", new IntParamValue(seed)));
		ComponentOutput out = run(new SamplingComponent(), params, channel(model("n"), numbers(40)), null);
		List<List<Double>> result = new ArrayList<List<Double>>();
		result.add(column(records(out), 0));
		// The container is read after the output records have been drained, is opened before its
		// entries are read, and is closed afterwards.
		ReadableContainer container = out.getContainerChannel().getContainerIterator().next();
		container.open();
		result.add(read(container, "VDS"));
		result.add(read(container, "HDS"));
		container.close();
		return result;
	}

	/**
	 * Decodes one entry into the values of its records. Each record is a one-byte marker that must
	 * equal RECORD_START, followed by the RecordBinary form of the record. The loop ends when
	 * read() returns -1 at the end of the stream. Field 0 is cast to IntVal and widened to double
	 * so it can be compared with column().
	 */
	static List<Double> read(ReadableContainer container, String entry) throws Exception {
		List<Double> out = new ArrayList<Double>();
		DataInputStream in = new DataInputStream(container.getEntry(entry).getData());
		for (int marker = in.read(); marker != -1; marker = in.read()) {
			assertEquals(SamplingConstants.RECORD_START, marker);
			out.add((double) ((IntVal) RecordBinary.read(in).getField(0)).getVal());
		}
		in.close();
		return out;
	}

	@Test
	void splitsTheRecordsIntoTrainingValidationAndHoldout() throws Exception {
		List<List<Double>> split = sample(11);
		// Running again with seed 11 must give an identical split of all three lists.
		assertEquals(split, sample(11));
		// every record once: passed on for training or kept in one of the two samples
		List<Double> all = new ArrayList<Double>(split.get(0));
		all.addAll(split.get(1));
		all.addAll(split.get(2));
		// Sorting the merged lists and comparing them with 1 to 40 proves that no record is lost
		// or duplicated across the three lists.
		Collections.sort(all);
		assertEquals(column(numbers(40), 0), all);
		// Only ranges are checked, validation 4 to 8 and holdout 1 to 6, so the assertions do not
		// depend on the exact draw.
		assertTrue(split.get(1).size() >= 4 && split.get(1).size() <= 8, split.toString());
		assertTrue(split.get(2).size() >= 1 && split.get(2).size() <= 6, split.toString());
	}
}
