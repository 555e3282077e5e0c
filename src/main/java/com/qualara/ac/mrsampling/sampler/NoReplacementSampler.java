package com.qualara.ac.mrsampling.sampler;

import com.qualara.math.random.MCRNGUTwister;

/**
 * Sampling without replacement of a fixed number of items from a population of known size, one
 * item at a time in order: each item is taken with the chance that the sample still needs over the
 * items still to come, so exactly the sample size is taken.
 */
public class NoReplacementSampler {

	private long remaining;
	private long needed;
	private final MCRNGUTwister random;

	/**
	 * @param populationSize number of items that will be offered
	 * @param sampleSize number of items to take
	 * @param seed random seed; the same seed takes the same items
	 */
	public NoReplacementSampler(long populationSize, long sampleSize, int seed) {
		this.remaining = populationSize;
		this.needed = Math.max(0L, Math.min(sampleSize, populationSize));
		this.random = new MCRNGUTwister(seed);
	}

	/**
	 * Decides on the next item.
	 * 
	 * @return 1 when the item is taken, 0 when it is not
	 */
	public int getWeight() {
		if (remaining <= 0) {
			return 0;
		}
		int weight = random.nextDouble() * remaining < needed ? 1 : 0;
		remaining--;
		needed -= weight;
		return weight;
	}
}
