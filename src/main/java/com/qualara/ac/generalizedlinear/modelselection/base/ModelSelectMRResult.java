package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * The result of a map task of the model selection, which the reducer merges.
 */
public interface ModelSelectMRResult extends ACSerializable {

	/** Adds the records of the channel. */
	void processRecordChannel(RecordChannel recordChannel);

	/** @return how many results this one holds, itself and those merged into it */
	int getNMerged();

	/** Adds the other result, of the same class, into this one. */
	void merge(ModelSelectMRResult result);
}
