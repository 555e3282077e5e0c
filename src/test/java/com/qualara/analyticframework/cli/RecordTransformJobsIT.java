package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RecordBinary;
import com.qualara.utilities.i18n.LocException;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record transform and sampling jobs (hex binning, bin assignment, sampling model, PSM and
 * scatter sampling, MR sampling) run through the start on the shipped examples.
 */
class RecordTransformJobsIT {

	@TempDir
	Path out;

	private void run(String xml, String... inputs) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(xml, out.toString()));
		args.addAll(Arrays.asList(inputs));
		RunStream.run(args.toArray(new String[0]));
	}

	private String code(String xml, String... inputs) {
		return assertThrows(LocException.class, () -> run(xml, inputs)).getLocMsg().getCode();
	}

	private List<String> lines(String file) throws Exception {
		return Files.readAllLines(out.resolve(file));
	}

	@Test
	void hexBinningAddsTheBinOfEachPoint() throws Exception {
		// bins 3 wide and 2 high from 0: (3.2, 1.2) lies above the upper right edge y = 4 - x of bin
		// (0, 0), (3.2, -0.3) below its lower right edge y = x - 3, (6.2, 2.3) in odd column 1 above
		// its upper right edge, so one row up
		run("examples/hexBinning/stream.xml", "hexbin=examples/hexBinning/input.csv", "hexbin=examples/hexBinning/hexBinConfig");
		assertEquals(Arrays.asList("x,y,hx,hy", "1.5,0.5,0,0", "2.4,1.3,0,0", "3.2,0.6,0,0", "3.2,1.2,1,0", "3.2,-0.3,1,-1",
				"6.2,2.3,2,1"), lines("hexbin.csv"));
	}

	@Test
	void hexBinningRefusesAConfigWithoutTheYSpec() {
		assertEquals("AEQFC3744E", code("examples/hexBinning/stream.xml", "hexbin=examples/hexBinning/input.csv",
				"hexbin=examples/hexBinning/no-y/hexBinConfig"));
	}

	@Test
	void binAssignmentAddsTheBinOfEachValue() throws Exception {
		// below 0 bin 1, [0, 10) bin 2, [10, 20] bin 3 (20 belongs left), above 20 no bin
		run("examples/binAssignment/stream.xml", "bins=examples/binAssignment/input.csv", "bins=examples/binAssignment/binFieldConfig");
		assertEquals(Arrays.asList("g,a,aBin", "p,-3.0,1", "q,0.0,2", "r,9.5,2", "s,10.0,3", "t,20.0,3", "u,21.0,"),
				lines("bins.csv"));
	}

	@Test
	void binAssignmentRefusesARequestWithoutBins() {
		assertEquals("AEQFC3732E", code("examples/binAssignment/stream.xml", "bins=examples/binAssignment/input.csv",
				"bins=examples/binAssignment/no-bins/binFieldConfig"));
	}

	@Test
	void samplingModelTakesEveryStepthRecordUpToTheSize() throws Exception {
		// ratio 1, step 2, size 2: the 2nd and the 4th record
		run("examples/samplingModel/stream.xml", "sample=examples/samplingModel/input.csv");
		assertEquals(Arrays.asList("id,v", "2,b", "4,d"), lines("sample.csv"));
	}

	@Test
	void samplingModelRefusesARatioAboveOne() {
		assertEquals("AEQFC3404E", code("examples/samplingModel/bad-ratio.xml", "sample=examples/samplingModel/input.csv"));
	}

	@Test
	void psmSamplingSplitsTrainingValidationAndHoldout() throws Exception {
		// seed 6 draws 0.784 0.764 0.787 0.504 (records 1-4 not pre-sampled), 0.006 (5 pre-sampled)
		// 0.834 0.161 (5 holdout) 0.852 0.384 (6 holdout) 0.815 0.569 (7 training), 0.066 0.294 (8
		// validation)
		run("examples/psmSampling/stream.xml", "psm=examples/psmSampling/input.csv");
		assertEquals(Arrays.asList("n,s", "1,a", "2,b", "3,c", "4,d", "7,g"), lines("psm.csv"));
		assertEquals(Arrays.asList(8L), sample("psm/VDS"));
		assertEquals(Arrays.asList(5L, 6L), sample("psm/HDS"));
	}

	@Test
	void psmSamplingEmitsTheRecordsTrimmedFromTheSamplesWhenTheInputEnds() throws Exception {
		// seed 4, sizes 1, ratios 0.99: records 2 and 8 are trimmed from the samples at the end
		run("examples/psmSampling/small-sets.xml", "psm=examples/psmSampling/input.csv");
		assertEquals(Arrays.asList("n,s", "6,f", "1,a", "4,d", "5,e", "2,b", "8,h"), lines("psm.csv"));
		assertEquals(Arrays.asList(7L), sample("psm/VDS"));
		assertEquals(Arrays.asList(3L), sample("psm/HDS"));
	}

	/** @return the first field of each record of a sample entry */
	private List<Long> sample(String entry) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		try (DataInputStream in = new DataInputStream(Files.newInputStream(out.resolve(entry)))) {
			for (int marker = in.read(); marker != -1; marker = in.read()) {
				ids.add(((IntVal) RecordBinary.read(in).getField(0)).getVal());
			}
		}
		return ids;
	}

	@Test
	void scatterSamplingKeysEachRecordToItsPart() throws Exception {
		// seed 3: two records each for holdout (1), validation (2) and the partitions 3 and 4
		run("examples/scatterSampling/stream.xml", "scatter=examples/scatterSampling/input.csv");
		assertEquals(Arrays.asList("key,n,s", "2,1,a", "4,2,b", "3,3,c", "1,4,d", "4,5,e", "3,6,f", "1,7,g", "2,8,h"),
				lines("scatter.csv"));
	}

	@Test
	void mrSamplingSamplesThenCapsTheSample() throws Exception {
		// the mapper keeps draws below 0.6 (records 1, 3, 6, 7, 8, 9, 10); the reducer takes 4 of
		// those 7 without replacement: 1, 6, 9, 10
		run("examples/mrsampling/director.xml", "in=examples/mrsampling/input.csv");
		assertEquals(Arrays.asList("id,value", "1,1.5", "6,9.0", "9,13.5", "10,15.0"), lines("result.csv"));
	}

	@Test
	void mrSamplingRefusesARatioOfZero() {
		assertEquals("AEQFC3570E", code("examples/mrsampling/zero-ratio.xml", "in=examples/mrsampling/input.csv"));
	}
}
