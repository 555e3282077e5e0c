package com.qualara.ac.sdp.mr;

import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * A mapper that gives its output as a record channel of its own rather than as a map of results.
 */
public interface MapRecordChannelProducer {

    RecordChannel getMapOutRecordChannel();
}
