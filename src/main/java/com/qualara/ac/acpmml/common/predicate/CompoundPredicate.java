/*
 * Combines the results of child predicates into one three-valued result, with the rule chosen by
 * the operator given at construction. evaluate runs the children in list order on the same encoded
 * record and stops as soon as the result is settled, so later children may never run.
 * evaluateSurrogate lets a caller test a single child by its position instead.
 */
package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acpmml.record.EncodedRecord;

import java.util.List;

/**
 * PMML CompoundPredicate: and, or and xor in three-valued logic; surrogate takes its first
 * predicate, and when that is Unknown, SurrogateTrue if a later one is True.
 */
public class CompoundPredicate implements ScorePredicate {

	private final CompoundBooleanOperator booleanOperator;
	private final List<ScorePredicate> predicates;

	public CompoundPredicate(CompoundBooleanOperator booleanOperator, List<ScorePredicate> predicates) {
		this.booleanOperator = booleanOperator;
		this.predicates = predicates;
	}

	@Override
	public PredicateResult evaluate(EncodedRecord record) {
		switch (booleanOperator) {
		case and: {
			// With no children, and gives True, or gives False and xor gives False, since each
			// starts from that value.
			PredicateResult result = PredicateResult.True;
			for (ScorePredicate p : predicates) {
				PredicateResult r = p.evaluate(record);
				// A False child settles the and at once. SurrogateTrue counts as true here, being
				// neither False nor Unknown: True, Unknown, True gives Unknown, while True,
				// Unknown, False gives False.
				if (r == PredicateResult.False) {
					return PredicateResult.False;
				}
				if (r == PredicateResult.Unknown) {
					result = PredicateResult.Unknown;
				}
			}
			return result;
		}
		case or: {
			PredicateResult result = PredicateResult.False;
			for (ScorePredicate p : predicates) {
				PredicateResult r = p.evaluate(record);
				// SurrogateTrue from a child is turned into plain True. False, Unknown, False
				// gives Unknown.
				if (r == PredicateResult.True || r == PredicateResult.SurrogateTrue) {
					return PredicateResult.True;
				}
				if (r == PredicateResult.Unknown) {
					result = PredicateResult.Unknown;
				}
			}
			return result;
		}
		case xor: {
			boolean value = false;
			for (ScorePredicate p : predicates) {
				PredicateResult r = p.evaluate(record);
				// Xor cannot be known with any unknown input, so the first Unknown ends the loop.
				if (r == PredicateResult.Unknown) {
					return PredicateResult.Unknown;
				}
				// True and SurrogateTrue both flip the parity: True, False, SurrogateTrue gives
				// False.
				value ^= (r != PredicateResult.False);
			}
			return PredicateResult.of(value);
		}
		// Only surrogate reaches this branch; it needs at least one child, since get(0) on an
		// empty list throws.
		default: {
			PredicateResult first = predicates.get(0).evaluate(record);
			if (first != PredicateResult.Unknown) {
				return first;
			}
			for (int s = 1; s < predicates.size(); s++) {
				PredicateResult r = predicates.get(s).evaluate(record);
				if (r != PredicateResult.Unknown) {
					// A later True or SurrogateTrue both come back as SurrogateTrue, marking a
					// result reached through a fallback.
					return r == PredicateResult.False ? PredicateResult.False : PredicateResult.SurrogateTrue;
				}
			}
			return PredicateResult.Unknown;
		}
		}
	}

	/**
	 * Evaluates only the surrogate at the given level.
	 */
	public PredicateResult evaluateSurrogate(EncodedRecord record, int level) {
		// Level 0 is the primary predicate; a level past the last child gives Unknown instead of
		// an exception.
		if (level >= predicates.size()) {
			return PredicateResult.Unknown;
		}
		return predicates.get(level).evaluate(record);
	}

	public CompoundBooleanOperator getBooleanOperator() {
		return booleanOperator;
	}

	public List<ScorePredicate> getPredicates() {
		return predicates;
	}

	@Override
	public PredicateType getPredicateType() {
		return PredicateType.CompoundPredicate;
	}
}
