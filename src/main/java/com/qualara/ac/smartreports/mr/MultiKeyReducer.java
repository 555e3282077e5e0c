package com.qualara.ac.smartreports.mr;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.smartreports.base.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an SRReducer in a reduce component: merges the keyed mapper results it is handed.
 */
public class MultiKeyReducer {

	private final SRReducer reducer = new SRReducer();

	/**
	 * @param sharedData unused shared data of the job, may be null
	 */
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
		reducer.initialize(parameters, varList, new ProgressListener(), new CancelInfo());
	}

	public void mergeMapperResults(RecordIterator mapperResults) {
		if (mapperResults == null) {
			return;
		}
		RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(mapperResults);
		while (it.hasNext()) {
			reducer.addObject(ACSerializationUtils.readObject(SRMRResult.class, it.next()));
		}
	}

	/**
	 * @return the merged result under the mappers' key
	 */
	public Map<String, ACSerializable> getReduceResults() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		result.put(MultiKeyMapper.RESULT_KEY, reducer.getResult());
		return result;
	}
}
