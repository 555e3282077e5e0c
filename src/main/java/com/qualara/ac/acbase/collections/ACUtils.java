package com.qualara.ac.acbase.collections;

import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Helpers on data values and arrays.
 */
public class ACUtils {

  /**
   * @return the numeric value of an int or real value; missing for a null or non-numeric value
   */
  public static double doubleValue(DataVal val) {
    if (val != null && !val.isNull()
        && (val.getDataType() == DataVal.DataType.INT || val.getDataType() == DataVal.DataType.REAL)) {
      return ((Number) val.getUnderlyingValue()).doubleValue();
    }
    return MissingValue.getMissing();
  }

  public static boolean isRealVal(DataVal val) {
    return val != null && val.getDataType() == DataVal.DataType.REAL;
  }

  /**
   * @return whether the value is a string holding a control character
   */
  public static boolean containsCtrlChar(DataVal val) {
    if (val == null || val.isNull() || val.getDataType() != DataVal.DataType.STRING) {
      return false;
    }
    String str = val.getUnderlyingValue().toString();
    for (int i = 0; i < str.length(); i++) {
      if (Character.isISOControl(str.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  public static int[] toArray(List<Integer> list) {
    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }

  public static double[] toDArray(List<Double> list) {
    double[] result = new double[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = list.get(i);
    }
    return result;
  }

  /**
   * @return a deep copy of the matrix, or null for null
   */
  public static double[][] clone(double[][] arr) {
    if (arr == null) {
      return null;
    }
    double[][] result = new double[arr.length][];
    for (int i = 0; i < arr.length; i++) {
      result[i] = arr[i] == null ? null : arr[i].clone();
    }
    return result;
  }

  /**
   * @return a line that shows the array under its name, for the log
   */
  public static String displayDArray(double[] arr, String name) {
    StringBuilder sb = new StringBuilder(name).append(" = [");
    if (arr != null) {
      for (int i = 0; i < arr.length; i++) {
        sb.append(i == 0 ? "" : ", ").append(arr[i]);
      }
    }
    return sb.append("]").toString();
  }
}
