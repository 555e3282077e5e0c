package com.qualara.ac.acmetadata.record;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.NoSuchElementException;

/**
 * Gives the records of an iterator encoded by the variables' encoders, one double a variable,
 * and skips the records in which an input or target variable is missing. It counts the records it
 * read and those it gave.
 */
public class FilterRecordIterator implements Traversable<double[]> {

  protected final RecordIterator iterator;
  protected final VarList varList;
  private double[] nextRow = null;
  private long nTotalRecords = 0;
  private long nValidRecords = 0;

  public FilterRecordIterator(RecordIterator iterator, VarList varList) {
    this.iterator = iterator;
    this.varList = varList;
  }

  /**
   * @return the record encoded, one value a variable
   */
  protected double[] encode(Record record) {
    double[] row = new double[varList.size()];
    for (int i = 0; i < row.length; i++) {
      Variable var = varList.getVar(i);
      row[i] = var.getEncoder() == null || var.isList() ? MissingValue.getMissing()
          : var.getEncoder().encode(record.getField(var.getValueIndex() >= 0 ? var.getValueIndex() : i));
    }
    return row;
  }

  /**
   * @return whether no input or target value of the encoded record is missing
   */
  protected boolean isValid(double[] row) {
    for (int i = 0; i < row.length; i++) {
      Variable var = varList.getVar(i);
      if ((var.isInput() || var.isTarget()) && MissingValue.isMissing(row[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean hasNext() {
    while (nextRow == null && iterator.hasNext()) {
      double[] row = encode(iterator.next());
      nTotalRecords++;
      if (isValid(row)) {
        nValidRecords++;
        nextRow = row;
      }
    }
    return nextRow != null;
  }

  @Override
  public double[] next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    double[] row = nextRow;
    nextRow = null;
    return row;
  }

  public long getNTotalRecords() {
    return nTotalRecords;
  }

  public long getNValidRecords() {
    return nValidRecords;
  }
}
