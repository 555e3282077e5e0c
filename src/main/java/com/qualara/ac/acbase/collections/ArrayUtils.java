package com.qualara.ac.acbase.collections;

import java.util.Arrays;

/**
 * Helpers on primitive arrays.
 */
public class ArrayUtils {

  public static final double[] ZERO_DOUBLE_ARRAY = new double[0];

  /**
   * @return a new array of n elements, each set to value
   */
  public static double[] newArray(double value, int n) {
    double[] result = new double[n];
    Arrays.fill(result, value);
    return result;
  }

  /**
   * @return a new array of n elements, each set to value
   */
  public static double[] newArray(int n, double value) {
    return newArray(value, n);
  }

  /**
   * @return a new array of n elements, each set to value
   */
  public static boolean[] newArray(boolean value, int n) {
    boolean[] result = new boolean[n];
    Arrays.fill(result, value);
    return result;
  }

  /**
   * @return a copy of arr with n elements; added elements are 0
   */
  public static double[] resize(double[] arr, int n) {
    return resize(arr, n, 0.0);
  }

  /**
   * @return a copy of arr with n elements; added elements are set to value
   */
  public static double[] resize(double[] arr, int n, double value) {
    double[] result = Arrays.copyOf(arr, n);
    for (int i = arr.length; i < n; i++) {
      result[i] = value;
    }
    return result;
  }

  /**
   * Copy the elements of src into dest, as many as both hold
   */
  public static void assign(double[] dest, double[] src) {
    System.arraycopy(src, 0, dest, 0, Math.min(dest.length, src.length));
  }

  public static double sum(double[] arr) {
    double sum = 0;
    for (double d : arr) {
      sum += d;
    }
    return sum;
  }

  /**
   * @return the largest element, negative infinity for an empty array
   */
  public static double max(double[] arr) {
    double max = Double.NEGATIVE_INFINITY;
    for (double d : arr) {
      max = Math.max(max, d);
    }
    return max;
  }

  /**
   * @return the element-wise quotient a / b
   */
  public static double[] div(double[] a, double[] b) {
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      result[i] = a[i] / b[i];
    }
    return result;
  }

  /**
   * @return the element-wise square root
   */
  public static double[] sqrt(double[] arr) {
    double[] result = new double[arr.length];
    for (int i = 0; i < arr.length; i++) {
      result[i] = Math.sqrt(arr[i]);
    }
    return result;
  }
}
