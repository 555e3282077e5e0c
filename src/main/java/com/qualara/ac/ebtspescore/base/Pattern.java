package com.qualara.ac.ebtspescore.base;

import java.util.List;

/**
 * A pattern of the model: its events, first event first, with its vertical support and its
 * confidence (the share of the entities holding all but its last event that hold it all).
 */
public class Pattern
{
	private int patternId;
	private double vsupport;
	private double confidence;
	private List<Node> nodes;

	public Pattern(int patternId, double vsupport, double confidence, List<Node> nodes)
	{
		this.patternId = patternId;
		this.vsupport = vsupport;
		this.confidence = confidence;
		this.nodes = nodes;
	}

	public int getPatternId()
	{
		return patternId;
	}

	public double getVsupport()
	{
		return vsupport;
	}

	public double getConfidence()
	{
		return confidence;
	}

	public int getLength()
	{
		return nodes.size();
	}

	/**
	 * @param entityNodes an entity's latest events, oldest first, the time intervals after the
	 *            oldest
	 * @return whether the events are all but the last event of the pattern, so that the pattern's
	 *         last event is the one to expect next
	 */
	public boolean isMatch(List<Node> entityNodes)
	{
		if (entityNodes.size() != nodes.size() - 1)
		{
			return false;
		}
		for (int i = 0; i < nodes.size() - 1; i++)
		{
			if (!nodes.get(i).matches(entityNodes.get(i)))
			{
				return false;
			}
		}
		return true;
	}
}
