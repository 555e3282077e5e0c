/*
 * Runs the Kaplan-Meier, two-step clustering, CHAID and SVM examples through RunStream.run,
 * writing into a temporary folder. Each success test then reads one XML file of that folder with
 * XPath and compares a single space-joined string of numbers, some rounded, with hand-worked
 * values. Each failure test checks only the code of the LocException that the run throws.
 */
package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model building jobs (Kaplan-Meier, two-step clustering, CHAID, SVM) run through the start on
 * the shipped examples.
 */
class ModelBuildingJobsIT {

	/**
	 * JUnit injects a fresh empty folder for each test method, so files written by one test never
	 * reach another.
	 */
	@TempDir
	Path out;

	private String code(String... args) {
		// Fails the test if the run returns normally or throws another type; only the message code
		// is compared, never the text.
		return assertThrows(LocException.class, () -> RunStream.run(args)).getLocMsg().getCode();
	}

	/** @return the xpath evaluated on the XML file of the output folder */
	private String get(String file, String xpath) throws Exception {
		// The document is parsed again on each call; evaluating to a string yields an empty string
		// when the path matches nothing.
		return XPathFactory.newInstance().newXPath().evaluate(xpath,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve(file).toFile()));
	}

	@Test
	void kaplanMeierEstimatesSurvivalPerGroup() throws Exception {
		// group a: events at 1, 2, 3, 5, censored at 2 and 4: S = 5/6, 5/6 * 4/5, 2/3 * 2/3, 4/9, 0;
		// Greenwood at 1: 5/6 * sqrt(1 / 30); median 3. Group b: events at 2 and 4, median 2
		RunStream.run(new String[] { "examples/kaplanMeier/stream.xml", out.toString(), "km=examples/kaplanMeier/input.csv" });
		String a = "//Partition[@group='g:a']";
		// number() prints whole values without a decimal part, and round(v * 10000) div 10000
		// keeps four places. For example 5/6 gives 0.8333, and the Greenwood error 0.8333 *
		// sqrt(1/30) = 0.8333 * 0.18257 gives 0.1521. Time[4] is the censoring at 4, so the
		// survival stays 4/9; Time[5] falls to exactly 0.
		assertEquals("6 0.8333 0.6667 0.4444 0.4444 0 0.1521 3", get("km/StatXML.xml", "concat(number(" + a + "/@total), ' ', "
				+ "round(" + a + "/Time[1]/@survival * 10000) div 10000, ' ', round(" + a + "/Time[2]/@survival * 10000) div 10000, ' ', "
				+ "round(" + a + "/Time[3]/@survival * 10000) div 10000, ' ', round(" + a + "/Time[4]/@survival * 10000) div 10000, ' ', "
				+ "number(" + a + "/Time[5]/@survival), ' ', round(" + a + "/Time[1]/@stdError * 10000) div 10000, ' ', number(" + a + "/Summary/@median))"));
		// Group b is read from the same StatXML.xml as group a.
		assertEquals("2", get("km/StatXML.xml", "number(//Partition[@group='g:b']/Summary/@median)"));
	}

	@Test
	void kaplanMeierRefusesAnUnknownField() {
		// Only the code is checked; the run is expected to stop before any output is compared.
		assertEquals("AEQAC0008E", code("examples/kaplanMeier/missing-field.xml", out.toString(), "km=examples/kaplanMeier/input.csv"));
	}

	@Test
	void twoStepFindsTheTwoClusters() throws Exception {
		// 0, 1, 2 (all c = a) and 10, 11, 12 (all c = b); k is constant and dropped
		RunStream.run(new String[] { "examples/twoStep/stream.xml", out.toString(), "ts=examples/twoStep/input.csv" });
		// The centers are the means 1 of 0, 1, 2 and 11 of 10, 11, 12. The expected string fixes
		// the cluster order, low center first.
		assertEquals("3 1 3 11", get("ts/PMML.xml", "concat(number(//*[local-name()='Cluster'][1]/@size), ' ', "
				+ "number(//*[local-name()='Cluster'][1]/*[local-name()='Array']), ' ', number(//*[local-name()='Cluster'][2]/@size), ' ', "
				+ "number(//*[local-name()='Cluster'][2]/*[local-name()='Array']))"));
		// The statistics land in the ts_1 folder, apart from the PMML in ts.
		assertEquals("false constant", get("ts_1/StatXML.xml", "concat(//Field[@name='k']/@used, ' ', //Field[@name='k']/@reason)"));
	}

	@Test
	void twoStepRefusesAnUnknownField() {
		assertEquals("AEQAC0008E", code("examples/twoStep/unknown-field.xml", out.toString(), "ts=examples/twoStep/input.csv"));
	}

	@Test
	void chaidSplitsOnThePredictorThatSeparatesTheTarget() throws Exception {
		// y by x is (4, 0 | 0, 4): chi-square 8 * 16^2 / 4^4 = 8, df 1, p = erfc(2); z does not split
		RunStream.run(new String[] { "examples/chaid/stream.xml", out.toString(),
				"chaid=examples/chaid/input.csv,examples/chaid/datamodel.xml" });
		// For the 2 by 2 table with N = 8, chi-square is N (ad - bc)^2 over the product of the
		// four margins: 8 * 16^2 / 4^4 = 8. The adjusted p is rounded to six places, and 3 nodes
		// means the root plus two leaves.
		assertEquals("x 8 1 0.004678 3", get("chaid_1/StatXML.xml", "concat(//Node[@id='0']/@split, ' ', number(//Node[@id='0']/@statistic), ' ', "
				+ "number(//Node[@id='0']/@df), ' ', round(//Node[@id='0']/@adjustedP * 1000000) div 1000000, ' ', //TreeSummary/@nodes)"));
		// Nodes 1 and 2 are the two children of the root split on x.
		assertEquals("p a q b", get("chaid/PMML.xml", "concat(//*[@id='1']/*[local-name()='SimplePredicate']/@value, ' ', //*[@id='1']/@score, ' ', "
				+ "//*[@id='2']/*[local-name()='SimplePredicate']/@value, ' ', //*[@id='2']/@score)"));
	}

	@Test
	void chaidRefusesAContinuousPredictor() {
		assertEquals("AEQTE0002E", code("examples/chaid/continuous-input.xml", out.toString(),
				"chaid=examples/chaid/input.csv,examples/chaid/datamodel.xml"));
	}

	@Test
	void svmSeparatesTheClassesHalfWay() throws Exception {
		// a at 1, 2 and b at 4, 5: the widest margin gives f(x) = x - 3
		RunStream.run(new String[] { "examples/svm/stream.xml", out.toString(), "svm=examples/svm/input.csv,examples/svm/datamodel.xml" });
		// Coefficient 1 and intercept -3 put the boundary at 3, halfway between the nearest points
		// 2 and 4. All four records are then classed right, so the accuracy is 1.
		assertEquals("1 -3 1", get("svm_1/StatXML.xml", "concat(round(//Machine/Coefficient/@value * 1000) div 1000, ' ', "
				+ "round(//Machine/@intercept * 1000) div 1000, ' ', number(//ClassificationTable/@accuracy))"));
	}

	@Test
	void svmRefusesAConstantTarget() {
		// The stream is the one of the success test; only the input file differs, so the code
		// comes from the data.
		assertEquals("AEQAC0007E", code("examples/svm/stream.xml", out.toString(), "svm=examples/svm/const.csv,examples/svm/datamodel.xml"));
	}
}
