package com.qualara.ac.ebtspe.algorithm;

/**
 * One entity that holds a pattern, with the number of times it holds it.
 */
public class PatternMatchInfo
{
	private int entityID;
	private int count;

	public PatternMatchInfo(int entityID, int count)
	{
		this.entityID = entityID;
		this.count = count;
	}

	public int getEntityID()
	{
		return entityID;
	}

	public int getCount()
	{
		return count;
	}
}
