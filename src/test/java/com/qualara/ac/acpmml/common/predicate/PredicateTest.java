/*
 * Checks the results that simple, set, compound, constant and surrogate predicates return when
 * evaluated against one encoded record in which x is 2 and y is missing. Results are True, False,
 * Unknown and SurrogateTrue. JUnit builds a new instance for each test, and the instance's field
 * initializers and initializer block run in declaration order. So the record is encoded before any
 * test runs, and the predicates only read it.
 */
package com.qualara.ac.acpmml.common.predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/** Each kind of predicate, on x = 2 and a missing y, in three-valued logic. */
class PredicateTest {

	/**
	 * Builds a continuous real variable through an anonymous subclass whose initializer sets its
	 * fields, then gives it the value index 0 or 1 that matches the slot the test fills in the
	 * ScoreRecord below.
	 */
	private static Variable field(final String fieldName, int index) {
		Variable v = new Variable() {
			{
				name = fieldName;
				storage = VariableStorage.Real;
				mLevel = MeasureLevel.Continuous;
			}
		};
		v.setValueIndex(index);
		return v;
	}

	private final Variable x = field("x", 0);
	private final Variable y = field("y", 1);
	/**
	 * Declaration order matters here: x and y must exist before this record is built, and the
	 * record must exist before the initializer block below encodes into it.
	 */
	private final EncodedRecord record = new EncodedRecord(Arrays.asList(x, y), new MissingOutlierHandler());

	{
		// Slot 0 holds x = 2.0 and slot 1 a null real, which the tests expect to turn ordinary
		// comparisons on y into Unknown.
		ScoreRecord r = new ScoreRecord(2);
		r.setField(0, new RealVal(2.0));
		r.setField(1, RealVal.makeNull());
		record.encode(r, false);
	}

	/**
	 * On this record xIs2 is True and xBelow2 False, while yAbove0 is Unknown because y is
	 * missing.
	 */
	private final ScorePredicate xIs2 = new SimplePredicate(x, "equal", 2.0);
	private final ScorePredicate xBelow2 = new SimplePredicate(x, "lessThan", 2.0);
	private final ScorePredicate yAbove0 = new SimplePredicate(y, "greaterThan", 0.0);

	@Test
	void simplePredicateIsUnknownOnMissingExceptForMissingChecks() {
		assertEquals(PredicateResult.True, xIs2.evaluate(record));
		assertEquals(PredicateResult.False, xBelow2.evaluate(record));
		// At the boundary 2 <= 2 holds, unlike lessThan above.
		assertEquals(PredicateResult.True, new SimplePredicate(x, "lessOrEqual", 2.0).evaluate(record));
		assertEquals(PredicateResult.Unknown, yAbove0.evaluate(record));
		// isMissing gives a definite answer on a missing value where other operators give Unknown;
		// its operand is the missing placeholder.
		assertEquals(PredicateResult.True, new SimplePredicate(y, "isMissing", MissingValue.getMissing()).evaluate(record));
		assertEquals(PredicateResult.False, new SimplePredicate(x, "isMissing", MissingValue.getMissing()).evaluate(record));
	}

	@Test
	void simpleSetPredicate() {
		HashSet<Double> set = new HashSet<Double>(Arrays.asList(1.0, 2.0));
		// 2.0 is in {1, 2}, so the true form gives True and the false form False; the missing y
		// stays Unknown.
		assertEquals(PredicateResult.True, new SimpleSetPredicate(x, true, set).evaluate(record));
		assertEquals(PredicateResult.False, new SimpleSetPredicate(x, false, set).evaluate(record));
		assertEquals(PredicateResult.Unknown, new SimpleSetPredicate(y, true, set).evaluate(record));
	}

	@Test
	void compoundPredicatesFollowThreeValuedLogic() {
		// For and, False with Unknown is False because one false operand decides, while True with
		// Unknown stays Unknown.
		assertEquals(PredicateResult.False, compound(CompoundBooleanOperator.and, xBelow2, yAbove0).evaluate(record));
		assertEquals(PredicateResult.Unknown, compound(CompoundBooleanOperator.and, xIs2, yAbove0).evaluate(record));
		// For or, Unknown with True is True, and Unknown with False stays Unknown.
		assertEquals(PredicateResult.True, compound(CompoundBooleanOperator.or, yAbove0, xIs2).evaluate(record));
		assertEquals(PredicateResult.Unknown, compound(CompoundBooleanOperator.or, yAbove0, xBelow2).evaluate(record));
		// xor needs both sides known: True with False gives True, but an Unknown operand makes it
		// Unknown.
		assertEquals(PredicateResult.True, compound(CompoundBooleanOperator.xor, xIs2, xBelow2).evaluate(record));
		assertEquals(PredicateResult.Unknown, compound(CompoundBooleanOperator.xor, xIs2, yAbove0).evaluate(record));
		assertEquals(PredicateResult.True, new ConstantPredicate(true).evaluate(record));
		assertEquals(PredicateResult.False, new ConstantPredicate(false).evaluate(record));
	}

	@Test
	void surrogateFallsBackWhenThePrimaryIsUnknown() {
		// The primary yAbove0 is Unknown, so the result comes from the fallback xIs2 and is marked
		// SurrogateTrue; asking for predicate 1 alone gives its plain True.
		CompoundPredicate surrogate = compound(CompoundBooleanOperator.surrogate, yAbove0, xIs2);
		assertEquals(PredicateResult.SurrogateTrue, surrogate.evaluate(record));
		assertEquals(PredicateResult.True, surrogate.evaluateSurrogate(record, 1));
		// When the primary is known, its False is returned even though the fallback would give
		// True.
		assertEquals(PredicateResult.False, compound(CompoundBooleanOperator.surrogate, xBelow2, xIs2).evaluate(record));
	}

	/**
	 * Keeps the operands in the order given, which matters for surrogate, where the first one is
	 * the primary.
	 */
	private static CompoundPredicate compound(CompoundBooleanOperator op, ScorePredicate... predicates) {
		return new CompoundPredicate(op, Arrays.asList(predicates));
	}
}
