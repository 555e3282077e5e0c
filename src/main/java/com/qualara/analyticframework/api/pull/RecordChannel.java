package com.qualara.analyticframework.api.pull;

import com.qualara.datamodel.DataModel;

/**
 * A named flow of records that share one data model; each call to getRecordIterator starts a
 * new pass over the records.
 */
public interface RecordChannel {

	String getName();

	DataModel getDataModel();

	RecordIterator getRecordIterator();
}
