/*
 * Mines one round of patterns over input sorted by entity and time. processData collects the
 * forest's depth-1 nodes as roots, splits the input into runs of one entity each, and passes each
 * run to processEntity. processEntity encodes each event's type, value category and time. From
 * every start position it walks down from matching roots along consecutive events. A walk that
 * reaches pendingDepth counts a match for that node. Counts go into result per entity, and
 * entities with no match are recorded as inactive. encodeEventValue and timeInterval are also used
 * by DataOutputProcessor.
 */
package com.qualara.ac.ebtspe.mr.reducer;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.PatternForest;
import com.qualara.ac.ebtspe.algorithm.PatternMatchInfo;
import com.qualara.ac.ebtspe.mr.reducer.patternmining.PatternMiningResult;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A pattern mining round, over the records of some entities sorted by entity and time: for each
 * pending node of the forest, the entities whose consecutive events hold the node's pattern, and
 * how often.
 */
public class PatternMiningProcessor extends DataProcessor
{
	private PatternMiningResult result = new PatternMiningResult();
	private Transformer transformer;
	private DiscreteRule timeRule;
	private List<PatternForest.Node> roots = new ArrayList<PatternForest.Node>();
	private int pendingDepth;

	@Override
	protected void processData()
	{
		PatternForest forest = jobShareData.getPatternForest();
		// A node is counted when a walk reaches it at this depth. For example, a maximum tree
		// depth of 2 gives 3, so events s, s+1 and s+2 must match a root, its child and a
		// grandchild.
		pendingDepth = forest.getMaxTreeDepth() + 1;
		for (PatternForest.Node n : forest.getNodes())
		{
			if (n.getDepth() == 1)
			{
				roots.add(n);
			}
		}
		RecordIterator it = recordChannel.getRecordIterator();
		List<Record> entity = new ArrayList<Record>();
		while (it.hasNext())
		{
			Record r = it.next();
			// An entity ends when the ID differs from the first record buffered. The last run is
			// processed after the loop; empty input leaves an empty list, which processEntity
			// ignores.
			if (!entity.isEmpty() && entity.get(0).getField(entityIDValueIndex).compareTo(r.getField(entityIDValueIndex)) != 0)
			{
				processEntity(entity);
				entity.clear();
			}
			entity.add(r);
			// Tracks the minimum and maximum event time over all records, entity boundaries aside,
			// only when the job asks for it.
			if (jobShareData.isComputeMinMaxTime())
			{
				result.updateTime(getEventTime(r));
			}
		}
		processEntity(entity);
	}

	/**
	 * @return the event value category of the record under the rule of its event type or the
	 *         event value's encoder; -1 without event values and -2 for none
	 */
	protected int encodeEventValue(Record r, int eventType)
	{
		// -1 means there is no event value field. -2 means the event type has no rule, or the
		// encoder gives a missing value.
		if (!setting.hasEventValueField())
		{
			return -1;
		}
		Map<Integer, DiscreteRule> rules = jobShareData.getEventValueDiscreteRules();
		if (rules != null)
		{
			DiscreteRule rule = rules.get(eventType);
			return rule == null ? -2 : rule.discretize(getEventValue(r));
		}
		double v = eventValueEncoder.encodeConst(r.getField(eventValueValueIndex));
		return MissingValue.isMissing(v) ? -2 : (int) v;
	}

	/** @return the time interval category of a time after the first event */
	protected int timeInterval(double gap)
	{
		// The transformer and rule are fetched on the first call and reused on every later call.
		if (transformer == null)
		{
			transformer = Transformer.newInstance(jobShareData.getTimeIntervalTransMethod());
			timeRule = jobShareData.getTimeIntervlDiscreteRule();
		}
		return timeRule.discretize(transformer.transform(gap));
	}

	private void processEntity(List<Record> records)
	{
		int n = records.size();
		if (n == 0)
		{
			return;
		}
		int[] et = new int[n];
		int[] ev = new int[n];
		double[] time = new double[n];
		for (int i = 0; i < n; i++)
		{
			double t = encodeEventType(records.get(i));
			et[i] = MissingValue.isMissing(t) ? -2 : (int) t;
			ev[i] = encodeEventValue(records.get(i), et[i]);
			time[i] = getEventTime(records.get(i));
		}
		// Keyed by node ID in ascending order, so matches are added to the result in node ID
		// order.
		Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (int s = 0; s < n; s++)
		{
			for (PatternForest.Node root : roots)
			{
				if (root.getPattern().getEventType() == et[s] && root.getPattern().getEventValue() == ev[s])
				{
					walk(root, s, 1, et, ev, time, counts);
				}
			}
		}
		// The entity ID is encoded from the run's first record. All records in the run share that
		// ID.
		int entityID = (int) encodeEntityID(records.get(0));
		// Only entities with no match at all are inactive. An entity with any match is never
		// listed here.
		if (counts.isEmpty())
		{
			result.addInactiveEntityID(entityID);
		}
		for (Map.Entry<Integer, Integer> e : counts.entrySet())
		{
			result.addMatch(e.getKey(), new PatternMatchInfo(entityID, e.getValue()));
		}
	}

	private void walk(PatternForest.Node node, int s, int depth, int[] et, int[] ev, double[] time,
			Map<Integer, Integer> counts)
	{
		if (depth == pendingDepth)
		{
			Integer c = counts.get(node.getPattern().getNodeID());
			counts.put(node.getPattern().getNodeID(), c == null ? 1 : c + 1);
			return;
		}
		// At depth d, the next event is s+d, and its interval is measured from the start event s,
		// not from the event before. For example, times 0, 4 and 10 give gaps 4 and 10 for depths
		// 1 and 2.
		int next = s + depth;
		if (next >= et.length)
		{
			return;
		}
		int ti = timeInterval(time[next] - time[s]);
		for (PatternForest.Node child : node.getChildren())
		{
			if (child.getPattern().getEventType() == et[next] && child.getPattern().getEventValue() == ev[next]
					&& child.getPattern().getTimeInterval() == ti)
			{
				walk(child, s, depth + 1, et, ev, time, counts);
			}
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getResult()
	{
		// Attaches the gathered messages before the result is wrapped in the custom channel.
		result.setMessage(msg);
		return AFUtils.toTraversable(new RecordChannel[] {
				RecordChannelHelper.generateCustomRecordChannel("ebtspeResult", "result", result) });
	}
}
