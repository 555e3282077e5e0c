package com.qualara.ac.ebtspe.algorithm;

/**
 * One node of the pattern forest: an event of a type (and value category, -1 without values)
 * that comes the time interval category after the pattern's first event (-1 for a first event).
 */
public class Pattern
{
	private int nodeID;
	private int eventType;
	private int eventValue;
	private int timeInterval;

	public Pattern(int nodeID, int eventType, int eventValue, int timeInterval)
	{
		this.nodeID = nodeID;
		this.eventType = eventType;
		this.eventValue = eventValue;
		this.timeInterval = timeInterval;
	}

	public int getNodeID()
	{
		return nodeID;
	}

	public int getEventType()
	{
		return eventType;
	}

	public int getEventValue()
	{
		return eventValue;
	}

	public int getTimeInterval()
	{
		return timeInterval;
	}

	public boolean isETEVTIEquals(Pattern other)
	{
		return eventType == other.eventType && eventValue == other.eventValue
				&& timeInterval == other.timeInterval;
	}

	@Override
	public String toString()
	{
		return nodeID + ":(" + eventType + "," + eventValue + "," + timeInterval + ")";
	}
}
