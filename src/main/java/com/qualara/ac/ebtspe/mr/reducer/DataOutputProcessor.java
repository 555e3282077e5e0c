/*
 * Replaces the pattern mining pass. Every input record is copied into memory with one or two extra
 * columns added. getResult then serves that list as one channel. It reuses the inherited helpers
 * encodeEventValue and timeInterval. run must finish before the records are read, because the
 * iterator walks the out list.
 */
package com.qualara.ac.ebtspe.mr.reducer;

import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The data output job, over the records of some entities sorted by entity and time: each record
 * with its event value category (when there are event values) and the category of its time
 * interval after the entity's event before (missing for an entity's first event).
 */
public class DataOutputProcessor extends PatternMiningProcessor
{
	private List<Record> out = new ArrayList<Record>();

	@Override
	protected void processData()
	{
		RecordIterator it = recordChannel.getRecordIterator();
		DataVal lastEntity = null;
		double lastTime = 0.0d;
		// With event value categories, two columns are added; otherwise only one. For example, a
		// 5-field record becomes 7 fields: the value category at position 5 and the interval
		// category at position 6.
		boolean withValue = numberOfEventValueCats() > 0;
		while (it.hasNext())
		{
			final Record r = it.next();
			DataVal entity = r.getField(entityIDValueIndex);
			double time = getEventTime(r);
			final DataVal[] vals = new DataVal[r.getNumFields() + (withValue ? 2 : 1)];
			for (int i = 0; i < r.getNumFields(); i++)
			{
				vals[i] = r.getField(i);
			}
			if (withValue)
			{
				double t = encodeEventType(r);
				// A missing event type gives -2. Any negative category (-1 or -2) is stored as a
				// null value.
				int ev = MissingValue.isMissing(t) ? -2 : encodeEventValue(r, (int) t);
				vals[vals.length - 2] = ev < 0 ? IntVal.makeNull() : new IntVal(ev);
			}
			// The interval is computed only when the record has the same entity as the one before,
			// so input must be sorted by entity. For example, entity A at times 10 and 25 gives
			// the category of gap 15 on its second record. The first record of each entity gets
			// null.
			vals[vals.length - 1] = lastEntity != null && lastEntity.compareTo(entity) == 0
					? new IntVal(timeInterval(time - lastTime)) : IntVal.makeNull();
			// Updated on every record, so the next gap is always measured from the record just
			// before.
			lastEntity = entity;
			lastTime = time;
			out.add(new Record()
			{
				@Override
				public DataVal getField(int pos)
				{
					return vals[pos];
				}

				@Override
				public int getNumFields()
				{
					return vals.length;
				}
			});
		}
	}

	/**
	 * With per-type rules, returns the largest category count over all event types. Without rules,
	 * returns the encoder's category count. Returns 0 when there is no event value field.
	 */
	private int numberOfEventValueCats()
	{
		int n = 0;
		if (setting.hasEventValueField())
		{
			if (jobShareData.getEventValueDiscreteRules() != null)
			{
				for (DiscreteRule rule : jobShareData.getEventValueDiscreteRules().values())
				{
					n = Math.max(n, rule.getNumberOfCats());
				}
			}
			else
			{
				n = eventValueEncoder.getNumOfCategories();
			}
		}
		return n;
	}

	@Override
	public Traversable<? extends RecordChannel> getResult()
	{
		// Column widths depend on the event value category count and the time interval rule's
		// category count, so the time rule must be set by this point.
		final DataModel dataModel = OutputFactory.createDataModel(
				OutputFactory.getSortConfig(setting, varList.size()), varList, numberOfEventValueCats(),
				jobShareData.getTimeIntervlDiscreteRule().getNumberOfCats());
		return AFUtils.toTraversable(new RecordChannel[] { new RecordChannel()
		{
			@Override
			public String getName()
			{
				return "discretData";
			}

			@Override
			public DataModel getDataModel()
			{
				return dataModel;
			}

			@Override
			public RecordIterator getRecordIterator()
			{
				// Every iterator replays the same buffered list from the start. Progress is always
				// complete because the data is already in memory.
				final Iterator<Record> it = out.iterator();
				return new RecordIterator()
				{
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}

					@Override
					public Record next()
					{
						return it.next();
					}

					@Override
					public float getProgress()
					{
						return 1.0f;
					}
				};
			}
		} });
	}
}
