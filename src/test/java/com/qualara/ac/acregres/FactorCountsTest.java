/*
 * Checks that field summaries built in separate tasks can be serialized, read back and merged into
 * the totals of all records. The summaries hold case counts, weighted counts, per-category counts
 * of the factor and target, and the covariate's min, max, mean and spread. The second test merges
 * a summary that saw no records and expects the one-record totals to stay unchanged.
 */
package com.qualara.ac.acregres;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The field summaries of the forest's first pass: each map task counts its records, and the
 * director merges what the tasks send.
 */
class FactorCountsTest {

	@Test
	void countsOfTasksMergeIntoTheSummariesOfAllRecords() throws IOException {
		// records: factor (2 categories), categorical target (2 categories), covariate
		FactorCounts task1 = new FactorCounts(new int[] { 0, -1 }, new int[] { 2, 0 }, 1, 2, new int[] { 2 });
		// The second argument is the record's weight: task1 gets (factor 0, target 1, covariate 2)
		// with weight 1 and (1, 1, 4) with weight 2.
		task1.update(new double[] { 0, 1, 2 }, 1);
		task1.update(new double[] { 1, 1, 4 }, 2);
		FactorCounts task2 = new FactorCounts(new int[] { 0, -1 }, new int[] { 2, 0 }, 1, 2, new int[] { 2 });
		task2.update(new double[] { 1, 0, 8 }, 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only task2 is serialized, so the merge below joins an in-memory summary with one rebuilt
		// by readObject.
		task2.writeObject(new DataOutputStream(bytes));

		FactorCounts merged = new FactorCounts();
		merged.mergeObject(task1);
		// readObject hands back the reconstructed summary, hence the cast.
		merged.mergeObject((FactorCounts) new FactorCounts()
				.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));

		// There are three records in all, and their weights 1 + 2 + 1 give 4.
		assertEquals(3, merged.getTotalCases(), 0);
		assertEquals(4, merged.getTotalWCount(), 0);
		// Category 0 is seen once with weight 1, and category 1 twice with weights 2 and 1, giving
		// {1, 2} unweighted and {1, 3} weighted; the target columns work out the same way.
		assertArrayEquals(new double[] { 1, 2 }, merged.getFactorCategCounts().get(0), 0);
		assertArrayEquals(new double[] { 1, 3 }, merged.getWFactorCategCounts().get(0), 0);
		assertArrayEquals(new double[] { 1, 2 }, merged.getDepCatCounts(), 0);
		assertArrayEquals(new double[] { 1, 3 }, merged.getDepCatWCounts(), 0);
		// The min and max of the covariate values 2, 4 and 8 ignore the weights.
		assertArrayEquals(new double[] { 2 }, merged.getMinCovarValues(), 0);
		assertArrayEquals(new double[] { 8 }, merged.getMaxCovarValues(), 0);
		// weighted values 2, 4, 4, 8: mean 4.5, sum of squared deviations 19, over 3
		assertArrayEquals(new double[] { 4.5 }, merged.getMeanCovarValues(), 1e-12);
		assertArrayEquals(new double[] { Math.sqrt(19.0 / 3) }, merged.getStdErrCovarValues(), 1e-12);
	}

	@Test
	void mergingAnEmptyPartitionKeepsTheCounts() throws IOException {
		FactorCounts merged = new FactorCounts(new int[] { 0 }, new int[] { 2 }, -1, 0, new int[] { 1 });
		// A single record with category 1, covariate 5 and weight 1 seeds the summary that the
		// empty one is merged into.
		merged.update(new double[] { 1, 5 }, 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A default-constructed summary stands for a task whose partition held no records; it goes
		// through the same write and read as any task's output.
		new FactorCounts().writeObject(new DataOutputStream(bytes));

		merged.mergeObject((FactorCounts) new FactorCounts()
				.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));

		// After the merge, the case count, category counts and mean are still those of the one
		// record.
		assertEquals(1, merged.getTotalCases(), 0);
		assertArrayEquals(new double[] { 0, 1 }, merged.getFactorCategCounts().get(0), 0);
		assertArrayEquals(new double[] { 5 }, merged.getMeanCovarValues(), 0);
	}
}
