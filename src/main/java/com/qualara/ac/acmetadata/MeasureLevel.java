package com.qualara.ac.acmetadata;

/**
 * Measurement level of a variable.
 */
public enum MeasureLevel {
  Continuous,
  Nominal,
  Ordinal,
  Flag,
  Typeless
}
