package com.qualara.analyticframework.api.pull;

/**
 * Iterator over keyed records.
 */
public abstract class KeyedRecordIterator implements RecordIterator {

	@Override
	public abstract KeyedRecord next();
}
