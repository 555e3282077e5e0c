/*
 * Turns parameters into a JSON object with one member per parameter, named after the parameter.
 * Each raw value goes through toJson, which recursively turns maps into JSON objects and lists
 * into lists, and leaves other values as they are.
 */
package com.qualara.ac.acbase.json;

import com.ibm.json.java.JSONObject;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts parameters to JSON: one member a parameter, lists as arrays and structures as objects.
 */
public class JsonParamConvertor {

  public static JSONObject params2Json(Parameters params) {
    JSONObject result = new JSONObject();
    for (Parameter p : params) {
      // A parameter without a value becomes a member whose value is JSON null.
      result.put(p.getName(), p.getValue() == null ? null : toJson(p.getValue().getRawValue()));
    }
    return result;
  }

  private static Object toJson(Object raw) {
    if (raw instanceof Map) {
      JSONObject obj = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet()) {
        // Keys go through String.valueOf, so a null key becomes the member "null".
        obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
      }
      return obj;
    }
    if (raw instanceof List) {
      List<Object> list = new ArrayList<Object>();
      for (Object o : (List<?>) raw) {
        list.add(toJson(o));
      }
      return list;
    }
    return raw;
  }
}
