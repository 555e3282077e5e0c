package com.qualara.ac.ebtspe.base;

/**
 * The steps of the model build, in the order the controller runs them.
 */
public enum MapReduceJob
{
	UNKNOW, TIME_DISCRET, VALUE_DISCRET, PATTERN_MINING, DATA_OUTPUT;

	public boolean isUnknownJob()
	{
		return this == UNKNOW;
	}

	public boolean isTimeDiscretJob()
	{
		return this == TIME_DISCRET;
	}

	public boolean isValueDiscretJob()
	{
		return this == VALUE_DISCRET;
	}

	public boolean isPatternMiningJob()
	{
		return this == PATTERN_MINING;
	}

	public boolean isDataOutputJob()
	{
		return this == DATA_OUTPUT;
	}
}
