/*
 * Groups the finite event values by encoded event type and skips records whose type is missing.
 * Types are then handled in ascending order. A type with no finite value is marked invalid. Any
 * other type gets an equal-frequency rule with the setting's bin count, tagged with the type code.
 * It reuses the inherited equalFrequencyRule, and its own result field hides the parent's.
 */
package com.qualara.ac.ebtspe.mr.reducer;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.ebtspe.mr.reducer.valuediscret.EventValueDiscretResult;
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
 * The event value discretization job, over the records of some event types: for each event type,
 * equal frequency cut points of its continuous event values.
 */
public class ValueDiscretProcessor extends TimeDiscretProcessor
{
	private EventValueDiscretResult result = new EventValueDiscretResult();

	@Override
	protected void processData()
	{
		Map<Integer, List<Double>> byType = new TreeMap<Integer, List<Double>>();
		RecordIterator it = recordChannel.getRecordIterator();
		while (it.hasNext())
		{
			Record r = it.next();
			double type = encodeEventType(r);
			if (MissingValue.isMissing(type))
			{
				continue;
			}
			List<Double> l = byType.get((int) type);
			if (l == null)
			{
				// The list is created before the value is checked. A type whose values are all NaN
				// or infinite still appears, with an empty list, and ends up invalid.
				byType.put((int) type, l = new ArrayList<Double>());
			}
			double v = getEventValue(r);
			if (!Double.isNaN(v) && !Double.isInfinite(v))
			{
				l.add(v);
			}
		}
		for (Map.Entry<Integer, List<Double>> e : byType.entrySet())
		{
			if (e.getValue().isEmpty())
			{
				result.addInvalidEventType(e.getKey());
			}
			else
			{
				// equalFrequencyRule sorts the list in place.
				result.addRule(equalFrequencyRule(e.getValue(), setting.getEventValueNumBins(), e.getKey()));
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
