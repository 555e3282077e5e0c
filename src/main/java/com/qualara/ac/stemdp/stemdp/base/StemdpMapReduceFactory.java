package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.stemdp.stemdp.mapreduce.StemdpMapper;
import com.qualara.ac.stemdp.stemdp.range.RangeResult;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.datamodel.DataModel;

/**
 * Makes the mapper and the map result of a stemdp job, by the job's name.
 */
public class StemdpMapReduceFactory {

	private DataModel dataModel;

	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * @return the result that the job's mapper builds over the records of the data model
	 */
	public RawRecordUpdatableResult createMRResult(String jobName) {
		switch (MapReduceJob.valueOf(jobName)) {
		case COMPUTE_TIME_FIELD_RANGE:
			return new RangeTimeFieldResult(dataModel);
		case COMPUTE_RANGE:
			return new RangeResult(dataModel);
		default:
			throw new IllegalArgumentException(jobName);
		}
	}

	public Mapper createMapper(String jobName) {
		return new StemdpMapper(dataModel, MapReduceJob.valueOf(jobName));
	}
}
