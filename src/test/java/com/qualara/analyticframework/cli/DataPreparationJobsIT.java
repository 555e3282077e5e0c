/*
 * Runs each data preparation job end to end through RunStream.run, passing the stream XML, the
 * output folder and then "node=inputs" arguments, with every test writing into a fresh JUnit
 * temporary folder. Passing tests read the JSON summary and the CSV that the stream leaves there.
 * Failing tests compare only the message code of the first LocException found in the cause chain.
 */
package com.qualara.analyticframework.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.utilities.i18n.LocException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data preparation jobs (SDP, RA, RRA, SDC) run through the start on the shipped examples.
 * Relevance: y = 1..8; x1 = y with neighbours swapped (r = 38/42); x2 = 10 x1; x3 unrelated; c
 * splits y into {1,2,3,5} and {4,6,7,8} (F = 8.4).
 */
class DataPreparationJobsIT {

	/**
	 * The input CSV and the data model are joined by a comma, so that both reach one node through
	 * a single "node=" argument.
	 */
	private static final String DATA = "examples/relevance/input.csv,examples/relevance/datamodel.xml";

	@TempDir
	Path out;

	/** @return the code of the first LocException among the causes of the failed run */
	private String code(String... args) {
		// Exception.class is caught rather than LocException, because the LocException can arrive
		// wrapped in other exceptions.
		Throwable t = assertThrows(Exception.class, () -> RunStream.run(args));
		// The loop walks the causes until it meets a LocException. If none is found, the method
		// returns null, so the assertEquals fails on a null code instead of throwing a
		// NullPointerException here.
		while (t != null && !(t instanceof LocException)) {
			t = t.getCause();
		}
		return t == null ? null : ((LocException) t).getLocMsg().getCode();
	}

	private String text(String file) throws Exception {
		// Stripping all whitespace makes the contains checks independent of how the JSON is
		// indented or spaced.
		return new String(Files.readAllBytes(out.resolve(file))).replaceAll("\\s", "");
	}

	@Test
	void sdpKeepsTheRelevantFieldsLessTheRedundantOne() throws Exception {
		RunStream.run(new String[] { "examples/relevance/sdp.xml", out.toString(), "sdp=" + DATA });
		String json = text("sdp/SDPOutput.json");
		assertTrue(json.contains("\"relevantFields\":[\"x1\",\"x2\",\"c\"]"), json);
		// x2 is left out of the ranking and listed only in differenceRank, because it is x1 scaled
		// by 10.
		assertTrue(json.contains("\"rankedModelingFields\":[\"x1\",\"c\"],\"differenceRank\":[\"x2\"]"), json);
		// The output header keeps the target y first, and it drops both the redundant x2 and the
		// unrelated x3.
		assertEquals("y,x1,c", Files.readAllLines(out.resolve("sdp.csv")).get(0));
	}

	@Test
	void sdpRefusesACategoricalFieldWithoutCategories() {
		// without the data model, c has no categories
		assertEquals("AEQAC0006E", code("examples/relevance/sdp.xml", out.toString(), "sdp=examples/relevance/input.csv"));
	}

	@Test
	void raKeepsTheRelevantFields() throws Exception {
		RunStream.run(new String[] { "examples/relevance/ra.xml", out.toString(), "ra=" + DATA });
		assertTrue(text("ra/RAOutput.json").contains("{\"targetName\":\"y\",\"relevantFields\":[\"x1\",\"x2\",\"c\"]}"));
		// First data row traced: y = 1, x1 = 2 (y with its neighbour swapped in), x2 = 10 × 2 =
		// 20, c = a.
		assertEquals(Arrays.asList("y,x1,x2,c", "1.0,2.0,20.0,a"), Files.readAllLines(out.resolve("ra.csv")).subList(0, 2));
	}

	@Test
	void rraFindsTheRedundantPair() throws Exception {
		RunStream.run(new String[] { "examples/relevance/rra.xml", out.toString(), "rra=" + DATA });
		String json = text("rra/RRAOutput.json");
		assertTrue(json.contains("\"totalExploreFields\":[\"x1\",\"x2\"]"), json);
		assertTrue(json.contains("\"redundantPairs\":[[\"x1\",\"x2\"]]"), json);
	}

	@Test
	void sdcMergesTheFieldsIntoListFields() throws Exception {
		RunStream.run(new String[] { "examples/fieldMerging/stream.xml", out.toString(),
				"sdc=examples/fieldMerging/input.csv,examples/fieldMerging/datamodel.xml" });
		// A list cell is quoted only when its text holds a comma: "[1.0, 2.0]" is quoted, while
		// [f] and the empty [] are not.
		assertEquals(Arrays.asList("id,conListField,catListField,mapListField", "10.0,\"[1.0, 2.0]\",\"[a, b]\",[f]",
				"20.0,\"[3.0, 4.0]\",\"[b, a]\",[]"), Files.readAllLines(out.resolve("sdc.csv")));
		assertEquals("{\"subFieldsForEachListField\":{\"conListField\":[\"x1\",\"x2\"],\"catListField\":[\"c1\",\"c2\"]}}",
				text("sdc/SDCOutput.json"));
	}

	@Test
	void sdcRefusesAnUnknownField() {
		assertEquals("AEQDE2001E", code("examples/fieldMerging/unknown-field.xml", out.toString(),
				"sdc=examples/fieldMerging/input.csv,examples/fieldMerging/datamodel.xml"));
	}
}
