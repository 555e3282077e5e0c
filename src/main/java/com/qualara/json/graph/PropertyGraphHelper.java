/*
 * Writes a PropertyGraph as a JSON array of root vertices, each with a nested "childs" array, and
 * builds a graph back from that form. Writing recurses from each root through its outgoing
 * vertices. Reading recurses through "childs" and connects each parent vertex to each child
 * vertex. Only each vertex's "name" is read back, and every edge gets empty properties.
 */
package com.qualara.json.graph;

import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.collections.Props;
import com.qualara.utilities.graph.PropertyGraph;
import com.qualara.utilities.graph.impl.PropertyGraphImpl;
import com.qualara.utilities.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;

public class PropertyGraphHelper {

	public static String propertyGraphToJson(PropertyGraph propertyGraph) {
		JsonWriter jsonWriter = new JsonWriter(false);
		jsonWriter.openArray();
		// Each root starts its own top-level object, so a vertex reachable from several roots is
		// written once under each of them.
		Iterator<Props> roots = propertyGraph.getAllRoots().iterator();
		while (roots.hasNext()) {
			propertyGraphToJson(propertyGraph, roots.next(), jsonWriter);
		}
		jsonWriter.closeArray();
		return jsonWriter.toString().trim();
	}

	/**
	 * Writes a vertex and, recursively, its outgoing vertices as JSON.
	 * @param propertyGraph graph the vertex belongs to
	 * @param props vertex to write
	 * @param jsonWriter writer receiving the JSON
	 */
	private static void propertyGraphToJson(PropertyGraph propertyGraph, Props props, JsonWriter jsonWriter) {
		jsonWriter.openObject();

		Iterator<?> propKeyIter = props.iterator();
		String propKey, propValue;
		while (propKeyIter.hasNext()) {
			propKey = (String) propKeyIter.next();
			// "@gtt" is always written as a JSON array, even with a single value. Any other key
			// with several values repeats the same field name once per value.
			if ("@gtt".equals(propKey)) {
				jsonWriter.field(propKey);
				jsonWriter.openArray();
				for (String tt : props.getValues(propKey))
					jsonWriter.value(tt);
				jsonWriter.closeArray();
			}
			else {
				for (Iterator<?> it = props.getValues(propKey).iterator(); it.hasNext(); ) {
					propValue = (String) it.next();

					jsonWriter.field(propKey, propValue);
				}
			}
		}
		// "childs" is written only for vertices that have outgoing edges. The reader treats a
		// missing "childs" as having no children.
		int numberOfOutgoingVertices = propertyGraph.getNumberOfOutgoingVertices(props);
		if (numberOfOutgoingVertices > 0) {
			jsonWriter.field("childs");
			Iterator<Props> its = propertyGraph.getOutgoingVertices(props).iterator();
			jsonWriter.openArray();
			while (its.hasNext()) {
				Props next = its.next();
				propertyGraphToJson(propertyGraph, next, jsonWriter);
			}
			jsonWriter.closeArray();
		}
		jsonWriter.closeObject();
	}

	public static PropertyGraph jsonToPropertyGraph(String json) {
		StringReader reader = new StringReader(json);
		// A one-element array lets the recursive helper replace the graph, because connect returns
		// a graph that is stored back in place.
		PropertyGraph[] propertyGraph= new PropertyGraph[] {new PropertyGraphImpl()};
		JsonDeflater jsonDeflater = new JsonDeflater();
		JArray ja = null;
		try {
			ja = jsonDeflater.deflateArray(reader);
			for (int i=0; i<ja.getSize(); i++) {
				JObject jObject = ja.getObject(i);
				String name = jObject.getString("name");
				// A root vertex is built from its name only. A root with no children is never
				// passed to connect, so it never enters the graph.
				Props parentProps = new Props.Builder().set("name", name).build();
				jsonToPropertyGraph(parentProps, jObject, propertyGraph);
			}
		}
		catch (IOException e) {
			// A read or parse IOException is rethrown as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException("Unable to read property graph JSON", e);
		}
		return propertyGraph[0];
	}

	public static PropertyGraph jsonToPropertyGraph(InputStream is) {
		byte[] bytes = IOUtils.toRawBytes(is);
		String json = null;
		try {
			json = new String(bytes, "UTF-8");
		}
		catch (Exception cause) {
			// Falls back to the platform default charset if decoding by the "UTF-8" name throws.
			json = new String(bytes);
		}
		return jsonToPropertyGraph(json);
	}

	private static void jsonToPropertyGraph(Props parentProps, JObject jParentObject, PropertyGraph[] propertyGraph) {
		JArray jArray = jParentObject.getArray("childs");
		if (jArray != null) {
			for (int i=0; i<jArray.getSize(); ++i) {
				JObject jObject = jArray.getObject(i);
				Props props = new Props.Builder().set("name", jObject.getString("name")).build();
				propertyGraph[0] = propertyGraph[0].connect(parentProps, props, Props.empty());
				jsonToPropertyGraph(props, jObject, propertyGraph);
			}
		}
	}
}
