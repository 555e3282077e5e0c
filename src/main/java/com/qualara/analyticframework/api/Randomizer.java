package com.qualara.analyticframework.api;

import java.util.Random;

/**
 * Source of random numbers that a component gets from its context, seeded from the context seed
 * and the component's own seed so that runs can be repeated.
 */
public class Randomizer extends Random {

	private static final long serialVersionUID = -5240950316545347297L;

	public Randomizer(long seed) {
		super(seed);
	}
}
