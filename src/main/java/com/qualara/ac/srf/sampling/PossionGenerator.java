package com.qualara.ac.srf.sampling;

/**
 * Draws Poisson counts from a seeded congruential generator, used as the weight of a case in a
 * tree's bootstrap sample: a case drawn k times has weight k, one never drawn weight 0. The same
 * seed and the same sequence of rates give the same weights.
 */
public class PossionGenerator {

	private final MCRNGUCongruential random;
	private final double lambda;

	public PossionGenerator(double seed, double lambda) {
		this.random = new MCRNGUCongruential(seed);
		this.lambda = lambda;
	}

	/** @return a draw of the default rate */
	public double getWeight() {
		return getWeight(lambda);
	}

	/**
	 * Knuth's method: multiplies uniform draws until the product falls below exp(-rate). A rate of
	 * 0 or less gives 0 without a draw.
	 */
	public double getWeight(double rate) {
		if (!(rate > 0)) {
			return 0.0;
		}
		double limit = Math.exp(-rate);
		double product = random.nextDouble();
		int k = 0;
		while (product > limit) {
			k++;
			product *= random.nextDouble();
		}
		return k;
	}
}
