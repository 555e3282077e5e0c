package com.qualara.ac.acbase.collections;

import com.qualara.math.MissingValue;

import java.util.Arrays;

/**
 * A resizable vector of doubles. get() and toArray() give the backing array itself, so that
 * changes made through it are seen by the vector.
 */
public class VADouble {

  private double[] values = ArrayUtils.ZERO_DOUBLE_ARRAY;

  public int size() {
    return values.length;
  }

  /**
   * Resize the vector; added elements are 0
   */
  public void resize(int n) {
    resize(n, 0.0);
  }

  /**
   * Resize the vector; added elements are set to value
   */
  public void resize(int n, double value) {
    values = ArrayUtils.resize(values, n, value);
  }

  public void fill(double value) {
    Arrays.fill(values, value);
  }

  /**
   * Take a copy of arr as the content
   */
  public void assign(double[] arr) {
    values = arr.clone();
  }

  public double get(int i) {
    return values[i];
  }

  public void set(int i, double value) {
    values[i] = value;
  }

  public boolean isMissing(int i) {
    return MissingValue.isMissing(values[i]);
  }

  public double[] get() {
    return values;
  }

  public double[] toArray() {
    return values;
  }
}
