package com.qualara.ac.acpmml.common.predicate;

/**
 * Boolean operators of a PMML CompoundPredicate.
 */
public enum CompoundBooleanOperator {
	or,
	and,
	xor,
	surrogate
}
