package com.qualara.ac.km.mr;

import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.km.enums.MapReduceJob;
import com.qualara.ac.km.settings.Settings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;

/**
 * The map and reduce steps of the Kaplan-Meier jobs: each map task collects the weighted time
 * points of its records by stratum and group, and the reducer adds the collectors up; the
 * director estimates the survival functions from the sum.
 */
public class KMMapReduceFactory {

	/** @return the collector of the time points of the records */
	public static TimePointsCollector createCollector(Parameters parameters, Settings settings, DPSharedData dpSharedData) {
		return new TimePointsCollector(settings, dpSharedData);
	}

	/** @return one channel, "mapResultsChannel", that holds the collector of the records */
	public static Traversable<RecordChannel> createMapOutput(Parameters parameters, Settings settings, VarList varList,
			DataInput sharedData, RecordIterator dataIter, MapReduceJob jobType) {
		return DPMapReduceFactory.createMapOutput(parameters, settings, varList, sharedData, null, dataIter,
				createCollector(parameters, settings, null));
	}

	/** @return one channel, "redResultsChannel", that holds the sum of the map collectors */
	public static Traversable<RecordChannel> createReduceOutput(Parameters parameters, Settings settings, VarList varList,
			DataInput sharedData, RecordChannel dataChannel, MapReduceJob jobType) {
		return DPMapReduceFactory.createReduceOutput(parameters, settings, varList, sharedData, null, dataChannel,
				createCollector(parameters, settings, null), null);
	}
}
