package com.qualara.ac.acmetadata;

/**
 * Storage type of the values of a variable.
 */
public enum VariableStorage {
  Integer,
  Real,
  String,
  Date,
  Time,
  Timestamp,
  Unknown;

  /**
   * @return the storage of that name, case ignored, e.g. "date" gives Date; Unknown for others
   */
  public static VariableStorage fromString(String name) {
    for (VariableStorage s : values()) {
      if (s.name().equalsIgnoreCase(name)) {
        return s;
      }
    }
    return Unknown;
  }
}
