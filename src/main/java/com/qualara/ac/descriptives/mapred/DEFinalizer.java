/*
 * Builds the final result of a descriptives job from the results the maps produced. Each record
 * read from the iterator is turned into an instance of resultClass. The first of them becomes the
 * accumulator, and every later one is merged into it in the order they arrive. finish then runs
 * once, after the last merge.
 */
package com.qualara.ac.descriptives.mapred;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.io.DataInput;

/**
 * Merges the results of all maps of a descriptives job into the first one, and finishes it.
 */
public class DEFinalizer implements Finalizer {

	private final Class<? extends DEJobResult> resultClass;
	private DEJobResult result = null;

	public DEFinalizer(Class<? extends DEJobResult> resultClass) {
		this.resultClass = resultClass;
	}

	@Override
	public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
	}

	@Override
	public void mergeReducerResults(RecordIterator reducerResults) {
		while (reducerResults.hasNext()) {
			DEJobResult mapResult = DEUtility.readZipRecord(reducerResults.next(), resultClass);
			if (result == null) {
				result = mapResult;
			} else {
				result.merge(mapResult);
			}
		}
		// With no map results the result stays null, and getFinalizerResult returns null.
		if (result != null) {
			result.finish();
		}
	}

	@Override
	public ACSerializable getFinalizerResult() {
		return result;
	}
}
