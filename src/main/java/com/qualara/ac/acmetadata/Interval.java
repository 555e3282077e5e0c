package com.qualara.ac.acmetadata;

/**
 * A closed interval of numeric values, e.g. a range of missing values or the valid range.
 */
public class Interval {

  private final double low;
  private final double high;

  public Interval(double low, double high) {
    this.low = low;
    this.high = high;
  }

  public double getLow() {
    return low;
  }

  public double getHigh() {
    return high;
  }

  public boolean contains(double value) {
    return value >= low && value <= high;
  }
}
