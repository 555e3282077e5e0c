package com.qualara.ac.acpmml.common.predicate;

/**
 * Three-valued result of a predicate; SurrogateTrue is true through a surrogate of a surrogate
 * predicate.
 */
public enum PredicateResult {
	True,
	False,
	Unknown,
	SurrogateTrue;

	public static PredicateResult of(boolean value) {
		return value ? True : False;
	}
}
