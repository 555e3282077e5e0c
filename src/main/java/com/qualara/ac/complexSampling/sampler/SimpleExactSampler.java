package com.qualara.ac.complexSampling.sampler;

import com.qualara.math.random.MCRNGUTwister;

/**
 * Sequential simple random sampling without replacement of an exact size: of a population of N
 * units seen one after the other, the next unit is selected with chance (n - selected) / (N - seen),
 * so that exactly n units (all, when n is at least N) are selected once the N units are seen.
 */
public class SimpleExactSampler {

	private final MCRNGUTwister rng;
	private final long populationSize;
	private final long sampleSize;
	private long seen = 0;
	private long selected = 0;

	public SimpleExactSampler(final MCRNGUTwister rng, final long populationSize, final long sampleSize) {
		this.rng = rng;
		this.populationSize = populationSize;
		this.sampleSize = sampleSize;
	}

	/**
	 * @param frequency number of units of the next record
	 * @return how many of its units were selected; 0 when the record is not selected
	 */
	public long select(final Long frequency) {
		long count = 0;
		for (long i = 0; i < frequency; i++) {
			final long remaining = this.populationSize - this.seen++;
			if (remaining > 0 && this.rng.nextDouble() * remaining < this.sampleSize - this.selected) {
				this.selected++;
				count++;
			}
		}
		return count;
	}
}
