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
 * The event sequence pattern jobs (build ebtspe:ebtspe_, scoring director ebtspe:score) run through
 * the start on the shipped examples.
 */
class EventPatternJobsIT {

	private static final String DIR = "examples/eventPatterns/";

	@TempDir
	Path out;

	private String code(String... args) {
		return assertThrows(LocException.class, () -> RunStream.run(args)).getLocMsg().getCode();
	}

	@Test
	void buildKeepsTheOnlyFrequentSequence() throws Exception {
		// A is held by 4 of 5 entities; A then B within 5 by u1 and u2: support 2/5, confidence 2/4;
		// A then B after 10.5 (u3) and B then A (u4) by one entity each, below 0.4
		RunStream.run(new String[] { DIR + "stream.xml", out.toString(), "ebt=" + DIR + "input.csv" });
		assertEquals("1 0.4 0.5 A B 0", XPathFactory.newInstance().newXPath().evaluate("concat(count(//Pattern), ' ', "
				+ "number(//Pattern/@support), ' ', number(//Pattern/@confidence), ' ', "
				+ "//Category[@code=//Pattern/Event[1]/@eventType]/@value, ' ', //Category[@code=//Pattern/Event[2]/@eventType]/@value, ' ', "
				+ "number(//Pattern/Event[2]/@timeInterval))",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve("ebt/PatternXML.xml").toFile())));
	}

	@Test
	void buildRefusesAnUnknownField() {
		assertEquals("AEQEB0005E", code(DIR + "unknown-field.xml", out.toString(), "ebt=" + DIR + "input.csv"));
	}

	@Test
	void scoringExpectsThePatternAfterALastA() throws Exception {
		// s1 and s3 end with A, s2 with B
		RunStream.run(new String[] { DIR + "director.xml", out.toString(), "in=" + DIR + "score.csv", "model=" + DIR + "PatternXML" });
		assertEquals(Arrays.asList("id,PatternID,Confidence", "s1,3,0.5", "s3,3,0.5"), Files.readAllLines(out.resolve("result.csv")));
	}

	@Test
	void scoringRefusesInputWithoutTheEventTypeField() {
		assertEquals("AEQEB0005E", code(DIR + "director.xml", out.toString(), "in=" + DIR + "no-type.csv", "model=" + DIR + "PatternXML"));
	}
}
