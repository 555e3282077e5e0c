/*
 * Wraps a JSON object and reads its members by name with loose typing. Strings are parsed when a
 * boolean or number is asked for, numbers are narrowed to int or double, and lists are copied into
 * typed lists or arrays. An absent member gives null.
 */
package com.qualara.ac.acbase.json;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads typed values from a JSON object. A value that is not there is returned as null.
 */
public class JsonParser {

  private final JSONObject jsonObject;

  public JsonParser(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
  }

  public Object getObject(String name) {
    return jsonObject.get(name);
  }

  /**
   * @return a parser of the nested object of that name, or null
   */
  public JsonParser getJsonParser(String name) {
    Object value = jsonObject.get(name);
    // A member that is present but is not a JSON object makes the cast throw ClassCastException.
    return value == null ? null : new JsonParser((JSONObject) value);
  }

  public String getString(String name) {
    Object value = jsonObject.get(name);
    return value == null ? null : value.toString();
  }

  public Boolean getBool(String name) {
    Object value = jsonObject.get(name);
    if (value instanceof String) {
      // Boolean.valueOf gives true only for "true" in any letter case; any other string gives
      // false.
      return Boolean.valueOf((String) value);
    }
    return (Boolean) value;
  }

  public Integer getInt(String name) {
    Number value = number(jsonObject.get(name));
    // intValue truncates, so 2.9 and the string "2.9" both give 2.
    return value == null ? null : value.intValue();
  }

  public Double getDouble(String name) {
    Number value = number(jsonObject.get(name));
    return value == null ? null : value.doubleValue();
  }

  private static Number number(Object value) {
    if (value instanceof String) {
      // Strings are parsed as doubles; a string that is not a number throws NumberFormatException.
      return Double.valueOf((String) value);
    }
    return (Number) value;
  }

  private List<?> list(String name) {
    return (List<?>) jsonObject.get(name);
  }

  public List<String> getStringList(String name) {
    List<?> values = list(name);
    if (values == null) {
      return null;
    }
    List<String> result = new ArrayList<String>(values.size());
    for (Object v : values) {
      // Null elements stay null in the string list, and other elements go through toString.
      result.add(v == null ? null : v.toString());
    }
    return result;
  }

  public String[] getStringArray(String name) {
    List<String> values = getStringList(name);
    return values == null ? null : values.toArray(new String[values.size()]);
  }

  public List<Double> getDoubleList(String name) {
    List<?> values = list(name);
    if (values == null) {
      return null;
    }
    List<Double> result = new ArrayList<Double>(values.size());
    for (Object v : values) {
      // Every element must be a number or a numeric string, since number(v) is dereferenced
      // directly.
      result.add(number(v).doubleValue());
    }
    return result;
  }

  public int[] getIntArray(String name) {
    List<?> values = list(name);
    if (values == null) {
      return null;
    }
    int[] result = new int[values.size()];
    for (int i = 0; i < result.length; i++) {
      // Elements are truncated to int just as in getInt, so [1.7, "3"] gives [1, 3].
      result[i] = number(values.get(i)).intValue();
    }
    return result;
  }
}
