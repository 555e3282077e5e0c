/*
 * Runs the scatter component, which attaches a string key to each record, and checks the keys it
 * assigns. Over 400 records it checks that the records keep their input order, that key 0 is never
 * used and keys 1 to 5 get counts near their expected shares, and that the same seed repeats the
 * keys. A second test calls next before hasNext on the record iterator and checks that each record
 * still comes out exactly once.
 */
package com.qualara.ac.sampling.scatter;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.numbers;
import static com.qualara.ac.sampling.util.StreamRun.records;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ScatterComponentTest {

	/**
	 * Runs over 400 records with 400 in total, partitions of 100, a holdout of 80 and a validation
	 * of 40, and returns the records of the first output channel.
	 */
	static List<Record> scatter(long seed) throws Exception {
		Parameters params = new Parameters(new Parameter("totalDataSize", new IntParamValue(400)),
				new Parameter("partitionDataSize", new IntParamValue(100)), new Parameter("holdoutDataSize", new IntParamValue(80)),
				new Parameter("validationDataSize", new IntParamValue(40)), new Parameter("randomSeed", new IntParamValue(seed)));
		return records(run(new ScatterComponent(), params, channel(model("n"), numbers(400)), null));
	}

	@Test
	void keysEachRecordWithItsStratumOrPartition() throws Exception {
		// holdout 80 and validation 40 of 400 records leave 280 for training, which need three
		// partitions of 100: keys 1 (holdout, 20%), 2 (validation, 10%), 3, 4 and 5 (about 93 each).
		List<Record> out = scatter(3);
		// The first field must still read 1 to 400 in order, so scattering only adds keys and
		// never reorders records.
		assertEquals(column(numbers(400), 0), column(out, 0));
		// Counts are indexed by the parsed key, for keys 0 to 5; a key above 5 would overflow the
		// array and a non-numeric key would fail parseInt.
		int[] counts = new int[6];
		List<String> keys = new ArrayList<String>();
		for (Record r : out) {
			String key = ((KeyedRecord) r).getKey();
			keys.add(key);
			counts[Integer.parseInt(key)]++;
		}
		assertEquals(0, counts[0]);
		// The tolerances allow for random assignment: 80 within 30, 40 within 22, and each
		// training partition within 35 of 93, which comes from 280 / 3 ≈ 93.3.
		assertTrue(Math.abs(counts[1] - 80) < 30 && Math.abs(counts[2] - 40) < 22 && Math.abs(counts[3] - 93) < 35
				&& Math.abs(counts[4] - 93) < 35 && Math.abs(counts[5] - 93) < 35, Arrays.toString(counts));
		List<String> again = new ArrayList<String>();
		for (Record r : scatter(3)) {
			again.add(((KeyedRecord) r).getKey());
		}
		// A second run with seed 3 must give the same key for every record.
		assertEquals(keys, again);
	}

	@Test
	void nextWithoutHasNextGivesEachRecordOnce() throws Exception {
		// Uses four records in one partition of four, with no holdout, no validation and no seed
		// set.
		Parameters params = new Parameters(new Parameter("totalDataSize", new IntParamValue(4)),
				new Parameter("partitionDataSize", new IntParamValue(4)), new Parameter("holdoutDataSize", new IntParamValue(0)),
				new Parameter("validationDataSize", new IntParamValue(0)));
		RecordIterator it = run(new ScatterComponent(), params, channel(model("n"), numbers(4)), null).getRecordChannels()
				.next().getRecordIterator();
		List<Record> out = new ArrayList<Record>();
		// next() is called before any hasNext(), and the records must still read 1 to 4 with
		// nothing skipped or repeated.
		out.add(it.next());
		while (it.hasNext()) {
			out.add(it.next());
		}
		assertEquals(column(numbers(4), 0), column(out, 0));
	}
}
