package com.qualara.math.random;

/**
 * A {@link Random} that also draws floats, bounded integers and weighted booleans.
 */
public interface RandomExt extends Random {

	/**
	 * @return true with the given probability
	 */
	boolean nextBoolean(float trueProbability);

	/**
	 * @return the next number, uniform on [0, 1)
	 */
	float nextFloat();

	/**
	 * @return the next integer, uniform on 0 .. upperLimit-1
	 */
	int nextInt(int upperLimit);
}
