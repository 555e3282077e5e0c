/*
 * Stand-in for the JSON object class of the maker's JSON library, which is not served. Only the
 * members the project calls are here; parsing and writing hand on to Jackson. Nested objects are
 * JSONObjects, arrays are Lists, numbers are Long or Double.
 */
package com.ibm.json.java;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONObject extends LinkedHashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Parse a JSON object from the stream
   */
  public static JSONObject parse(InputStream in) throws IOException {
    return (JSONObject) convert(MAPPER.readValue(in, Map.class));
  }

  private static Object convert(Object value) {
    if (value instanceof Map) {
      JSONObject obj = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        obj.put(String.valueOf(e.getKey()), convert(e.getValue()));
      }
      return obj;
    }
    if (value instanceof List) {
      List<Object> list = new ArrayList<Object>();
      for (Object o : (List<?>) value) {
        list.add(convert(o));
      }
      return list;
    }
    if (value instanceof Integer || value instanceof Short || value instanceof java.math.BigInteger) {
      return ((Number) value).longValue();
    }
    if (value instanceof Float || value instanceof java.math.BigDecimal) {
      return ((Number) value).doubleValue();
    }
    return value;
  }

  /**
   * @return the object as JSON text
   */
  @Override
  public String toString() {
    try {
      return MAPPER.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }
}
