package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The association rules, rules filtering, PMML merger and scoring jobs run through the start on the
 * shipped examples.
 */
class RulesAndScoringJobsIT {

	@TempDir
	Path out;

	private String code(String... args) {
		return assertThrows(LocException.class, () -> RunStream.run(args)).getLocMsg().getCode();
	}

	/** @return the xpath evaluated on the XML file of the output folder */
	private String get(String file, String xpath) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(xpath,
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve(file).toFile()));
	}

	private static final String RULE = "//*[local-name()='AssociationRule']";

	@Test
	void associationFindsTheRulesAboveTheThresholds() throws Exception {
		// baskets {bread, milk}, {milk, beer}, {bread, milk, beer}, {bread}: beer => milk support 1/2,
		// confidence 1, lift 1 / (3/4); milk => beer confidence 2/3, lift 4/3; bread and milk (lift
		// 8/9) and bread, beer => milk (antecedent support 1/4) are left out
		RunStream.run(new String[] { "examples/association/stream.xml", out.toString(), "rules=examples/association/input.csv" });
		assertEquals("2 0.5 1 1.3333 0.6667 1.3333", get("rules/PMML.xml", "concat(count(" + RULE + "), ' ', number(" + RULE + "[1]/@support), ' ', "
				+ "number(" + RULE + "[1]/@confidence), ' ', round(" + RULE + "[1]/@lift * 10000) div 10000, ' ', "
				+ "round(" + RULE + "[2]/@confidence * 10000) div 10000, ' ', round(" + RULE + "[2]/@lift * 10000) div 10000)"));
		assertEquals("beer=yes milk=yes", get("rules/PMML.xml", "concat(//*[local-name()='Item'][@id=" + RULE + "[1]/@antecedent]/@value, ' ', "
				+ "//*[local-name()='Item'][@id=" + RULE + "[1]/@consequent]/@value)"));
	}

	@Test
	void associationRefusesAnUnknownField() {
		assertEquals("AEQAR0011E", code("examples/association/unknown-field.xml", out.toString(), "rules=examples/association/input.csv"));
	}

	@Test
	void rulesFilteringKeepsTheRulesAboveTheMinimum() throws Exception {
		// confidence at least 0.8 keeps beer => milk (1.0) and drops milk => beer (2/3)
		RunStream.run(new String[] { "examples/rulesFiltering/stream.xml", out.toString(), "filter=examples/rulesFiltering/rules" });
		assertEquals("1 1", get("filter/PMML.xml", "concat(count(" + RULE + "), ' ', number(" + RULE + "/@confidence))"));
		assertEquals("2 1", get("filter_1/StatXML.xml", "concat(//RulesFiltering/@rulesBefore, ' ', //RulesFiltering/@rulesAfter)"));
	}

	@Test
	void rulesFilteringRefusesAFilterThatLeavesNoRule() {
		assertEquals("AEQRF0002E", code("examples/rulesFiltering/no-rule.xml", out.toString(), "filter=examples/rulesFiltering/rules"));
	}

	@Test
	void pmmlMergerJoinsTheFieldsAndModelsOfTwoDocuments() throws Exception {
		RunStream.run(new String[] { "examples/pmmlMerger/stream.xml", out.toString(), "merge=examples/pmmlMerger/clusters",
				"merge=examples/pmmlMerger/svm" });
		assertEquals("3", get("merge/PMML.xml", "count(//*[local-name()='DataField'])"));
		assertEquals("1", get("merge/PMML.xml", "count(//*[local-name()='ClusteringModel'])"));
		assertEquals("1", get("merge/PMML.xml", "count(//*[local-name()='SupportVectorMachineModel'])"));
	}

	@Test
	void pmmlMergerJoinsATwoStepAndAnSvmModelOfTheSameIntegerFields() throws Exception {
		String csv = "=examples/pmmlMerger/integers/input.csv";
		RunStream.run(new String[] { "examples/pmmlMerger/integers/twostep.xml", out.toString(), "ts" + csv });
		RunStream.run(new String[] { "examples/pmmlMerger/integers/svm.xml", out.toString(), "svm" + csv });
		RunStream.run(new String[] { "examples/pmmlMerger/stream.xml", out.toString(), "merge=" + out.resolve("ts"),
				"merge=" + out.resolve("svm") });
		assertEquals("integer integer double", get("merge/PMML.xml", "concat(//*[@name='x1']/@dataType, ' ', "
				+ "//*[@name='x2']/@dataType, ' ', //*[@name='y']/@dataType)"));
		assertEquals("2", get("merge/PMML.xml", "count(//*[local-name()='ClusteringModel' or local-name()='SupportVectorMachineModel'])"));
	}

	@Test
	void pmmlMergerRefusesASingleModel() {
		// the merger reads two PMML containers of its first container channel; one folder is one
		assertEquals("AEQAC0015E", code("examples/pmmlMerger/stream.xml", out.toString(), "merge=examples/pmmlMerger/clusters"));
	}

	@Test
	void scoringPredictsWithTheChaidTree() throws Exception {
		// the tree of examples/chaid: x = p gives a, x = q gives b, each node pure
		RunStream.run(new String[] { "examples/scoring/stream.xml", out.toString(), "score=examples/scoring/input.csv",
				"score=examples/scoring/PMML" });
		assertEquals(Arrays.asList("x,z,y_PredictedValue,y_Confidence", "p,r,a,1.0", "q,s,b,1.0", "q,r,b,1.0"),
				Files.readAllLines(out.resolve("score.csv")));
	}

	@Test
	void scoringPredictsWithTheSvmOfTheSvmJob() throws Exception {
		// the machine of examples/svm is f(x) = x - 3, below 0 for a
		RunStream.run(new String[] { "examples/svm/stream.xml", out.toString(), "svm=examples/svm/input.csv,examples/svm/datamodel.xml" });
		RunStream.run(new String[] { "examples/scoring/stream.xml", out.toString(), "score=examples/scoring/svm/input.csv",
				"score=" + out.resolve("svm") });
		assertEquals(Arrays.asList("x,y_PredictedValue,y_Confidence", "1,a,", "2,a,", "4,b,", "5,b,"),
				Files.readAllLines(out.resolve("score.csv")));
	}

	@Test
	void scoringRefusesAContainerWithoutPMML() {
		assertEquals("AEQAC0015E", code("examples/scoring/stream.xml", out.toString(), "score=examples/scoring/input.csv",
				"score=examples/scoring/no-pmml/PMML"));
	}
}
