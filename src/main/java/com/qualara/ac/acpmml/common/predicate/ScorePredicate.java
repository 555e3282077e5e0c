package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acpmml.record.EncodedRecord;

/**
 * A PMML predicate, evaluated on an encoded record.
 */
public interface ScorePredicate {

	PredicateResult evaluate(EncodedRecord record);

	PredicateType getPredicateType();
}
