package com.qualara.ac.acmath.accumstats;

import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;

/**
 * Accumulates weighted means and cross products of variables case by case with the provisional
 * means algorithm. With an intercept the cross products are about the means (their diagonal is the
 * sum of squared deviations); without one they are the raw cross products. A case with a missing
 * value or a weight that is not positive is skipped.
 */
public class ProvMeans {

  private final int nVars;
  private final boolean hasIntercept;
  private double nCases = 0;
  private final double[] means;
  private final DenseSymMatrix xProds;

  public ProvMeans(int nVars, boolean hasIntercept) {
    this.nVars = nVars;
    this.hasIntercept = hasIntercept;
    this.means = new double[nVars];
    this.xProds = new DenseSymMatrix(nVars);
  }

  /**
   * Add a case
   * @param x the values of the variables
   * @param weight weight of the case
   * @return whether the case was added
   */
  public boolean addCase(double[] x, double weight) {
    if (!(weight > 0)) {
      return false;
    }
    for (int i = 0; i < nVars; i++) {
      if (MissingValue.isMissing(x[i])) {
        return false;
      }
    }
    double oldN = nCases;
    nCases += weight;
    double[] d = new double[nVars];
    for (int i = 0; i < nVars; i++) {
      d[i] = x[i] - means[i];
      means[i] += weight * d[i] / nCases;
    }
    for (int i = 0; i < nVars; i++) {
      for (int j = 0; j <= i; j++) {
        double add = hasIntercept ? weight * oldN / nCases * d[i] * d[j] : weight * x[i] * x[j];
        xProds.setElem(i, j, xProds.getElem(i, j) + add);
      }
    }
    return true;
  }

  public int getNVars() {
    return nVars;
  }

  public boolean getHasIntercept() {
    return hasIntercept;
  }

  /**
   * @return the sum of the weights of the cases added
   */
  public double getNCases() {
    return nCases;
  }

  public double[] getMeans() {
    return means;
  }

  public DenseSymMatrix getXProds() {
    return xProds;
  }
}
