/*
 * Checks the accumulators in accumstats against statistics worked out by hand. Covered are
 * provisional means and cross products with and without skipping missing cases, a one-way F test
 * over two merged partial accumulators, a likelihood-ratio test for a categorical target, a
 * two-factor interaction on a continuous target, and an iteratively fitted test for a categorical
 * target.
 */
package com.qualara.ac.acmath.accumstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.math.MissingValue;

import org.junit.jupiter.api.Test;

public class AccumStatsTest {

  @Test
  public void provisionalMeansSkipMissingCases() {
    // With true, a case with a missing value is dropped, leaving (1,2), (2,4) and (3,9). Their
    // means are 6/3 = 2 and 15/3 = 5.
    ProvMeans pm = new ProvMeans(2, true);
    pm.addCase(new double[] { 1, 2 }, 1);
    pm.addCase(new double[] { 2, MissingValue.getMissing() }, 1);
    pm.addCase(new double[] { 2, 4 }, 1);
    pm.addCase(new double[] { 3, 9 }, 1);

    assertEquals(3, pm.getNCases());
    assertEquals(2.0, pm.getMeans()[0], 1e-12);
    assertEquals(5.0, pm.getMeans()[1], 1e-12);
    // sums of squared deviations: (1+0+1), (9+1+16); cross products (3+0+4)
    assertEquals(2.0, pm.getXProds().getElem(0, 0), 1e-12);
    assertEquals(26.0, pm.getXProds().getElem(1, 1), 1e-12);
    assertEquals(7.0, pm.getXProds().getElem(1, 0), 1e-12);

    // With false the products are not centred: for weights 2 and 1, the entry is 2*1^2 + 1*3^2 =
    // 11, while the mean is (2*1 + 3)/3 = 5/3.
    ProvMeans raw = new ProvMeans(1, false);
    raw.addCase(new double[] { 1 }, 2);
    raw.addCase(new double[] { 3 }, 1);
    assertEquals(5.0 / 3, raw.getMeans()[0], 1e-12);
    assertEquals(11.0, raw.getXProds().getElem(0, 0), 1e-12);
  }

  @Test
  public void oneWayFTestOfMergedMappers() {
    AccumStats4InteractTests a = new AccumStats4InteractTests(new int[] { 0 }, new int[] { 2 }, 1, 0);
    AccumStats4InteractTests b = new AccumStats4InteractTests(new int[] { 0 }, new int[] { 2 }, 1, 0);
    a.add(new int[] { 0 }, 1, 1);
    a.add(new int[] { 0 }, 2, 1);
    a.add(new int[] { 1 }, 4, 1);
    // A missing target value is not counted, so level 1 keeps 4, 5 and 6 after the merge.
    a.add(new int[] { 1 }, MissingValue.getMissing(), 1);
    b.add(new int[] { 0 }, 3, 1);
    b.add(new int[] { 1 }, 5, 1);
    b.add(new int[] { 1 }, 6, 1);
    // Level -1 is outside the two levels and is not counted. The six remaining cases give df2 = 6
    // - 2 = 4.
    b.add(new int[] { -1 }, 6, 1);
    assertTrue(a.merge(b));
    a.computeStatistics();

    // means 2 and 5: SSB = 13.5 on 1 df, SSW = 4 on 4 df
    assertEquals(13.5, a.getStatistic(), 1e-12);
    assertEquals(1.0, a.getDf1());
    assertEquals(4.0, a.getDf2());
    assertTrue(a.getPValue() > 0.020 && a.getPValue() < 0.023, "p " + a.getPValue());

    // Merging fails and returns false when the number of levels differs, here 3 against 2.
    assertFalse(a.merge(new AccumStats4InteractTests(new int[] { 0 }, new int[] { 3 }, 1, 0)));
  }

  @Test
  public void oneWayLikelihoodRatioTestOfCategoricalTarget() {
    AccumStats4InteractTests s = new AccumStats4InteractTests(new int[] { 0 }, new int[] { 2 }, 1, 2);
    // Each level predicts its target value perfectly. With 10 cases per cell against an expected
    // 5, G^2 = 2 * 20 * log(10/5) = 40 log 2.
    s.add(new int[] { 0 }, 0, 10);
    s.add(new int[] { 1 }, 1, 10);
    s.computeStatistics();
    assertEquals(40 * Math.log(2), s.getStatistic(), 1e-9);
    assertEquals(1.0, s.getDf1());
  }

  @Test
  public void interactionOfTwoFactorsOnContinuousTarget() {
    InteractTwoFactorsForContTarget s = new InteractTwoFactorsForContTarget(new int[] { 0, 1 }, new int[] { 2, 2 }, 2);
    double[] means = { 1, 2, 3, 10 };
    for (int cell = 0; cell < 4; cell++) {
      // Each cell gets its mean minus 1 and plus 1, so the within-cell SS is 2 per cell and 8 in
      // total.
      s.add(new int[] { cell / 2, cell % 2 }, means[cell] - 1, 1);
      s.add(new int[] { cell / 2, cell % 2 }, means[cell] + 1, 1);
    }
    s.computeStatistics(100, 1e-10);
    // interaction residuals are +-1.5 in each cell of 2 cases: SS 18 on 1 df; error SS 8 on 4 df
    assertEquals(9.0, s.getStatistic(), 1e-8);
    assertEquals(1.0, s.getDf1());
    assertEquals(4.0, s.getDf2());
  }

  @Test
  public void threeWayTermOfCategoricalTarget() {
    TwowayLRTestForCategTarget s = new TwowayLRTestForCategTarget(new int[] { 0, 1 }, new int[] { 2, 2 }, 2, 2);
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 2; j++) {
        for (int y = 0; y < 2; y++) {
          // Cells with an even i + j + y get weight 10, the others weight 1.
          s.add(new int[] { i, j }, y, (i + j + y) % 2 == 0 ? 10 : 1);
        }
      }
    }
    s.setParams4Convergence(5, 50, 1e-10, 1e-10);
    s.computeStatistics();
    // every two-way margin is 11, so the fitted table is 5.5 in every cell
    assertEquals(80 * Math.log(10 / 5.5) + 8 * Math.log(1 / 5.5), s.getStatistic(), 1e-9);
    assertEquals(1.0, s.getDf1());
  }
}
