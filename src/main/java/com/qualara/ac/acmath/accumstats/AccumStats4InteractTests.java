package com.qualara.ac.acmath.accumstats;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.math3.distribution.FDistribution;

/**
 * Accumulates the cells of the categories of one or more factors against a target, and tests the
 * effect of the factors' cells on the target: a one-way ANOVA F test for a continuous target, a
 * likelihood ratio chi-square test of independence for a categorical one. The accumulated sums of
 * several mappers merge into one before the test is computed. Statistic, degrees of freedom and
 * p-value are missing when they can not be computed.
 */
public class AccumStats4InteractTests implements ACSerializable {

  protected int[] factors = new int[0];
  protected int[] nCats = new int[0];
  protected int target = -1;
  /** number of target categories; 0 for a continuous target */
  protected int nTargetCats = 0;
  /** by cell: sum of weights, weighted sum and weighted sum of squares of a continuous target */
  protected double[] cellWeight = new double[0];
  protected double[] cellSum = new double[0];
  protected double[] cellSumSq = new double[0];
  /** by cell and target category: sum of weights of a categorical target */
  protected double[] cellCounts = new double[0];

  protected double statistic = MissingValue.getMissing();
  protected double df1 = MissingValue.getMissing();
  protected double df2 = MissingValue.getMissing();
  protected double pValue = MissingValue.getMissing();

  public AccumStats4InteractTests() {
  }

  /**
   * @param factors indexes of the factor variables
   * @param nCats number of categories of each factor
   * @param target index of the target variable
   * @param nTargetCats number of target categories; 0 for a continuous target
   */
  public AccumStats4InteractTests(int[] factors, int[] nCats, int target, int nTargetCats) {
    this.factors = factors.clone();
    this.nCats = nCats.clone();
    this.target = target;
    this.nTargetCats = nTargetCats;
    int cells = 1;
    for (int n : nCats) {
      cells *= n;
    }
    if (nTargetCats > 0) {
      cellCounts = new double[cells * nTargetCats];
    } else {
      cellWeight = new double[cells];
      cellSum = new double[cells];
      cellSumSq = new double[cells];
    }
  }

  public boolean isContinuousTarget() {
    return nTargetCats == 0;
  }

  protected int numCells() {
    return isContinuousTarget() ? cellWeight.length : cellCounts.length / nTargetCats;
  }

  /**
   * Add a record; it is skipped when a category or the target is missing or out of range
   * @param factorCats category index of each factor
   * @param y target value, or target category index
   * @param weight weight of the record
   */
  public void add(int[] factorCats, double y, double weight) {
    int cell = 0;
    for (int i = 0; i < nCats.length; i++) {
      if (factorCats[i] < 0 || factorCats[i] >= nCats[i]) {
        return;
      }
      cell = cell * nCats[i] + factorCats[i];
    }
    if (MissingValue.isMissing(y) || !(weight > 0)) {
      return;
    }
    if (isContinuousTarget()) {
      cellWeight[cell] += weight;
      cellSum[cell] += weight * y;
      cellSumSq[cell] += weight * y * y;
    } else if (y >= 0 && y < nTargetCats) {
      cellCounts[cell * nTargetCats + (int) y] += weight;
    }
  }

  /**
   * Add the sums of another accumulation of the same factors and target
   * @return false when the other is of another shape
   */
  public boolean merge(AccumStats4InteractTests other) {
    if (other == null || other.getClass() != getClass() || !Arrays.equals(factors, other.factors)
        || !Arrays.equals(nCats, other.nCats) || target != other.target || nTargetCats != other.nTargetCats) {
      return false;
    }
    add(cellWeight, other.cellWeight);
    add(cellSum, other.cellSum);
    add(cellSumSq, other.cellSumSq);
    add(cellCounts, other.cellCounts);
    return true;
  }

  private static void add(double[] a, double[] b) {
    for (int i = 0; i < a.length; i++) {
      a[i] += b[i];
    }
  }

  /**
   * Test the effect of the cells on the target
   */
  public void computeStatistics() {
    if (isContinuousTarget()) {
      double n = 0;
      double sum = 0;
      double ssw = 0;
      double ssb = 0;
      int groups = 0;
      for (int c = 0; c < cellWeight.length; c++) {
        if (cellWeight[c] > 0) {
          groups++;
          n += cellWeight[c];
          sum += cellSum[c];
          ssw += cellSumSq[c] - cellSum[c] * cellSum[c] / cellWeight[c];
        }
      }
      for (int c = 0; c < cellWeight.length; c++) {
        if (cellWeight[c] > 0) {
          double d = cellSum[c] / cellWeight[c] - sum / n;
          ssb += cellWeight[c] * d * d;
        }
      }
      setF(ssb, groups - 1, ssw, n - groups);
    } else {
      int cells = numCells();
      double[] rows = new double[cells];
      double[] cols = new double[nTargetCats];
      double n = 0;
      for (int c = 0; c < cells; c++) {
        for (int k = 0; k < nTargetCats; k++) {
          double v = cellCounts[c * nTargetCats + k];
          rows[c] += v;
          cols[k] += v;
          n += v;
        }
      }
      double g2 = 0;
      for (int c = 0; c < cells; c++) {
        for (int k = 0; k < nTargetCats; k++) {
          double v = cellCounts[c * nTargetCats + k];
          if (v > 0) {
            g2 += 2 * v * Math.log(v * n / (rows[c] * cols[k]));
          }
        }
      }
      setChi(g2, (nonZero(rows) - 1) * (nonZero(cols) - 1));
    }
  }

  protected static int nonZero(double[] a) {
    int n = 0;
    for (double d : a) {
      if (d > 0) {
        n++;
      }
    }
    return n;
  }

  /**
   * Set the F test of an effect sum of squares against an error sum of squares
   */
  protected void setF(double ssEffect, double dfEffect, double ssError, double dfError) {
    df1 = dfEffect;
    df2 = dfError;
    if (dfEffect > 0 && dfError > 0 && ssError > 0) {
      statistic = (ssEffect / dfEffect) / (ssError / dfError);
      pValue = 1.0 - new FDistribution(dfEffect, dfError).cumulativeProbability(statistic);
    } else {
      statistic = MissingValue.getMissing();
      pValue = MissingValue.getMissing();
    }
  }

  /**
   * Set a chi-square test
   */
  protected void setChi(double chi, double df) {
    df1 = df;
    df2 = MissingValue.getMissing();
    if (df > 0) {
      statistic = chi;
      pValue = 1.0 - DistributionFunctions.cdfChi(chi, df);
    } else {
      statistic = MissingValue.getMissing();
      pValue = MissingValue.getMissing();
    }
  }

  public int[] getFactors() {
    return factors;
  }

  public int getTarget() {
    return target;
  }

  public double getStatistic() {
    return statistic;
  }

  public double getDf1() {
    return df1;
  }

  public double getDf2() {
    return df2;
  }

  public double getPValue() {
    return pValue;
  }

  private static void writeInts(int[] a, DataOutput out) throws IOException {
    out.writeInt(a.length);
    for (int i : a) {
      out.writeInt(i);
    }
  }

  private static int[] readInts(DataInput in) throws IOException {
    int[] a = new int[in.readInt()];
    for (int i = 0; i < a.length; i++) {
      a[i] = in.readInt();
    }
    return a;
  }

  @Override
  public void writeObject(DataOutput out) throws IOException {
    writeInts(factors, out);
    writeInts(nCats, out);
    out.writeInt(target);
    out.writeInt(nTargetCats);
    ACSerializationUtils.writeDoubleArray(cellWeight, out);
    ACSerializationUtils.writeDoubleArray(cellSum, out);
    ACSerializationUtils.writeDoubleArray(cellSumSq, out);
    ACSerializationUtils.writeDoubleArray(cellCounts, out);
    out.writeDouble(statistic);
    out.writeDouble(df1);
    out.writeDouble(df2);
    out.writeDouble(pValue);
  }

  @Override
  public Object readObject(DataInput in) throws IOException {
    factors = readInts(in);
    nCats = readInts(in);
    target = in.readInt();
    nTargetCats = in.readInt();
    cellWeight = ACSerializationUtils.readDoubleArray(in);
    cellSum = ACSerializationUtils.readDoubleArray(in);
    cellSumSq = ACSerializationUtils.readDoubleArray(in);
    cellCounts = ACSerializationUtils.readDoubleArray(in);
    statistic = in.readDouble();
    df1 = in.readDouble();
    df2 = in.readDouble();
    pValue = in.readDouble();
    return this;
  }
}
