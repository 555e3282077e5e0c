/*
 * Builds what each PPM job needs from the framework: the map output channel, the reducer and the
 * finalizer. For most jobs, createMapOutput parses the settings and asks ResultFactory for the
 * job's map result. It initializes that result from the shared data, feeds it each row that
 * FilterRecordIterator passes, and then exposes the collected records as one channel named
 * "mapResultsChannel" in the job's data model. The regression fit instead wraps its per-task
 * results map directly with createFitRegMapOutput.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.ppm.mr.results.PPMMapResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.ac.ppm.settings.SettingParser;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the map output, reducer and finalizer of each PPM job.
 */
public class PPMMapReduceFactory {

	/** @return the one channel of the tasks' regression sums, by task id */
	public static Traversable<? extends RecordChannel> createFitRegMapOutput(Map<String, ACSerializable> results) {
		return AFUtils.toTraversable(RecordChannelHelper.generateCustomRecordChannelMultiChunks(
				"mapResultsChannel", results));
	}

	/**
	 * Runs the job's map work over the valid records of the task.
	 *
	 * @return one channel of the job's records, in the job's data model
	 */
	public static Traversable<? extends RecordChannel> createMapOutput(RecordIterator dataIter, DataInput sharedData,
			VarList varList, MutableParameters parameters, MapReduceJob mrJob) {
		PPMSettings settings = new SettingParser(varList, parameters).parse();
		PPMMapResult mapResult = ResultFactory.generateMapResult(mrJob);
		try {
			mapResult.init(varList, settings, sharedData);
		} catch (IOException e) {
			// A failed read of the shared data is rethrown unchecked as a serialization error,
			// which stops the task.
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		// With no input iterator the task still returns a channel, holding whatever getRecords
		// yields for an untouched result.
		if (dataIter != null) {
			FilterRecordIterator rows = new FilterRecordIterator(dataIter, varList);
			while (rows.hasNext()) {
				mapResult.update(rows.next());
			}
		}
		// The records are gathered once, here; each getRecordIterator call makes a fresh iterator
		// over this same list, so the channel can be read more than once.
		final List<Record> records = mapResult.getRecords();
		final DataModel dataModel = ResultFactory.createDataModel(mrJob, varList, settings);
		RecordChannel channel = new RecordChannel() {
			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}

			@Override
			public RecordIterator getRecordIterator() {
				final Iterator<Record> it = records.iterator();
				return new RecordIterator() {
					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public Record next() {
						return it.next();
					}

					@Override
					public float getProgress() {
						// Progress is coarse: 0.5 while any record remains and 1.0 once the list
						// is used up.
						return it.hasNext() ? 0.5f : 1.0f;
					}
				};
			}
		};
		return AFUtils.toTraversable(channel);
	}

	public static Reducer createReducer(String jobName) {
		// A null name gives a null job; a name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return new PPMReducer(MapReduceJob.fromString(jobName));
	}

	public static Finalizer createFinalizer(String jobName) {
		return new PPMFinalizer(MapReduceJob.fromString(jobName));
	}
}
