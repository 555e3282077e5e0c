package com.qualara.ac.descriptives.mapred;

import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * A mapper that gives its own output channel instead of a map of results.
 */
public interface MapRecordChannelProducer {

	RecordChannel getMapOutRecordChannel();
}
