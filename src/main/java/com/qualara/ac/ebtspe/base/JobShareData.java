/*
 * Carries everything one job's mappers or reducers need as one serializable object: the variable
 * list, the user-missing flag, the time interval rule and its transform method, per-event-type
 * value rules, the event types marked invalid, the min/max time flag, and the pattern forest.
 * Fields are filled through setters on the director side and read through getters after
 * deserialization. writeObject and readObject must list the fields in the same order, because the
 * stream carries no field names to match on.
 */
package com.qualara.ac.ebtspe.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.PatternForest;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.ac.ebtspe.setting.Setting;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the director hands to the mappers or the reducers of a job: the variable list with its
 * encoders, the discretization rules found so far, and the pattern forest being grown.
 */
public class JobShareData implements ACSerializable
{
	private VarList varList = null;
	/**
	 * Defaults to true; setCheckUserMissing copies the value from a Setting rather than taking a
	 * boolean.
	 */
	private boolean checkUserMissing = true;
	private DiscreteRule timeIntervlDiscreteRule = null;
	private Transformer.Method timeIntervalTransMethod = Transformer.Method.NONE;
	/**
	 * Null and empty mean different things here, and serialization keeps them apart with a count
	 * of -1 for null.
	 */
	private Map<Integer, DiscreteRule> eventValueDiscreteRules = null;
	private List<Integer> invalidEventTypeList = new ArrayList<Integer>();
	private boolean computeMinMaxTime = true;
	private PatternForest patternForest = null;

	public VarList getVarList()
	{
		return varList;
	}

	public void setVarList(VarList varList)
	{
		this.varList = varList;
	}

	/** @return whether values that the encoders take as user-missing are left out */
	public boolean isCheckUserMissing()
	{
		return checkUserMissing;
	}

	public void setCheckUserMissing(Setting setting)
	{
		this.checkUserMissing = setting.isCheckUserMissing();
	}

	public DiscreteRule getTimeIntervlDiscreteRule()
	{
		return timeIntervlDiscreteRule;
	}

	public void setTimeIntervlDiscreteRule(DiscreteRule rule)
	{
		this.timeIntervlDiscreteRule = rule;
	}

	public Transformer.Method getTimeIntervalTransMethod()
	{
		return timeIntervalTransMethod;
	}

	public void setTimeIntervalTransMethod(Transformer.Method method)
	{
		this.timeIntervalTransMethod = method;
	}

	public Map<Integer, DiscreteRule> getEventValueDiscreteRules()
	{
		return eventValueDiscreteRules;
	}

	public void setEventValueDiscreteRules(Map<Integer, DiscreteRule> rules)
	{
		this.eventValueDiscreteRules = rules;
	}

	public List<Integer> getInvalidEventTypeList()
	{
		return invalidEventTypeList;
	}

	public void setInvalidEventTypeList(List<Integer> list)
	{
		// A null list is replaced with an empty one, so this field does not become null through
		// the setter.
		this.invalidEventTypeList = list == null ? new ArrayList<Integer>() : list;
	}

	public boolean isComputeMinMaxTime()
	{
		return computeMinMaxTime;
	}

	public void setComputeMinMaxTime(boolean computeMinMaxTime)
	{
		this.computeMinMaxTime = computeMinMaxTime;
	}

	public PatternForest getPatternForest()
	{
		return patternForest;
	}

	public void setPatternForest(PatternForest patternForest)
	{
		this.patternForest = patternForest;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		ACSerializationUtils.writeObject(VarList.class, varList, out);
		out.writeBoolean(checkUserMissing);
		ACSerializationUtils.writeObject(DiscreteRule.class, timeIntervlDiscreteRule, out);
		// The method is stored by constant name and read back with valueOf, so renaming a Method
		// constant makes streams written before the rename unreadable, and an unknown name throws
		// IllegalArgumentException.
		out.writeUTF(timeIntervalTransMethod.name());
		// The count is -1 for a null map and 0 for an empty one; with two rules, 2 is written,
		// followed by two key-and-rule pairs.
		out.writeInt(eventValueDiscreteRules == null ? -1 : eventValueDiscreteRules.size());
		if (eventValueDiscreteRules != null)
		{
			for (Map.Entry<Integer, DiscreteRule> e : eventValueDiscreteRules.entrySet())
			{
				out.writeInt(e.getKey());
				// Each rule is written directly rather than through
				// ACSerializationUtils.writeObject, so every value in the map must be non-null,
				// and readObject must read it directly too.
				e.getValue().writeObject(out);
			}
		}
		ACSerializationUtils.writeIntList(invalidEventTypeList, out);
		out.writeBoolean(computeMinMaxTime);
		ACSerializationUtils.writeObject(PatternForest.class, patternForest, out);
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		varList = ACSerializationUtils.readObject(VarList.class, in);
		checkUserMissing = in.readBoolean();
		timeIntervlDiscreteRule = ACSerializationUtils.readObject(DiscreteRule.class, in);
		timeIntervalTransMethod = Transformer.Method.valueOf(in.readUTF());
		int n = in.readInt();
		// A negative count gives a null map and the loop does not run; a count of 0 gives an empty
		// map.
		eventValueDiscreteRules = n < 0 ? null : new HashMap<Integer, DiscreteRule>();
		for (int i = 0; i < n; i++)
		{
			int key = in.readInt();
			// Mirrors the direct write: a fresh DiscreteRule reads its own cut points and type.
			DiscreteRule rule = new DiscreteRule();
			rule.readObject(in);
			eventValueDiscreteRules.put(key, rule);
		}
		invalidEventTypeList = ACSerializationUtils.readIntArrayList(in);
		computeMinMaxTime = in.readBoolean();
		patternForest = ACSerializationUtils.readObject(PatternForest.class, in);
		return this;
	}
}
