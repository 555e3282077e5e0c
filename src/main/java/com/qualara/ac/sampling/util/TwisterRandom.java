package com.qualara.ac.sampling.util;

import com.qualara.analyticframework.api.Randomizer;
import com.qualara.math.random.MCRNGUTwister;

/**
 * Mersenne Twister random numbers for the sampling components, seeded from the component's
 * randomizer, so that the same seed gives the same sample.
 */
public class TwisterRandom {

	private final MCRNGUTwister twister;

	public TwisterRandom(Randomizer randomizer) {
		this.twister = new MCRNGUTwister(randomizer.nextInt());
	}

	/**
	 * @return the next number, uniform on [0, 1)
	 */
	public double nextDouble() {
		return twister.nextDouble();
	}

	/**
	 * @return the next number, uniform on [0, 1), with 24 random bits
	 */
	public float nextFloat() {
		return (int) (twister.nextDouble() * (1 << 24)) / (float) (1 << 24);
	}

	/**
	 * @return true with the given probability
	 */
	public boolean nextBoolean(float trueProbability) {
		return nextFloat() < trueProbability;
	}

	/**
	 * @return the next integer, uniform on 0 .. upperLimit-1
	 */
	public int nextInt(int upperLimit) {
		return (int) (twister.nextDouble() * upperLimit);
	}
}
