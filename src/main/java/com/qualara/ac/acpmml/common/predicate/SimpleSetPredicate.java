package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.math.MissingValue;

import java.util.Set;

/**
 * PMML SimpleSetPredicate: whether one field's encoded value is in (isIn) or not in (isNotIn) a
 * set of encoded values; a missing value gives Unknown.
 */
public class SimpleSetPredicate implements ScorePredicate {

	private final Variable var;
	private final boolean isIn;
	private final Set<Double> values;

	public SimpleSetPredicate(Variable var, boolean isIn, Set<Double> values) {
		this.var = var;
		this.isIn = isIn;
		this.values = values;
	}

	@Override
	public PredicateResult evaluate(EncodedRecord record) {
		double x = record.getValue(var.getValueIndex());
		if (MissingValue.isMissing(x)) {
			return PredicateResult.Unknown;
		}
		return PredicateResult.of(values.contains(x) == isIn);
	}

	@Override
	public PredicateType getPredicateType() {
		return PredicateType.SimpleSetPredicate;
	}
}
