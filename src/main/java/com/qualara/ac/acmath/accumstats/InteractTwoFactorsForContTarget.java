package com.qualara.ac.acmath.accumstats;

/**
 * Tests the interaction of two factors on a continuous target: the F test of the cell means model
 * against the additive (main effects) model, which is fitted to the weighted cell means by
 * backfitting.
 */
public class InteractTwoFactorsForContTarget extends AccumStats4InteractTests {

  public InteractTwoFactorsForContTarget() {
  }

  /**
   * @param factors indexes of the two factor variables
   * @param nCats number of categories of each factor
   * @param target index of the target variable
   */
  public InteractTwoFactorsForContTarget(int[] factors, int[] nCats, int target) {
    super(factors, nCats, target, 0);
  }

  /**
   * @param maxIter largest number of backfitting iterations
   * @param tol the fit stops when no effect changes by more than tol
   */
  public void computeStatistics(int maxIter, double tol) {
    int r = nCats[0];
    int c = nCats[1];
    double[] mean = new double[r * c];
    double n = 0;
    double sum = 0;
    double sse = 0;
    int cells = 0;
    double[] rowW = new double[r];
    double[] colW = new double[c];
    for (int i = 0; i < r * c; i++) {
      if (cellWeight[i] > 0) {
        cells++;
        mean[i] = cellSum[i] / cellWeight[i];
        n += cellWeight[i];
        sum += cellSum[i];
        sse += cellSumSq[i] - cellSum[i] * mean[i];
        rowW[i / c] += cellWeight[i];
        colW[i % c] += cellWeight[i];
      }
    }
    double mu = n > 0 ? sum / n : 0;
    double[] a = new double[r];
    double[] b = new double[c];
    for (int iter = 0; iter < maxIter; iter++) {
      double change = 0;
      for (int i = 0; i < r; i++) {
        if (rowW[i] > 0) {
          double s = 0;
          for (int j = 0; j < c; j++) {
            s += cellWeight[i * c + j] * (mean[i * c + j] - mu - b[j]);
          }
          change = Math.max(change, Math.abs(s / rowW[i] - a[i]));
          a[i] = s / rowW[i];
        }
      }
      for (int j = 0; j < c; j++) {
        if (colW[j] > 0) {
          double s = 0;
          for (int i = 0; i < r; i++) {
            s += cellWeight[i * c + j] * (mean[i * c + j] - mu - a[i]);
          }
          change = Math.max(change, Math.abs(s / colW[j] - b[j]));
          b[j] = s / colW[j];
        }
      }
      if (change <= tol) {
        break;
      }
    }
    double ssInteraction = 0;
    for (int i = 0; i < r * c; i++) {
      if (cellWeight[i] > 0) {
        double d = mean[i] - mu - a[i / c] - b[i % c];
        ssInteraction += cellWeight[i] * d * d;
      }
    }
    setF(ssInteraction, cells - (nonZero(rowW) + nonZero(colW) - 1), sse, n - cells);
  }
}
