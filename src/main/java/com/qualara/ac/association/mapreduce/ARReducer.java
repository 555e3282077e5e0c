/*
 * Adds up the ARReducerState counts that the mappers of one rule-mining pass produced and returns
 * the total under the same result key the mappers use.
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
 * Adds up the counts of the mappers of one pass of rule mining.
 */
public class ARReducer implements Reducer {

	private final ARReducerState state = new ARReducerState();

	@Override
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		// A null iterator means there are no mapper results, so the state stays at zero
		// transactions and no counts.
		while (iterator != null && iterator.hasNext()) {
			// Each record holds one serialized mapper state, and its counts are added to the
			// counts under the same keys here, so item names or candidate indexes have to mean the
			// same in every part.
			state.merge(ACSerializationUtils.readObject(ARReducerState.class, iterator.next()));
		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		return ACMapReduceUtils.createResults(ARMapper.RESULT_KEY, state);
	}
}
