/*
 * Holds what the time discretization job found: the time interval rule, encoders for the entity
 * ID, event type and event value, and the chosen transformation. writeObject writes the messages,
 * the rule, the three encoders and the transformation's name in that order. readObject reads them
 * back in the same order.
 */
package com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Result of the time discretization job: the time interval rule (null when the user gave the cut
 * points), the categories of the entity ID, event type and categorical event value found in the
 * data, and the transformation of the time intervals.
 */
public class TimeDiscretResult extends ReducerResult
{
	/**
	 * Every field stays null until set. The rule is set only when the job computes cut points.
	 */
	private DiscreteRule discreteRule = null;
	private Encoder entityIDVarEncoder = null;
	private Encoder eventTypeVarEncoder = null;
	private Encoder eventValueVarEncoder = null;
	private BestTransformation bestTransform = null;

	public DiscreteRule getDiscreteRule()
	{
		return discreteRule;
	}

	public void setDiscreteRule(DiscreteRule discreteRule)
	{
		this.discreteRule = discreteRule;
	}

	public Encoder getEntityIDVarEncoder()
	{
		return entityIDVarEncoder;
	}

	public Encoder getEventTypeVarEncoder()
	{
		return eventTypeVarEncoder;
	}

	public Encoder getEventValueVarEncoder()
	{
		return eventValueVarEncoder;
	}

	/**
	 * The event value encoder may be null when the data has no categorical event values.
	 */
	public void setEncoders(Encoder entityID, Encoder eventType, Encoder eventValue)
	{
		this.entityIDVarEncoder = entityID;
		this.eventTypeVarEncoder = eventType;
		this.eventValueVarEncoder = eventValue;
	}

	public BestTransformation getBestTransform()
	{
		return bestTransform;
	}

	public void setBestTransform(BestTransformation bestTransform)
	{
		this.bestTransform = bestTransform;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		writeMessage(out);
		ACSerializationUtils.writeObject(DiscreteRule.class, discreteRule, out);
		Encoder.write(entityIDVarEncoder, out);
		Encoder.write(eventTypeVarEncoder, out);
		Encoder.write(eventValueVarEncoder, out);
		// A missing transformation is written as an empty name, which readObject turns back into
		// null.
		out.writeUTF(bestTransform == null ? "" : bestTransform.getTransMethod().name());
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		readMessage(in);
		discreteRule = ACSerializationUtils.readObject(DiscreteRule.class, in);
		entityIDVarEncoder = Encoder.read(in);
		eventTypeVarEncoder = Encoder.read(in);
		eventValueVarEncoder = Encoder.read(in);
		String m = in.readUTF();
		// Any other name must match a Transformer.Method constant; otherwise valueOf throws
		// IllegalArgumentException.
		bestTransform = m.isEmpty() ? null : new BestTransformation(Transformer.Method.valueOf(m));
		return this;
	}
}
