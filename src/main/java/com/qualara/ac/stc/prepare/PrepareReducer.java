/*
 * Folds every serialized EstimationSharedData the mappers send into one result, pairwise through
 * STCUtility.merge. That merge keys locations by point in POINT_ORDER and adds the cross-product
 * matrices of a point seen more than once. getReduceResults then hands out the union under the
 * single key "1".
 */
package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stc.estimation.EstimationSharedData;
import com.qualara.ac.stc.utils.STCUtility;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

/**
 * Reduce side of the PREPARE job: the union of the mappers' locations, in point order.
 */
public class PrepareReducer implements Reducer {

	/**
	 * Running union of the mapper results. It stays null until the first record is merged, and
	 * STCUtility.merge skips a null side.
	 */
	private EstimationSharedData merged = null;

	@Override
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData) {
	}

	@Override
	public void mergeMapperResults(RecordIterator iterator) {
		// A null iterator counts as no input and leaves merged unchanged.
		while (iterator != null && iterator.hasNext()) {
			merged = STCUtility.merge(merged, ACSerializationUtils.readObject(EstimationSharedData.class, iterator.next()));
		}
	}

	@Override
	public Map<String, ACSerializable> getReduceResults() {
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();
		// With no mapper records, an empty EstimationSharedData is returned in place of null.
		result.put("1", merged == null ? new EstimationSharedData() : merged);
		return result;
	}
}
