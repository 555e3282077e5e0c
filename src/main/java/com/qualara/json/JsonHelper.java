/*
 * Converts between java.util.Properties trees and JSON, either as text or as parsed JObject and
 * JArray values. Writing walks the Properties recursively through extractProperties and
 * extractList, sending tokens to a JsonWriter: nested Properties become objects and Lists become
 * arrays. Reading parses text with JsonDeflater, then makeProps and makeArray rebuild nested
 * Properties and ArrayLists. resolveObject and resolveArray choose each value's Java type by
 * trying typed getters in a fixed order. Conversion failures are logged, and the caller gets null
 * or a partly filled Properties instead of an exception.
 */
package com.qualara.json;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JsonHelper {

	private final static Logger log = Logger.getLogger(JsonHelper.class);
	
	/**
	 * Any failure while writing gives null instead of an exception, and the exception itself is
	 * not logged.
	 */
	public static String propsToJson(Properties props) {
		try {
			JsonWriter writer = new JsonWriter(true);
			extractProperties(writer, props);
			return writer.toString();
		} catch (Exception e) {
			log.warn("Unable to convert Properties to JSON");
			return null;
		}
	}

	public static Properties jsonToProps(String json) {

		Properties props = new Properties();
		JsonDeflater deflater = new JsonDeflater();
		try {
			// If parsing fails, or a field fails partway through the loop, the fields added so far
			// stay in props, so the caller can get an incomplete result with only a warning
			// logged.
			JObject jObj = deflater.deflateObject(new StringReader(json));			
			for (String key : jObj.getFields()) {
				makeProps(props, key, jObj);
			}
		} catch (Exception e) {
			log.warn("Unable to convert JSON to Properties", e);
		}
		return props;
	}

	public static Properties jsonToProps(JObject jObj) {

		Properties props = new Properties();
		try {
			for (String key : jObj.getFields()) {
				makeProps(props, key, jObj);
			}
		} catch (Exception e) {
			log.warn("Unable to convert JSON to Properties", e);
		}
		return props;
	}

	/**
	 * Builds one Properties per array index, in index order. Each element's conversion catches its
	 * own failures, so a bad element gives an empty or partial entry and the rest of the list is
	 * still converted.
	 */
	public static List<Properties> jsonToProps(JArray jArr) {
		List<Properties> listProps = new ArrayList<Properties>();
		for (int i=0; i < jArr.getSize(); i++) {
			listProps.add(jsonToProps(jArr.getObject(i)));
		}
		return listProps;
	}

	private static void extractProperties(JsonWriter writer, Properties props) {

		writer.openObject();
		for (Map.Entry<Object, Object> entry : props.entrySet()) {

			// Keys go through toString because Properties is a Hashtable of Object to Object. JSON
			// field order follows the hash table's iteration order, not insertion order.
			String key = entry.getKey(). toString();
			Object value = entry.getValue();

			// Properties and List values are checked before the scalar case, so they are written
			// as nested objects and arrays.
			if(value instanceof Properties) {
        		writer.field(key);
        		extractProperties(writer, (Properties) value);
        	} else if(value instanceof List<?>) {
        		writer.field(key);
        		extractList(writer, (List<Object>) value);
        	} else if(value != null) {
        		if(value instanceof String) {
        			writer.field(key, value. toString());
        		} else {
        			writer.field(key, value);
        		}
        	} else {
        		writer.value(key);
        	}
        }
        writer.closeObject();	
	}

	private static void extractList(JsonWriter writer, List<Object> list) {
		writer.openArray();
		for (Object value : list) {

        	if(value instanceof Properties) {
        		extractProperties(writer, (Properties) value);
        	} else if(value instanceof List<?>) {
        		extractList(writer, (List<Object>) value);
        	} else if(value != null) {
        		if(value instanceof String) {
        			writer.value(value. toString());
        		} else {
        			writer.value(value);
        		}
        	} else {
        		// Null elements are kept as array entries, so later elements keep their positions.
        		writer.value((Object) null);
        	}
        }
        writer.closeArray();
	}

	private static void makeProps(Properties props, String key, JObject jObj) {

		Object object = resolveObject(key, jObj);

		// Arrays become ArrayLists, objects become nested Properties, and strings and other
		// scalars are stored as they are.
		if (object instanceof JArray) {

			JArray aValue = (JArray) object;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i=0; i < aValue.getSize(); i++) {
				makeArray(list, i, aValue);
			}
			props.put(key, list);
		}
		else if (object instanceof JObject) {

			JObject oValue = (JObject) object;
			Properties subProps = new Properties();
			for (String subKey : oValue.getFields()) {
				makeProps(subProps, subKey, oValue);
			}
			props.put(key, subProps);
		}
		else if(object instanceof String) {
        	props.put(key, object. toString());
		}
        else if (object != null) {
			props.put(key, object);
		}
	}

	private static void makeArray(ArrayList<Object> list, int index, JArray aValue) {

		Object object = resolveArray(index, aValue);

		if (object instanceof JArray) {

			JArray subValue = (JArray) object;
			ArrayList<Object> subList = new ArrayList<Object>();
			for (int i=0; i < subValue.getSize(); i++) {
				makeArray(subList, i, subValue);
			}
			list.add(subList);
		}
		else if(object instanceof JObject) {

			JObject oValue = (JObject) object;
			Properties subProps = new Properties();
			for (String subKey : oValue.getFields()) {
				makeProps(subProps, subKey, oValue);
			}
			list.add(subProps);
		}
		else {
			// Unlike makeProps, this also adds a null result, so list indices match the JSON array
			// indices.
			list.add(object);
		}
	}

	private static Object resolveObject(String key, JObject jObj) {

		// Returns null when no getter matches, as for a null value; makeProps then leaves the
		// field out, since Properties holds no null.
		Object value = null;

		if (value == null) {
			JArray aValue = jObj.getArray(key);
			if (aValue != null) value = aValue;
		}
		if (value == null) {
			JObject oValue = jObj.getObject(key);
			if (oValue != null) value = oValue;
		}
		if (value == null) {
			Long lValue = jObj.getLong(key);
			if (lValue != null) value = lValue;
		}
		if (value == null) {
			Integer iValue = jObj.getInt(key);
			if (iValue != null) value = iValue;
		}
		if (value == null) {
			Double dValue = jObj.getDouble(key);
			if (dValue != null) value = dValue;
		}
		if (value == null) {
			Float fValue = jObj.getFloat(key);
			if (fValue != null) value = fValue;
		}
		if (value == null) {
			Boolean bValue = jObj.getBoolean(key);
			if (bValue != null) value = bValue;
		}
		if (value == null) {
			String strValue = jObj.getString(key);
			if (strValue != null) value = strValue;
		}
		return value;
	}

	/**
	 * The first getter to return non-null decides the Java type. Arrays and objects are tried
	 * before scalars, and Long before Integer, Double and Float, so a value that getLong accepts
	 * always becomes a Long. The order matches resolveObject.
	 */
	private static Object resolveArray(int index, JArray jArray) {

		Object value = null;

		if (value == null) {
			JArray aValue = jArray.getArray(index);
			if (aValue != null) value = aValue;
		}
		if (value == null) {
			JObject oValue = jArray.getObject(index);
			if (oValue != null) value = oValue;
		}
		if (value == null) {
			Long lValue = jArray.getLong(index);
			if (lValue != null) value = lValue;
		}
		if (value == null) {
			Integer iValue = jArray.getInt(index);
			if (iValue != null) value = iValue;
		}
		if (value == null) {
			Double dValue = jArray.getDouble(index);
			if (dValue != null) value = dValue;
		}
		if (value == null) {
			Float fValue = jArray.getFloat(index);
			if (fValue != null) value = fValue;
		}
		if (value == null) {
			Boolean bValue = jArray.getBool(index);
			if (bValue != null) value = bValue;
		}
		if (value == null) {
			String strValue = jArray.getString(index);
			if (strValue != null) value = strValue;
		}
		return value;
	}
}
