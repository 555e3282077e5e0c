package com.qualara.ac.acpmml.common.predicate;

/**
 * Kinds of PMML predicates.
 */
public enum PredicateType {
	SimplePredicate,
	SimpleSetPredicate,
	CompoundPredicate,
	True,
	False
}
