/*
 * Exercises the JSON helpers: Properties written by propsToJson and read back by jsonToProps,
 * JsonWriter output parsed by JsonDeflater into JObject and JArray, the typed getters of JObject,
 * and the rejection of malformed text. The values cover longs, doubles, booleans, strings that
 * need escapes, nested Properties and lists.
 */
package com.qualara.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class JsonHelperTest {

	@Test
	public void propertiesSurviveJsonRoundTrip() {
		Properties inner = new Properties();
		// Holds a backslash, quotes and a newline, each of which must be escaped on writing and
		// restored on reading.
		inner.put("path", "C:\\data \"x\"\n");
		inner.put("on", Boolean.TRUE);
		// Numbers keep their Java types through the round trip: 3 stays a Long and 2.5 a Double,
		// or equals would fail.
		List<Object> list = new ArrayList<Object>(Arrays.asList(Long.valueOf(3), Double.valueOf(2.5), "a"));
		Properties props = new Properties();
		props.put("count", Long.valueOf(12));
		props.put("ratio", Double.valueOf(0.25));
		props.put("inner", inner);
		props.put("list", list);

		assertEquals(props, JsonHelper.jsonToProps(JsonHelper.propsToJson(props)));

		// a null value is left out, and the object holding it is kept
		Properties kept = new Properties();
		kept.put("a", Long.valueOf(1));
		assertEquals(kept, JsonHelper.jsonToProps("{\"o\": {\"n\": null, \"a\": 1}}").get("o"));
	}

	@Test
	public void objectValueEmbedsWrittenDocument() throws IOException {
		JsonWriter inner = new JsonWriter(true);
		inner.openArray();
		inner.value(Integer.valueOf(1));
		inner.value("two");
		inner.closeArray();
		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out, false);
		writer.openObject();
		// The cast to Object selects the Object overload, which embeds the string as written JSON,
		// so the reader sees bins as an array, not a string.
		writer.field("bins", (Object) inner.toString());
		writer.field("name", "x");
		writer.closeObject();

		JObject read = new JsonDeflater().deflateObject(new StringReader(out.toString()));
		JArray bins = read.getArray("bins");
		assertEquals(2, bins.getSize());
		assertEquals(Integer.valueOf(1), bins.getInt(0));
		assertEquals("two", bins.getString(1));
		assertEquals("x", read.getString("name"));
	}

	@Test
	public void gettersReturnNullForOtherTypes() throws IOException {
		JObject read = new JsonDeflater().deflateObject(
				new StringReader("{\"i\": 7, \"d\": 7.5, \"big\": 12345678901, \"s\": \"7\", \"n\": null}"));
		assertEquals(Long.valueOf(7), read.getLong("i"));
		// An integral number can also be read as a Double.
		assertEquals(Double.valueOf(7.0), read.getDouble("i"));
		assertNull(read.getLong("d"));
		// 12345678901 is beyond the int maximum of 2147483647, so getInt gives null rather than a
		// truncated value.
		assertNull(read.getInt("big"));
		assertNull(read.getInt("s"));
		assertNull(read.getString("n"));
		assertNull(read.getObject("missing"));
	}

	@Test
	public void malformedDocumentIsRejected() {
		JsonDeflater deflater = new JsonDeflater();
		// A trailing comma, text after the closing brace, an array where an object is expected and
		// an unterminated string must each raise IOException.
		assertThrows(IOException.class, () -> deflater.deflateObject(new StringReader("{\"a\": 1,}")));
		assertThrows(IOException.class, () -> deflater.deflateObject(new StringReader("{\"a\": 1} x")));
		assertThrows(IOException.class, () -> deflater.deflateObject(new StringReader("[1]")));
		assertThrows(IOException.class, () -> deflater.deflateArray(new StringReader("[\"open]")));
	}
}
