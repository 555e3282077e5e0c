/*
 * Accumulates one pattern mining round. The reducer adds matches, inactive IDs and times, and
 * merge folds partial results into one. writeObject writes, in fixed order: the messages, the node
 * count, then for each node its ID, list size and entity ID/count pairs, then the inactive list,
 * minimum time and maximum time. readObject reads the same sequence back.
 */
package com.qualara.ac.ebtspe.mr.reducer.patternmining;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ebtspe.algorithm.PatternMatchInfo;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of a pattern mining round: for each pending node of the forest, the entities that hold
 * its pattern; the entities that hold none; and the first and last event time seen.
 */
public class PatternMiningResult extends ReducerResult
{
	private Map<Integer, List<PatternMatchInfo>> patternMatchInfo = new HashMap<Integer, List<PatternMatchInfo>>();
	private List<Integer> inactiveEntityID = new ArrayList<Integer>();
	/**
	 * NaN means no time has been seen yet.
	 */
	private double minTime = Double.NaN;
	private double maxTime = Double.NaN;

	public Map<Integer, List<PatternMatchInfo>> getPatternMatchInfo()
	{
		return patternMatchInfo;
	}

	public List<Integer> getInactiveEntityID()
	{
		return inactiveEntityID;
	}

	public double getMinTime()
	{
		return minTime;
	}

	public double getMaxTime()
	{
		return maxTime;
	}

	public void addMatch(int nodeID, PatternMatchInfo info)
	{
		List<PatternMatchInfo> l = patternMatchInfo.get(nodeID);
		if (l == null)
		{
			patternMatchInfo.put(nodeID, l = new ArrayList<PatternMatchInfo>());
		}
		l.add(info);
	}

	public void addInactiveEntityID(int entityID)
	{
		inactiveEntityID.add(entityID);
	}

	public void updateTime(double time)
	{
		// The first time replaces NaN in both bounds; later times only widen the range.
		minTime = Double.isNaN(minTime) ? time : Math.min(minTime, time);
		maxTime = Double.isNaN(maxTime) ? time : Math.max(maxTime, time);
	}

	public void merge(PatternMiningResult other)
	{
		for (Map.Entry<Integer, List<PatternMatchInfo>> e : other.patternMatchInfo.entrySet())
		{
			for (PatternMatchInfo info : e.getValue())
			{
				addMatch(e.getKey(), info);
			}
		}
		inactiveEntityID.addAll(other.inactiveEntityID);
		// updateTime sets both bounds together, so the other's bounds are either both set or both
		// NaN. For example, this [5, 9] merged with [2, 7] gives [2, 9].
		if (!Double.isNaN(other.minTime))
		{
			updateTime(other.minTime);
			updateTime(other.maxTime);
		}
		message.merge(other.message);
	}

	@Override
	public void writeObject(DataOutput out) throws IOException
	{
		writeMessage(out);
		out.writeInt(patternMatchInfo.size());
		for (Map.Entry<Integer, List<PatternMatchInfo>> e : patternMatchInfo.entrySet())
		{
			out.writeInt(e.getKey());
			out.writeInt(e.getValue().size());
			for (PatternMatchInfo info : e.getValue())
			{
				out.writeInt(info.getEntityID());
				out.writeInt(info.getCount());
			}
		}
		ACSerializationUtils.writeIntList(inactiveEntityID, out);
		out.writeDouble(minTime);
		out.writeDouble(maxTime);
	}

	@Override
	public Object readObject(DataInput in) throws IOException
	{
		readMessage(in);
		// The map is cleared and refilled through addMatch. The inactive list and both times are
		// replaced outright.
		patternMatchInfo.clear();
		int n = in.readInt();
		for (int i = 0; i < n; i++)
		{
			int id = in.readInt();
			int m = in.readInt();
			for (int j = 0; j < m; j++)
			{
				addMatch(id, new PatternMatchInfo(in.readInt(), in.readInt()));
			}
		}
		inactiveEntityID = ACSerializationUtils.readIntArrayList(in);
		minTime = in.readDouble();
		maxTime = in.readDouble();
		return this;
	}
}
