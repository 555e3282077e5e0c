package com.qualara.analyticframework.api.pull;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.datarecord.Record;

/**
 * Pulls the records of a {@link RecordChannel} one by one.
 */
public interface RecordIterator extends Traversable<Record> {

	/**
	 * @return the part of the records already read, from 0 to 1
	 */
	float getProgress();
}
