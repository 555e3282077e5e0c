/*
 * Merges the GeoInfoMapperState parts of all mappers into one, rule by rule and accumulator by
 * accumulator, and returns it under the mapper's result key.
 */
package com.qualara.ac.association.mapreduce;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.Map;

/**
 * Merges the event locations that the mappers collected for the rules.
 */
public class GeoInfoReducer implements Reducer {

	private GeoInfoMapperState state = null;

	@Override
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		while (iterator != null && iterator.hasNext()) {
			GeoInfoMapperState part = ACSerializationUtils.readObject(GeoInfoMapperState.class, iterator.next());
			// The first part becomes the accumulator itself, so its rule list is the one kept;
			// later parts are merged by rule index and must list the rules in the same order.
			if (state == null) {
				state = part;
			} else {
				state.merge(part);
			}
		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		return ACMapReduceUtils.createResults(GeoInfoMapper.RESULT_KEY, state);
	}
}
