/*
 * Wraps an input channel in a lazy filtering channel. Each pull reads input records until one
 * passes isValid, and project then copies the output-layout fields into a new record. The layout
 * and data model both come from one SortConfig, built from the setting and the variable count. The
 * check uses state in jobShareData: the variable encoders, the user-missing flag and the list of
 * invalid event types. Input is read only when hasNext is called on an iterator from
 * getRecordIterator.
 */
package com.qualara.ac.ebtspe.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.ac.ebtspe.mr.mapper.SortConfig;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

/**
 * Builds the map output of a job: the records whose checked fields hold values, cut to the job's
 * output layout (with the constant key column first when the job has one). Records of event types
 * that the value discretization found invalid are left out.
 */
public class MapOutputBuilder
{
	public static RecordChannel buildOutput(final Setting setting, final RecordChannel input,
			final JobShareData jobShareData, VarList varList)
	{
		final SortConfig sortConfig = OutputFactory.getSortConfig(setting, varList.size());
		final DataModel dataModel = OutputFactory.createDataModel(sortConfig, varList);
		final VarList shared = jobShareData.getVarList();
		final int[] out = sortConfig.getOutVarIndex();
		final int[] check = sortConfig.getCheckVarIndex();
		// Reserves position 0 for the constant key column. For example, with three output
		// variables and a constant key, each record gets four fields and the variables fill
		// positions 1 to 3.
		final int offset = sortConfig.isKey1Const() ? 1 : 0;

		return new RecordChannel()
		{
			@Override
			public String getName()
			{
				return "mapResultsChannel";
			}

			@Override
			public DataModel getDataModel()
			{
				return dataModel;
			}

			@Override
			public RecordIterator getRecordIterator()
			{
				// Each call opens a new input iterator, so every iterator returned here starts
				// from the beginning of the input.
				final RecordIterator it = input.getRecordIterator();
				return new RecordIterator()
				{
					private Record next = null;

					@Override
					public boolean hasNext()
					{
						// Skips invalid records and buffers the first valid one, so repeated
						// hasNext calls consume nothing more. next returns the buffered record and
						// clears it, so it must follow a hasNext that returned true; otherwise it
						// returns null.
						while (next == null && it.hasNext())
						{
							Record rec = it.next();
							if (isValid(rec))
							{
								next = project(rec);
							}
						}
						return next != null;
					}

					@Override
					public Record next()
					{
						Record r = next;
						next = null;
						return r;
					}

					@Override
					public float getProgress()
					{
						return it.getProgress();
					}
				};
			}

			private boolean isValid(Record rec)
			{
				// A check index serves both as the record position and as the index into the
				// shared variable list. An encoder-declared missing value rejects the record only
				// when user-missing checking is on.
				for (int idx : check)
				{
					DataVal v = rec.getField(idx);
					if (v == null || v.isNull())
					{
						return false;
					}
					Encoder e = shared.getVar(idx).getEncoder();
					if (jobShareData.isCheckUserMissing() && e != null && e.isMissingValue(v))
					{
						return false;
					}
				}
				// The event type is encoded only when some type was found invalid. A record whose
				// type encodes as missing is kept.
				if (!jobShareData.getInvalidEventTypeList().isEmpty())
				{
					double et = shared.getVar(setting.getEventTypeVarIdx()).getEncoder()
							.encodeConst(rec.getField(setting.getEventTypeVarIdx()));
					if (!MissingValue.isMissing(et) && jobShareData.getInvalidEventTypeList().contains((int) et))
					{
						return false;
					}
				}
				return true;
			}

			private Record project(final Record rec)
			{
				final DataVal[] vals = new DataVal[out.length + offset];
				if (offset == 1)
				{
					// Every record gets the same constant 0, so they all share one primary key.
					vals[0] = new IntVal(0);
				}
				for (int i = 0; i < out.length; i++)
				{
					vals[i + offset] = rec.getField(out[i]);
				}
				return new Record()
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
				};
			}
		};
	}
}
