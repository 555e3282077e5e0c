package com.qualara.ac.acmath.accumstats;

import java.util.Arrays;

/**
 * Tests the interaction of two factors A and B on a categorical target Y: the likelihood ratio
 * chi-square of the model without the three-way term ([AB][AY][BY]) against the full table. The
 * model is fitted by iterative proportional fitting of its three margins.
 */
public class TwowayLRTestForCategTarget extends AccumStats4InteractTests {

  private int maxIterInner = 1;
  private int maxIterOuter = 100;
  private double tolInner = 1e-8;
  private double tolOuter = 1e-8;

  public TwowayLRTestForCategTarget() {
  }

  /**
   * @param factors indexes of the two factor variables
   * @param nCats number of categories of each factor
   * @param target index of the target variable
   * @param nTargetCats number of target categories
   */
  public TwowayLRTestForCategTarget(int[] factors, int[] nCats, int target, int nTargetCats) {
    super(factors, nCats, target, nTargetCats);
  }

  /**
   * @param maxIterInner passes over the three margins within one fitting step
   * @param maxIterOuter largest number of fitting steps
   * @param tolInner a step ends its passes when no fitted value changes by more than tolInner
   * @param tolOuter the fit stops when a step changes no fitted value by more than tolOuter
   */
  public void setParams4Convergence(int maxIterInner, int maxIterOuter, double tolInner, double tolOuter) {
    this.maxIterInner = maxIterInner;
    this.maxIterOuter = maxIterOuter;
    this.tolInner = tolInner;
    this.tolOuter = tolOuter;
  }

  @Override
  public void computeStatistics() {
    int r = nCats[0];
    int c = nCats[1];
    int k = nTargetCats;
    double[] n = cellCounts;
    double[] m = new double[n.length];
    Arrays.fill(m, 1.0);
    for (int outer = 0; outer < maxIterOuter; outer++) {
      double[] start = m.clone();
      for (int inner = 0; inner < Math.max(1, maxIterInner); inner++) {
        double[] before = m.clone();
        // margins AB, AY and BY in turn: index of a cell (i, j, y) is (i * c + j) * k + y
        for (int margin = 0; margin < 3; margin++) {
          int size = margin == 0 ? r * c : (margin == 1 ? r * k : c * k);
          double[] obs = new double[size];
          double[] fit = new double[size];
          for (int x = 0; x < n.length; x++) {
            int key = key(margin, x, c, k);
            obs[key] += n[x];
            fit[key] += m[x];
          }
          for (int x = 0; x < n.length; x++) {
            int key = key(margin, x, c, k);
            m[x] = fit[key] > 0 ? m[x] * obs[key] / fit[key] : 0;
          }
        }
        if (maxChange(before, m) <= tolInner) {
          break;
        }
      }
      if (maxChange(start, m) <= tolOuter) {
        break;
      }
    }
    double g2 = 0;
    for (int x = 0; x < n.length; x++) {
      if (n[x] > 0 && m[x] > 0) {
        g2 += 2 * n[x] * Math.log(n[x] / m[x]);
      }
    }
    double[] rows = new double[r];
    double[] cols = new double[c];
    double[] ys = new double[k];
    for (int x = 0; x < n.length; x++) {
      rows[x / (c * k)] += n[x];
      cols[(x / k) % c] += n[x];
      ys[x % k] += n[x];
    }
    setChi(g2, (nonZero(rows) - 1) * (nonZero(cols) - 1) * (nonZero(ys) - 1));
  }

  private static int key(int margin, int x, int c, int k) {
    int i = x / (c * k);
    int j = (x / k) % c;
    int y = x % k;
    return margin == 0 ? i * c + j : (margin == 1 ? i * k + y : j * k + y);
  }

  private static double maxChange(double[] a, double[] b) {
    double max = 0;
    for (int x = 0; x < a.length; x++) {
      max = Math.max(max, Math.abs(a[x] - b[x]));
    }
    return max;
  }
}
