package com.qualara.ac.ebtspescore.base;

/**
 * An event of a pattern or of an entity: its event type code, event value category (-1 without
 * values) and time interval category after the first event (-1 for the first event).
 */
public class Node
{
	private int eventType;
	private int eventValue;
	private int timeInterval;

	public Node(int eventType, int eventValue)
	{
		this(eventType, eventValue, -1);
	}

	public Node(int eventType, int eventValue, int timeInterval)
	{
		this.eventType = eventType;
		this.eventValue = eventValue;
		this.timeInterval = timeInterval;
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

	public boolean matches(Node other)
	{
		return eventType == other.eventType && eventValue == other.eventValue && timeInterval == other.timeInterval;
	}
}
