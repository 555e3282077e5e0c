package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Cuts a continuous value into categories: category i holds the values from cut point i-1
 * (included) up to cut point i (excluded), so n cut points give n+1 categories. A rule of an event
 * value belongs to one event type (typeOfValue); the time interval rule has type -1.
 */
public class DiscreteRule implements ACSerializable
{
	private double[] cutPoints = new double[0];
	private int typeOfValue = -1;

	public DiscreteRule()
	{
	}

	public DiscreteRule(double[] cutPoints)
	{
		this(cutPoints, -1);
	}

	public DiscreteRule(double[] cutPoints, int typeOfValue)
	{
		this.cutPoints = cutPoints == null ? new double[0] : cutPoints.clone();
		this.typeOfValue = typeOfValue;
	}

	public int discretize(double value)
	{
		int cat = 0;
		while (cat < cutPoints.length && value >= cutPoints[cat])
		{
			cat++;
		}
		return cat;
	}

	public int getNumberOfCats()
	{
		return cutPoints.length + 1;
	}

	public int getTypeOfValue()
	{
		return typeOfValue;
	}

	public double[] getCutPoints()
	{
		return cutPoints;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		ACSerializationUtils.writeDoubleArray(cutPoints, out);
		out.writeInt(typeOfValue);
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		cutPoints = ACSerializationUtils.readDoubleArray(in);
		typeOfValue = in.readInt();
		return this;
	}
}
