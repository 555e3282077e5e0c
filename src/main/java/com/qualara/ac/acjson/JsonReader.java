/*
 * Builds an object from a JSON object by reflection: readJson creates it with its no-argument
 * constructor, then walks the class and its superclasses and sets each non-static field whose
 * Persistence annotation lists the reader's profile. convert turns each JSON value into the
 * field's declared type, recursing for arrays and lists and going back through readJson for nested
 * objects.
 */
package com.qualara.ac.acjson;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.annotation.Persistence;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads an object from JSON: each field marked {@link Persistence} for the reader's profile takes
 * the member of its name. Numbers, booleans, strings, arrays, lists and nested objects are read; a
 * member that is not there leaves the field as it is.
 */
public class JsonReader {

  private final Persistence.PersistenceProfile profile;

  public JsonReader(Persistence.PersistenceProfile profile) {
    this.profile = profile;
  }

  public <T> T readJson(Class<T> clazz, JSONObject json) {
    try {
      Constructor<T> ctor = clazz.getDeclaredConstructor();
      ctor.setAccessible(true);
      T result = ctor.newInstance();
      for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          Persistence p = field.getAnnotation(Persistence.class);
          if (p == null || Modifier.isStatic(field.getModifiers()) || !Arrays.asList(p.profiles()).contains(profile)) {
            continue;
          }
          // An empty annotation name means the field name is the key; Persistence(name =
          // "parameters") on globalParams reads the member "parameters".
          String name = p.name().isEmpty() ? field.getName() : p.name();
          if (json.containsKey(name)) {
            field.setAccessible(true);
            field.set(result, convert(json.get(name), field.getGenericType()));
          }
        }
      }
      return result;
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new ACException(e, ACMessages.JSON_PARSE_ERROR);
    }
  }

  private Object convert(Object value, Type type) {
    if (value == null) {
      return null;
    }
    // The raw class of a plain or parameterized type decides the conversion below.
    Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
    if (raw == double.class || raw == Double.class) {
      // Numbers go through Number, so a JSON integer fills a double field, and 2.7 read into an
      // int or long field becomes 2.
      return ((Number) value).doubleValue();
    }
    if (raw == int.class || raw == Integer.class) {
      return ((Number) value).intValue();
    }
    if (raw == long.class || raw == Long.class) {
      return ((Number) value).longValue();
    }
    if (raw == boolean.class || raw == Boolean.class) {
      return value;
    }
    if (raw == String.class) {
      return value.toString();
    }
    if (raw.isArray()) {
      List<?> list = (List<?>) value;
      Object arr = Array.newInstance(raw.getComponentType(), list.size());
      for (int i = 0; i < list.size(); i++) {
        Array.set(arr, i, convert(list.get(i), raw.getComponentType()));
      }
      return arr;
    }
    if (List.class.isAssignableFrom(raw)) {
      // The element type comes from the field's generic declaration, so a List<Item> field
      // converts each element to Item.
      Type elemType = ((ParameterizedType) type).getActualTypeArguments()[0];
      List<Object> result = new ArrayList<Object>();
      for (Object o : (List<?>) value) {
        result.add(convert(o, elemType));
      }
      return result;
    }
    return readJson(raw, (JSONObject) value);
  }
}
