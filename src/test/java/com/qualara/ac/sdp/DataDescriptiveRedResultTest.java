package com.qualara.ac.sdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.datarecord.Record;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.inference.ChiSquareTest;
import org.apache.commons.math3.stat.inference.OneWayAnova;
import org.junit.jupiter.api.Test;

/**
 * The associations of the pair statistics, merged from two halves of the data, against the tests
 * of commons-math on the whole data.
 */
public class DataDescriptiveRedResultTest {

	@Test
	public void associationsMatchTheTextbookTests() {
		DataSummaryResult summary = new DataSummaryResult(VarListHelper.createVarList(SDPComponentTest.model(true)),
				Arrays.asList(0, 1, 4));
		DataDescriptiveRedResult first = new DataDescriptiveRedResult(summary);
		DataDescriptiveRedResult second = new DataDescriptiveRedResult(summary);
		List<Record> data = SDPComponentTest.data();
		for (int i = 0; i < data.size(); i++) {
			(i < 4 ? first : second).add(data.get(i));
		}
		first.merge(second);

		// y and x1: Pearson's r and its t test
		double r = new PearsonsCorrelation().correlation(SDPComponentTest.Y, SDPComponentTest.X1);
		double t = r * Math.sqrt(6 / (1 - r * r));
		assertEquals(2 * (1 - new TDistribution(6).cumulativeProbability(t)), first.association(0, 1)[0], 1e-9);
		assertEquals(r, first.association(1, 0)[1], 1e-12);

		// y by c: one-way analysis of variance; eta^2 = 24.5 / 42
		double p = new OneWayAnova().anovaPValue(Arrays.asList(new double[] { 1, 2, 3, 5 }, new double[] { 4, 6, 7, 8 }));
		assertEquals(p, first.association(0, 2)[0], 1e-9);
		assertEquals(Math.sqrt(24.5 / 42), first.association(2, 0)[1], 1e-12);

		// c by itself: a 2 x 2 table of 4 and 4 on the diagonal, chi-square 8, V = 1
		summary = new DataSummaryResult(summary.getVarList(), Arrays.asList(4, 4));
		DataDescriptiveRedResult cc = new DataDescriptiveRedResult(summary);
		for (Record rec : data) {
			cc.add(rec);
		}
		assertEquals(new ChiSquareTest().chiSquareTest(new long[][] { { 4, 0 }, { 0, 4 } }), cc.association(0, 1)[0], 1e-9);
		assertEquals(1, cc.association(0, 1)[1], 1e-12);
	}
}
