package com.qualara.ac.linear.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.linear.datasample.FetchDataReducer;

/**
 * Creates the mapper and reducer of a map-reduce job of the linear engine by the job's name.
 */
public class LinearMapReduceFactory {

	/**
	 * @throws ACException for a job that has no mapper of this kind
	 */
	public Mapper createMapper(String jobName) {
		throw new ACException(ACMessages.INTERNAL_ERROR, jobName);
	}

	/**
	 * @throws ACException for a job that has no reducer of this kind
	 */
	public Reducer createReducer(String jobName) {
		if (MapReduceJob.fromString(jobName) == MapReduceJob.FetchData) {
			return new FetchDataReducer();
		}
		throw new ACException(ACMessages.INTERNAL_ERROR, jobName);
	}
}
