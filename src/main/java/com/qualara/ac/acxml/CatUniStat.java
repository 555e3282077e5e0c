/*
 * Holds the per-category results of one categorical field as four lists: the category labels,
 * their counts, their weighted counts and their percents. The lists start empty, and each setter
 * replaces its list as a whole. The helper methods build list contents: one turns an encoder's
 * codes into labels, one boxes a raw count array, and one turns a count array into percents.
 */
package com.qualara.ac.acxml;

import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

/**
 * Univariate statistics of a categorical field for StatXML: its categories with their counts,
 * weighted counts and percents.
 */
public class CatUniStat {

  private final String name;
  private List<String> catValues = new ArrayList<String>();
  private List<Double> catValueNumbers = new ArrayList<Double>();
  private List<Double> catValueWeightedNumbers = new ArrayList<Double>();
  private List<Double> catValuePercents = new ArrayList<Double>();

  public CatUniStat(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the categories of the encoder as their original values
   */
  public List<String> getOriginalCatValues(Encoder encoder) {
    // Codes run from 0 to getNumOfCategories() - 1, so the list index equals the category code. A
    // code that decodes to null stays as a null entry, which keeps that alignment.
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < encoder.getNumOfCategories(); i++) {
      DataVal val = encoder.decode(i);
      values.add(val == null ? null : val.toString());
    }
    return values;
  }

  public ArrayList<Double> toArrayList(double[] numbers) {
    ArrayList<Double> result = new ArrayList<Double>(numbers.length);
    for (double d : numbers) {
      result.add(d);
    }
    return result;
  }

  /**
   * @return each number as a percent of their sum; all 0 when the sum is 0
   */
  public ArrayList<Double> calcPercentsOfNumbers(double[] numbers) {
    // Worked example: counts {1, 3} sum to 4 and give {25.0, 75.0}.
    double sum = 0;
    for (double d : numbers) {
      sum += d;
    }
    ArrayList<Double> result = new ArrayList<Double>(numbers.length);
    for (double d : numbers) {
      result.add(sum == 0 ? 0.0 : 100.0 * d / sum);
    }
    return result;
  }

  public List<String> getCatValues() {
    return catValues;
  }

  /**
   * The setters keep the caller's list itself, so later changes the caller makes to that list show
   * through the getters.
   */
  public void setCatValues(List<String> catValues) {
    this.catValues = catValues;
  }

  public List<Double> getCatValueNumbers() {
    return catValueNumbers;
  }

  public void setCatValueNumbers(List<Double> catValueNumbers) {
    this.catValueNumbers = catValueNumbers;
  }

  public List<Double> getCatValueWeightedNumbers() {
    return catValueWeightedNumbers;
  }

  public void setCatValueWeightedNumbers(List<Double> catValueWeightedNumbers) {
    this.catValueWeightedNumbers = catValueWeightedNumbers;
  }

  public List<Double> getCatValuePercents() {
    return catValuePercents;
  }

  public void setCatValuePercents(List<Double> catValuePercents) {
    this.catValuePercents = catValuePercents;
  }
}
