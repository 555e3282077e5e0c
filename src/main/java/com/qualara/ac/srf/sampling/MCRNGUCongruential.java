package com.qualara.ac.srf.sampling;

/**
 * Multiplicative congruential generator of uniform numbers in (0, 1): x(n+1) = 16807 x(n) mod
 * (2^31 - 1). The same seed gives the same sequence.
 */
public class MCRNGUCongruential {

	private static final long MODULUS = 2147483647L;
	private static final long MULTIPLIER = 16807L;

	private long state;

	/**
	 * @param dSeed the seed; its whole part modulo 2^31 - 1 is taken, and 0 becomes 1
	 */
	public MCRNGUCongruential(double dSeed) {
		long s = (long) Math.floor(Math.abs(dSeed)) % MODULUS;
		state = s == 0 ? 1 : s;
	}

	/** @return the next uniform number, strictly between 0 and 1 */
	public double nextDouble() {
		state = (MULTIPLIER * state) % MODULUS;
		return (double) state / MODULUS;
	}
}
