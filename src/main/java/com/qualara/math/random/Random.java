package com.qualara.math.random;

/**
 * A source of uniform pseudo-random numbers.
 */
public interface Random {

	/**
	 * @return the next number, uniform on [0, 1)
	 */
	double nextDouble();
}
