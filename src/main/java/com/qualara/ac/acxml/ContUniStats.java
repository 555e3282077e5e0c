/*
 * Holds five lists of continuous-field statistics: names, maximums, minimums, means and standard
 * deviations. Names are looked up from variable-list indexes, while the setters store the other
 * four lists as given.
 */
package com.qualara.ac.acxml;

import com.qualara.ac.acmetadata.VarList;

import java.util.ArrayList;
import java.util.List;

/**
 * Univariate statistics of the continuous fields for StatXML, one list element a field.
 */
public class ContUniStats {

  private List<String> fieldNames = new ArrayList<String>();
  private List<Double> fieldMaximums = new ArrayList<Double>();
  private List<Double> fieldMinimums = new ArrayList<Double>();
  private List<Double> fieldMeans = new ArrayList<Double>();
  private List<Double> fieldStdDevs = new ArrayList<Double>();

  /**
   * @param fieldIndexes indexes of the fields in the variable list
   */
  public void setFieldNames(int[] fieldIndexes, VarList varList) {
    // Replaces the old list rather than appending to it, so a second call keeps only the new
    // names, in the order of the given indexes.
    fieldNames = new ArrayList<String>(fieldIndexes.length);
    for (int index : fieldIndexes) {
      fieldNames.add(varList.getVar(index).getName());
    }
  }

  public List<String> getFieldNames() {
    return fieldNames;
  }

  public List<Double> getFieldMaximums() {
    return fieldMaximums;
  }

  /**
   * The list itself is stored, not copied, and the getter returns that same list.
   */
  public void setFieldMaximums(List<Double> fieldMaximums) {
    this.fieldMaximums = fieldMaximums;
  }

  public List<Double> getFieldMinimums() {
    return fieldMinimums;
  }

  public void setFieldMinimums(List<Double> fieldMinimums) {
    this.fieldMinimums = fieldMinimums;
  }

  public List<Double> getFieldMeans() {
    return fieldMeans;
  }

  public void setFieldMeans(List<Double> fieldMeans) {
    this.fieldMeans = fieldMeans;
  }

  public List<Double> getFieldStdDevs() {
    return fieldStdDevs;
  }

  public void setFieldStdDevs(List<Double> fieldStdDevs) {
    this.fieldStdDevs = fieldStdDevs;
  }
}
