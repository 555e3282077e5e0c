/*
 * Collects the cut-point rule found for each event type's values, keyed by event type code, and
 * the event type codes found without a valid value. Partial results from several reducers are
 * combined with merge. validate rejects a result that has no rules. writeObject and readObject
 * move the message, then the rules, then the invalid codes, in that order.
 */
package com.qualara.ac.ebtspe.mr.reducer.valuediscret;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Result of the event value discretization job: a rule for each event type seen, by event type
 * code, and the event types that hold no valid value.
 */
public class EventValueDiscretResult extends ReducerResult
{
	/**
	 * TreeMap keeps the codes ascending, so the rules are serialized in code order. A second rule
	 * for the same code replaces the first.
	 */
	private Map<Integer, DiscreteRule> discreteRules = new TreeMap<Integer, DiscreteRule>();
	/**
	 * May hold duplicates, since neither addInvalidEventType nor merge checks for a code already
	 * present.
	 */
	private List<Integer> invalidEventType = new ArrayList<Integer>();

	public Map<Integer, DiscreteRule> getDiscreteRules()
	{
		return discreteRules;
	}

	public List<Integer> getInvalidEventType()
	{
		return invalidEventType;
	}

	public void addRule(DiscreteRule rule)
	{
		discreteRules.put(rule.getTypeOfValue(), rule);
	}

	public void addInvalidEventType(int type)
	{
		invalidEventType.add(type);
	}

	/**
	 * On a shared event type code the rule from other wins, because putAll overwrites. Invalid
	 * codes are appended, so a code listed in both results appears twice.
	 */
	public void merge(EventValueDiscretResult other)
	{
		discreteRules.putAll(other.discreteRules);
		invalidEventType.addAll(other.invalidEventType);
		message.merge(other.message);
	}

	/**
	 * @throws ACException when no event type has a rule
	 */
	public void validate()
	{
		if (discreteRules.isEmpty())
		{
			throw new ACException(Messages.NO_ENOUGH_VALID_RECORD);
		}
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		writeMessage(out);
		// Only the rule values are written. readObject rebuilds the keys from each rule's
		// getTypeOfValue, so the key and the rule's own type must agree.
		ACSerializationUtils.writeObjectList(DiscreteRule.class, new ArrayList<DiscreteRule>(discreteRules.values()), out);
		ACSerializationUtils.writeIntList(invalidEventType, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		readMessage(in);
		// Clearing first keeps rules from an earlier use of this object from surviving the read.
		discreteRules.clear();
		for (DiscreteRule r : ACSerializationUtils.readObjectArrayList(DiscreteRule.class, in))
		{
			addRule(r);
		}
		// Replaces the list object rather than refilling it, so a reference taken earlier from
		// getInvalidEventType no longer sees the current codes.
		invalidEventType = ACSerializationUtils.readIntArrayList(in);
		return this;
	}
}
