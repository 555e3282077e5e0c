/*
 * Turns the sorted input records into a channel of pattern-match results. init must be called
 * first to store the input channel, variable list, settings and pattern model. getResultChannel
 * then builds the output data model and a channel whose iterator drives a PatternMatch over the
 * input and hands out its records one at a time.
 */
package com.qualara.ac.ebtspescore.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.algorithm.PatternMatch;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.setting.CompareMethod;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The score reducer: over the records sorted by entity and time, the best matching patterns of
 * each entity, one record each: entity ID, pattern ID, and the pattern's confidence or support.
 */
public class ReducerProcess
{
	private RecordChannel input;
	private VarList varList;
	private Setting setting;
	private PatternXMLParse xmlParser;

	public void init(RecordChannel input, VarList varList, Setting setting, PatternXMLParse xmlParser)
	{
		this.input = input;
		this.varList = varList;
		this.setting = setting;
		this.xmlParser = xmlParser;
	}

	public RecordChannel getResultChannel()
	{
		// The output's first field copies the name, measure and storage of the input field at the
		// entity ID position that the settings give.
		final Field id = input.getDataModel().getFields().getField(setting.getIdInd());
		final String measure = setting.getMethod() == CompareMethod.CONFIDENCE ? "Confidence" : "Support";
		final DataModel dataModel = new DataModel()
		{
			{
				fields = new Fields(new Field(id.getName(), id.getMeasure(), id.getStorage(), Role.INPUT),
						new Field("PatternID", Measure.NOMINAL, Storage.INT, Role.INPUT),
						new Field(measure, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
			}
		};
		return new RecordChannel()
		{
			@Override
			public String getName()
			{
				return "scoreResults";
			}

			@Override
			public DataModel getDataModel()
			{
				return dataModel;
			}

			@Override
			public RecordIterator getRecordIterator()
			{
				// Each call starts a new PatternMatch over a fresh input iterator, so separate
				// iterators share no progress.
				final PatternMatch match = new PatternMatch(setting, varList, input.getRecordIterator(), xmlParser);
				return new RecordIterator()
				{
					private List<Record> batch = new ArrayList<Record>();
					private boolean done = false;

					@Override
					public boolean hasNext()
					{
						// Pulls result lists from findPatterns until one holds records. A null or
						// empty list ends the iteration for good, and hasNext stays false after
						// that.
						while (batch.isEmpty() && !done)
						{
							List<Record> l = match.findPatterns();
							if (l == null || l.isEmpty())
							{
								done = true;
							}
							else
							{
								batch.addAll(l);
							}
						}
						return !batch.isEmpty();
					}

					@Override
					public Record next()
					{
						// Meant to follow a true hasNext; with the batch empty,
						// ArrayList.remove(0) throws IndexOutOfBoundsException.
						return batch.remove(0);
					}

					@Override
					public float getProgress()
					{
						// Only two values: 0.5 while more lists may come, and 1.0 once
						// findPatterns has run dry.
						return done ? 1.0f : 0.5f;
					}
				};
			}
		};
	}
}
