/*
 * Reads a small tree of named nodes from JSON into a PropertyGraph and writes it back. Ignoring
 * whitespace, the output must match the input exactly, so node order, child order and key order
 * are all kept.
 */
package com.qualara.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.qualara.json.graph.PropertyGraphHelper;
import com.qualara.utilities.graph.PropertyGraph;

public class PropertyGraphHelperTest {

	@Test
	public void treeSurvivesJsonRoundTrip() {
		String json = "[{\"name\":\"root\",\"childs\":[{\"name\":\"a\",\"childs\":[{\"name\":\"a1\"}]},{\"name\":\"b\"}]}]";
		PropertyGraph graph = PropertyGraphHelper.jsonToPropertyGraph(
				new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		String written = PropertyGraphHelper.propertyGraphToJson(graph);
		// All whitespace is stripped, which is harmless here because no name contains a space.
		assertEquals(json, written.replaceAll("\\s", ""));
	}
}
