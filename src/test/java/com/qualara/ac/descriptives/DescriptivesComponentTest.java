/*
 * Runs the descriptives component over small CSV inputs through DescriptivesRun, which executes it
 * in a stream and returns the StatXML container. Single attributes are read from the parsed XML
 * with XPath and compared with values computed by hand. The tests cover univariate statistics and
 * percentiles, category counts, bivariate summaries against a target, and data preparation rules.
 * They also cover outliers, exact against approximate order statistics, the summary-only jobs and
 * the refusal of an unknown input field.
 */
package com.qualara.ac.descriptives;

import static com.qualara.ac.descriptives.DescriptivesRun.csv;
import static com.qualara.ac.descriptives.DescriptivesRun.get;
import static com.qualara.ac.descriptives.DescriptivesRun.num;
import static com.qualara.ac.descriptives.DescriptivesRun.statContainer;
import static com.qualara.ac.descriptives.DescriptivesRun.statXML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The descriptives job through the framework's stream executor, checked against values worked out
 * by hand.
 */
public class DescriptivesComponentTest {

	/**
	 * The header gives each field's measure: x and y are continuous, c is nominal. y is always 2x,
	 * and the last row leaves x and c empty, so both read as missing while y is 12.
	 */
	static final String DATA = "x:c,c:n,y:c\n1,a,2\n2,b,4\n3,a,6\n4,b,8\n5,a,10\n,,12";

	/**
	 * Tolerance for the hand-worked values, which are exact up to rounding.
	 */
	private static final double EPS = 1e-9;

	@Test
	public void statisticsBivariateAndRulesOfOnePass() throws Exception {
		// y is the target for the bivariate summaries and the supervised merge, and two
		// equal-frequency bins put one cut point at the median of x.
		Parameters params = new Parameters(Parameter.makeStringParam("targetField", "y"),
				Parameter.makeBoolParam("useEqualFreqBinning", true), Parameter.makeIntParam("numOfBin4EFBinning", 2),
				Parameter.makeBoolParam("useSupervisedMerging", true),
				Parameter.makeBoolParam("useMissingValueHandling", true));
		Document doc = statXML(statContainer(params, csv(DATA)));

		// All six rows count, including the one whose x and c are missing.
		assertEquals(6, num(doc, "/StatXML/RecordCounts/@unweightedCount"), EPS);
		String x = "//Descriptives/Field[@name='x']";
		assertEquals(5, num(doc, x + "/@valid"), EPS);
		assertEquals(1, num(doc, x + "/@missing"), EPS);
		assertEquals(3, num(doc, x + "/@mean"), EPS);
		// This is the sample variance with n - 1: the squared deviations 4, 1, 0, 1, 4 sum to 10,
		// and 10 / 4 = 2.5.
		assertEquals(2.5, num(doc, x + "/@variance"), EPS);
		assertEquals(Math.sqrt(2.5), num(doc, x + "/@stdDev"), EPS);
		assertEquals(1, num(doc, x + "/@min"), EPS);
		assertEquals(5, num(doc, x + "/@max"), EPS);
		// weighted average at (W + 1) p: 1.5, 3 and 4.5 for 1..5
		assertEquals(1.5, num(doc, x + "/Percentile[@percent='25.0']/@value"), EPS);
		assertEquals(3, num(doc, x + "/Percentile[@percent='50.0']/@value"), EPS);
		assertEquals(4.5, num(doc, x + "/Percentile[@percent='75.0']/@value"), EPS);
		assertEquals("true", get(doc, x + "/@exact"));
		// Five bins, as many as x has distinct values.
		assertEquals(5, num(doc, "count(" + x + "/Bin)"), EPS);
		// Nothing in 1..5 lies past three standard deviations above the mean of 3.
		assertEquals(0, num(doc, x + "/Outliers/@upperWeight"), EPS);

		String c = "//Descriptives/Field[@name='c']";
		assertEquals(1, num(doc, c + "/@missing"), EPS);
		assertEquals(3, num(doc, c + "/Category[@value='a']/@weight"), EPS);
		// b holds 2 of the 5 valid values, so the missing value is left out of the percent base: 2
		// / 5 = 40.
		assertEquals(40, num(doc, c + "/Category[@value='b']/@percent"), EPS);
		assertEquals("a", get(doc, c + "/Mode/@value"));
		// (3 - 2.5)^2 / 2.5 + (2 - 2.5)^2 / 2.5
		assertEquals(0.2, num(doc, c + "/ChiSquareTest/@statistic"), EPS);
		// y over all six rows, 2..12, has mean 7; the deviations ±1, ±3, ±5 square to 70, and 70 /
		// 5 = 14.
		assertEquals(14, num(doc, "//Descriptives/Field[@name='y']/@variance"), EPS);
		// the data model's form of the same statistics
		assertEquals(3, num(doc, "//FieldSummary[@fieldName='x']/ContinuousStatisticsExt/@mean"), EPS);

		// y by c: a = (2 + 6 + 10) / 3, b = (4 + 8) / 2; y by x: y = 2x in each bin of x
		String byCat = "//ScaleByCategory[@scaleField='y' and @categoryField='c']";
		assertEquals(6, num(doc, byCat + "/Group[@category='a']/@mean"), EPS);
		assertEquals(2, num(doc, byCat + "/Group[@category='b']/@weight"), EPS);
		// The bin whose lower bound is 4 holds only x = 4, so its target mean is y = 8.
		assertEquals(8, num(doc, "//ScaleByScale[@field='x']/Bin[@lower='4.0']/@targetMean"), EPS);

		// binning at the median, the equal means of a and b merged, missing c as a category
		assertEquals(3, num(doc, "//Rule[@type='EQUAL_FREQUENCY_BINNING' and @field='x']/CutPoint/@value"), EPS);
		// Only x is binned; neither the target y nor the nominal c gets this rule.
		assertEquals(1, num(doc, "count(//Rule[@type='EQUAL_FREQUENCY_BINNING'])"), EPS);
		// Categories a and b both have a y mean of 6, so both go into merge group 0.
		assertEquals(2, num(doc, "count(//Rule[@type='SUPERVISED_MERGE']/Merge[@group='0'])"), EPS);
		assertEquals("$null$", get(doc, "//Rule[@type='TREAT_MISSING_AS_CATEGORY' and @field='c']/MissingCategory/@value"));
	}

	@Test
	public void outliersBeyondThreeStandardDeviations() throws Exception {
		StringBuilder data = new StringBuilder("v:c");
		for (int i = 0; i < 11; i++) {
			data.append("\n0");
		}
		data.append("\n100");
		Document doc = statXML(statContainer(new Parameters(), csv(data.toString())));
		String v = "//Descriptives/Field[@name='v']";
		// mean 100 / 12, sd sqrt((11 m^2 + (100 - m)^2) / 11)
		double m = 100.0 / 12;
		double sd = Math.sqrt((11 * m * m + (100 - m) * (100 - m)) / 11);
		// The boundary is the mean plus three sample standard deviations, with 11, that is n - 1,
		// in the denominator.
		assertEquals(m + 3 * sd, num(doc, v + "/Outliers/@upperBoundary"), 1e-9);
		assertEquals(1, num(doc, v + "/Outliers/@upperWeight"), EPS);
		assertEquals(0, num(doc, v + "/Outliers/@lowerWeight"), EPS);
		// 100 is the single upper outlier, and it is reported as the extreme one.
		assertEquals(100, num(doc, v + "/ExtremeOutlier/@value"), EPS);
		assertEquals((100 - m - 3 * sd) / (6 * sd), num(doc, v + "/ExtremeOutlier/@strength"), 1e-9);
	}

	@Test
	public void mergedBinsAreApproximateUnlessExactIsAsked() throws Exception {
		StringBuilder data = new StringBuilder("v:c");
		for (int i = 20; i >= 1; i--) {
			data.append("\n").append(i);
		}
		Parameter fewBins = Parameter.makeIntParam("maxNumOfBins4OrdStat", 2);
		Document approx = statXML(statContainer(new Parameters(fewBins), csv(data.toString())));
		assertEquals("false", get(approx, "//Field[@name='v']/@exact"));
		assertTrue(num(approx, "count(//Field[@name='v']/Bin)") <= 2);

		// With the same data and bin limit, asking for the exact accuracy level gives exact
		// percentiles.
		Document exact = statXML(statContainer(new Parameters(fewBins,
				Parameter.makeStringParam("ordStatAccuracyLevel", "exact")), csv(data.toString())));
		assertEquals("true", get(exact, "//Field[@name='v']/@exact"));
		// position 21 * 0.25 = 5.25 of 1..20
		assertEquals(5.25, num(exact, "//Field[@name='v']/Percentile[@percent='25.0']/@value"), EPS);
		// The mean of 1..20 is 210 / 20.
		assertEquals(10.5, num(exact, "//Field[@name='v']/@mean"), EPS);
	}

	@Test
	public void summaryJobsBeforeAndInsteadOfTheDescriptives() throws Exception {
		// data summary first: its categories are shared with the maps of the descriptive job
		Document both = statXML(statContainer(new Parameters(Parameter.makeBoolParam("runDataSummary", true)), csv(DATA)));
		// With the data summary run first, the descriptive counts and means are unchanged.
		assertEquals(3, num(both, "//Descriptives/Field[@name='c']/Category[@value='a']/@weight"), EPS);
		assertEquals(3, num(both, "//Descriptives/Field[@name='x']/@mean"), EPS);

		// With only the basic summary, no Descriptives fields are written, but the per-field valid
		// and missing counts and the record count still are.
		Document basic = statXML(statContainer(new Parameters(Parameter.makeBoolParam("onlyComputeBasicSummaryStats", true)),
				csv(DATA)));
		assertEquals(0, num(basic, "count(//Descriptives/Field)"), EPS);
		// c has five values and one empty cell.
		assertEquals(5, num(basic, "//FieldSummary[@fieldName='c']/@validCount"), EPS);
		assertEquals(1, num(basic, "//FieldSummary[@fieldName='c']/@missingCount"), EPS);
		assertEquals(6, num(basic, "//OverallSummaries/@recordCount"), EPS);
	}

	@Test
	public void unknownFieldIsRefusedWithItsMessage() {
		// x exists in DATA, but nope does not.
		Parameters params = new Parameters(new Parameter("inputFieldList",
				new ListParamValue(new StringParamValue("x"), new StringParamValue("nope"))));
		Throwable e = assertThrows(Throwable.class, () -> statContainer(params, csv(DATA)));
		StringBuilder messages = new StringBuilder();
		// The framework may wrap the component's error, so the messages of the whole cause chain
		// are joined and searched for the code and the field name.
		for (Throwable t = e; t != null; t = t.getCause()) {
			messages.append(t.getMessage());
		}
		assertTrue(messages.toString().contains("AEQDE0001E"), messages.toString());
		assertTrue(messages.toString().contains("nope"), messages.toString());
	}
}
