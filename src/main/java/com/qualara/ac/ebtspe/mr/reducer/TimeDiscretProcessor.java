package com.qualara.ac.ebtspe.mr.reducer;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.BestTransformation;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.TimeDiscretResult;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * The time discretization job, over all records sorted by entity and time: the categories of the
 * entity ID, the event type and a categorical event value, the time intervals between an entity's
 * consecutive events, their most symmetric transformation (when it is automatic) and equal
 * frequency cut points of the transformed intervals (when the user gave none).
 */
public class TimeDiscretProcessor extends DataProcessor
{
	private TimeDiscretResult result = new TimeDiscretResult();

	@Override
	protected void processData()
	{
		TreeSet<DataVal> entities = new TreeSet<DataVal>();
		TreeSet<DataVal> types = new TreeSet<DataVal>();
		TreeSet<DataVal> values = new TreeSet<DataVal>();
		List<Double> intervals = new ArrayList<Double>();
		DataVal lastEntity = null;
		double lastTime = 0.0d;
		RecordIterator it = recordChannel.getRecordIterator();
		while (it.hasNext())
		{
			Record r = it.next();
			DataVal entity = r.getField(entityIDValueIndex);
			double time = getEventTime(r);
			if (lastEntity != null && lastEntity.compareTo(entity) == 0)
			{
				intervals.add(time - lastTime);
			}
			lastEntity = entity;
			lastTime = time;
			entities.add(entity);
			types.add(r.getField(eventTypeValueIndex));
			if (setting.hasEventValueField() && setting.isEventValueCatVar())
			{
				values.add(r.getField(eventValueValueIndex));
			}
		}
		result.setEncoders(new CategoricalEncoder(new ArrayList<DataVal>(entities)),
				new CategoricalEncoder(new ArrayList<DataVal>(types)),
				values.isEmpty() ? null : new CategoricalEncoder(new ArrayList<DataVal>(values)));

		Transformer.Method method = setting.isTimeIntervalTransAuto()
				? BestTransformation.find(intervals).getTransMethod()
				: setting.getTimeIntervalTransMethod();
		result.setBestTransform(new BestTransformation(method));
		if (setting.isTimeIntervalPersist())
		{
			Transformer t = Transformer.newInstance(method);
			List<Double> transformed = new ArrayList<Double>();
			for (double d : intervals)
			{
				transformed.add(t.transform(d));
			}
			result.setDiscreteRule(equalFrequencyRule(transformed, setting.getTimeIntervalNumBins(), -1));
		}
	}

	/**
	 * Cuts the values into numBins groups of equal frequency: the candidate cut points are the
	 * values at ranks n/k, 2n/k, ..., and a candidate is kept when it is above the smallest value
	 * and the cut point kept before it, so that no category is empty.
	 */
	DiscreteRule equalFrequencyRule(List<Double> values, int numBins, int type)
	{
		if (values.isEmpty())
		{
			return new DiscreteRule(new double[0], type);
		}
		Collections.sort(values);
		int n = values.size();
		double[] candidates = new double[numBins - 1];
		List<Integer> states = new ArrayList<Integer>();
		double last = values.get(0);
		for (int j = 1; j < numBins; j++)
		{
			candidates[j - 1] = values.get(j * n / numBins);
			if (candidates[j - 1] > last)
			{
				states.add(j - 1);
				last = candidates[j - 1];
			}
		}
		states.add(candidates.length);
		int[] s = new int[states.size()];
		for (int i = 0; i < s.length; i++)
		{
			s[i] = states.get(i);
		}
		return createDiscreteRule(s, candidates, type);
	}

	@Override
	public Traversable<? extends RecordChannel> getResult()
	{
		result.setMessage(msg);
		return AFUtils.toTraversable(new RecordChannel[] {
				RecordChannelHelper.generateCustomRecordChannel("ebtspeResult", "result", result) });
	}
}
