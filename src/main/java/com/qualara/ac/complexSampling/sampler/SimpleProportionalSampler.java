package com.qualara.ac.complexSampling.sampler;

import com.qualara.math.random.MCRNGUTwister;

/**
 * Bernoulli sampling: each unit of a record (each of its frequency) is selected on its own with
 * the sampling ratio.
 */
public class SimpleProportionalSampler {

	private final MCRNGUTwister rng;

	public SimpleProportionalSampler(final MCRNGUTwister rng) {
		this.rng = rng;
	}

	/**
	 * @param samplingRatio chance of each unit to be selected
	 * @param frequency number of units of the record
	 * @return how many of the units were selected; 0 when the record is not selected
	 */
	public long select(final double samplingRatio, final Long frequency) {
		long selected = 0;
		for (long i = 0; i < frequency; i++) {
			if (this.rng.nextDouble() < samplingRatio) {
				selected++;
			}
		}
		return selected;
	}
}
