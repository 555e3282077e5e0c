package com.qualara.math.random;

/**
 * Mersenne Twister (MT19937) uniform generator. The same seed gives the same sequence.
 */
public class MCRNGUTwister implements Random {

	private static final int N = 624;
	private static final int M = 397;
	private static final int MATRIX_A = 0x9908b0df;
	private static final int UPPER_MASK = 0x80000000;
	private static final int LOWER_MASK = 0x7fffffff;

	private final int[] state = new int[N];
	private int index;

	public MCRNGUTwister(int seed) {
		state[0] = seed;
		for (int i = 1; i < N; i++) {
			state[i] = 1812433253 * (state[i - 1] ^ (state[i - 1] >>> 30)) + i;
		}
		index = N;
	}

	/**
	 * @return the next number on [0, 1), with 53 random bits
	 */
	@Override
	public double nextDouble() {
		long a = (nextInt32() >>> 5) & 0x7ffffffL;
		long b = (nextInt32() >>> 6) & 0x3ffffffL;
		return (a * 67108864.0 + b) / 9007199254740992.0;
	}

	/**
	 * @return the next 32 random bits
	 */
	private int nextInt32() {
		if (index >= N) {
			twist();
		}
		int y = state[index++];
		y ^= (y >>> 11);
		y ^= (y << 7) & 0x9d2c5680;
		y ^= (y << 15) & 0xefc60000;
		y ^= (y >>> 18);
		return y;
	}

	private void twist() {
		for (int i = 0; i < N; i++) {
			int y = (state[i] & UPPER_MASK) | (state[(i + 1) % N] & LOWER_MASK);
			int next = state[(i + M) % N] ^ (y >>> 1);
			if ((y & 1) != 0) {
				next ^= MATRIX_A;
			}
			state[i] = next;
		}
		index = 0;
	}
}
