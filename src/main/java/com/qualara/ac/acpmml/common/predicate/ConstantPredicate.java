/*
 * Gives the same True or False for every record, never reading it, and reports a predicate type
 * that matches that value.
 */
package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acpmml.record.EncodedRecord;

/**
 * The PMML True and False predicates.
 */
public class ConstantPredicate implements ScorePredicate {
	private final boolean value;

	public ConstantPredicate(boolean value) {
		this.value = value;
	}

	@Override
	public PredicateResult evaluate(EncodedRecord record) {
		return PredicateResult.of(value);
	}

	@Override
	public PredicateType getPredicateType() {
		return value ? PredicateType.True : PredicateType.False;
	}
}
