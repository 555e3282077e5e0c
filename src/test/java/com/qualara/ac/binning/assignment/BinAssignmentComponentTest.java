/*
 * Tests bin assignment and the bin definitions it reads. assign runs BinAssignmentComponent on
 * seven rows of fields a and b, with a binFieldConfig container of JSON requests, each naming an
 * input field, an output field and a bin definition. The other tests call
 * BinDefinitions.getBinnedValue directly to check where values on bin edges land and that values
 * outside the range get null.
 */
package com.qualara.ac.binning.assignment;

import static com.qualara.ac.sampling.util.StreamRun.channel;
import static com.qualara.ac.sampling.util.StreamRun.column;
import static com.qualara.ac.sampling.util.StreamRun.container;
import static com.qualara.ac.sampling.util.StreamRun.model;
import static com.qualara.ac.sampling.util.StreamRun.records;
import static com.qualara.ac.sampling.util.StreamRun.rows;
import static com.qualara.ac.sampling.util.StreamRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ac.binning.BinDefinitions;
import com.qualara.ac.binning.BinDefinitions.CutPoint;
import com.qualara.ac.binning.FixedWidthBinningSettings;
import com.qualara.ac.binning.MeanBinningSettings;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocException;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class BinAssignmentComponentTest {

	/**
	 * The component gets empty parameters; the bin requests reach it only through the container
	 * named binFieldConfig.
	 */
	static List<Record> assign(String requests) throws Exception {
		return records(run(new BinAssignmentComponent(), new Parameters(),
				channel(model("a", "b"),
						rows(new double[] { -6, 5.9 }, new double[] { 4.9, 6 }, new double[] { 5, 8 }, new double[] { 25, 12 },
								new double[] { 30, 12.1 }, new double[] { 31, 14 }, new double[] { -5, 14.5 })),
				container("binFieldConfig", requests)));
	}

	@Test
	void addsTheFixedWidthAndTheMeanBinOfEachRecord() throws Exception {
		// Width 10 over 0 .. 25 gives the cut points -5, 5, 15, 25 (each opening a bin) and 30
		// (closing the last): bins 1 [-5, 5), 2 [5, 15), 3 [15, 25), 4 [25, 30].
		String width = new FixedWidthBinningSettings(true, 10).discoverBins(0, 25).toJsonString(true);
		// Mean 10, deviation 2, two deviations: below 6 is bin -2, [6, 8) -1, [8, 12] 0, (12, 14] 1
		// and above 14 is bin 2.
		String mean = new MeanBinningSettings(2).discoverBins(10, 2).toJsonString(true);
		// a is binned with the fixed-width definition into aBin, and b with the mean definition
		// into bBin.
		List<Record> out = assign("[{\"inField\":\"a\",\"outField\":\"aBin\",\"binDefinition\":" + width
				+ "},{\"inField\":\"b\",\"outField\":\"bBin\",\"binDefinition\":" + mean + "}]");
		// Traced for a: -6 is below -5 and 31 above 30, so both give null. 4.9 and -5 fall in bin
		// 1, 5 in bin 2, and 25 and 30 in bin 4, the last bin being closed at 30.
		assertEquals(Arrays.asList(null, 1.0, 2.0, 4.0, 4.0, null, 1.0), column(out, 2));
		// Traced for b: 5.9 gives -2, 6 gives -1, 8 and 12 give 0, 12.1 and 14 give 1, and 14.5
		// gives 2.
		assertEquals(Arrays.asList(-2.0, -1.0, 0.0, 0.0, 1.0, 1.0, 2.0), column(out, 3));
		// Column 0 still holds a as read, so the bin fields come after the input fields.
		assertEquals(Arrays.asList(-6.0, 4.9, 5.0, 25.0, 30.0, 31.0, -5.0), column(out, 0));
	}

	@Test
	void fixedWidthBinsOverAWholeNumberOfWidthsEndOnce() {
		// Width 10 over 0 .. 20: -5, 5, 15 open the bins [-5, 5), [5, 15), [15, 25] and 25 closes
		// the last, with no empty bin after it
		BinDefinitions bins = new FixedWidthBinningSettings(true, 10).discoverBins(0, 20);
		// 0 falls in bin 1, 5 opens bin 2, and 20 and the closing edge 25 both fall in bin 3. 25.5
		// lies past the end and gives null.
		assertEquals(Arrays.asList(1L, 2L, 3L, 3L, null), Arrays.asList(bins.getBinnedValue(0), bins.getBinnedValue(5),
				bins.getBinnedValue(20), bins.getBinnedValue(25), bins.getBinnedValue(25.5)));
	}

	@Test
	void fixedCountBinsReachTheMaximum() {
		// 4 bins over 0 .. 20: [0, 5), [5, 10), [10, 15), [15, 20]
		BinDefinitions bins = new FixedWidthBinningSettings(false, 4).discoverBins(20, 0);
		// 15 opens bin 4, the end point 20 still falls in bin 4, and 20.5 gives null.
		assertEquals(Arrays.asList(1L, 2L, 4L, 4L, null), Arrays.asList(bins.getBinnedValue(0), bins.getBinnedValue(5),
				bins.getBinnedValue(15), bins.getBinnedValue(20), bins.getBinnedValue(20.5)));
	}

	@Test
	void descendingBinsCountFromTheTop() {
		// Descending cut points 10 and 0, each belonging to the larger values: 10 and above is bin
		// 1, below 10 down to 0 bin 2, below 0 bin 3.
		BinDefinitions bins = new BinDefinitions(true, true, 1, true, new CutPoint(10, true), new CutPoint(0, true));
		assertEquals(Arrays.asList(1L, 1L, 2L, 2L, 3L), Arrays.asList(bins.getBinnedValue(11), bins.getBinnedValue(10),
				bins.getBinnedValue(5), bins.getBinnedValue(0), bins.getBinnedValue(-1)));
	}

	@Test
	void aRequestWithoutBinsOrMethodIsRefused() {
		// The request has only inField and outField; the expected code is AEQFC3732E.
		LocException e = assertThrows(LocException.class, () -> assign("[{\"inField\":\"a\",\"outField\":\"aBin\"}]"));
		assertEquals("AEQFC3732E", e.getLocMsg().getCode());
	}
}
