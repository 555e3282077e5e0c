package com.qualara.ac.sampling.scatter;

import com.qualara.math.random.RandomExt;

import java.util.List;

/**
 * Multi-stratum pseudo-random sampler: each draw picks a stratum with the probability given for
 * it.
 */
class ScatterSampler {

  /**
   * The <code>cumulative</code> field holds the running sums of the stratum probabilities.
   */
  private final double[] cumulative;

  /**
   * The <code>random</code> field is the source of the draws.
   */
  private final RandomExt random;

  /**
   * Constructs a sampler over the strata.
   * @param probabilities is the probability of each stratum, in stratum order.
   * @param random is the source of the draws.
   */
  ScatterSampler(List<Double> probabilities, RandomExt random) {
    this.random = random;
    cumulative = new double[probabilities.size()];
    double sum = 0;
    for (int i = 0; i < cumulative.length; i++) {
      sum += probabilities.get(i);
      cumulative[i] = sum;
    }
  }

  /**
   * @return the index of the stratum drawn; a draw above the sum of the probabilities falls in the
   *         last stratum.
   */
  int next() {
    final double u = random.nextDouble();
    for (int i = 0; i < cumulative.length - 1; i++) {
      if (u < cumulative[i]) {
        return i;
      }
    }
    return cumulative.length - 1;
  }

  /**
   * @return a uniform integer on 0 .. upperLimit-1.
   */
  int nextInt(int upperLimit) {
    return random.nextInt(upperLimit);
  }
}
