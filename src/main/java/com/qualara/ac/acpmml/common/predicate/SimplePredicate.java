package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.math.MissingValue;

/**
 * PMML SimplePredicate: compares one field's encoded value with an encoded constant; a missing
 * value gives Unknown, except for isMissing and isNotMissing.
 */
public class SimplePredicate implements ScorePredicate {

	private final Variable var;
	private final String operator;
	private final double value;

	/**
	 * @param var the field
	 * @param operator the PMML operator, e.g. lessOrEqual
	 * @param value the encoded constant
	 */
	public SimplePredicate(Variable var, String operator, double value) {
		this.var = var;
		this.operator = operator;
		this.value = value;
	}

	@Override
	public PredicateResult evaluate(EncodedRecord record) {
		double x = record.getValue(var.getValueIndex());
		boolean missing = MissingValue.isMissing(x);
		if ("isMissing".equals(operator)) {
			return PredicateResult.of(missing);
		}
		if ("isNotMissing".equals(operator)) {
			return PredicateResult.of(!missing);
		}
		if (missing) {
			return PredicateResult.Unknown;
		}
		switch (operator) {
		case "equal":
			return PredicateResult.of(x == value);
		case "notEqual":
			return PredicateResult.of(x != value);
		case "lessThan":
			return PredicateResult.of(x < value);
		case "lessOrEqual":
			return PredicateResult.of(x <= value);
		case "greaterThan":
			return PredicateResult.of(x > value);
		case "greaterOrEqual":
			return PredicateResult.of(x >= value);
		default:
			return PredicateResult.Unknown;
		}
	}

	@Override
	public PredicateType getPredicateType() {
		return PredicateType.SimplePredicate;
	}
}
