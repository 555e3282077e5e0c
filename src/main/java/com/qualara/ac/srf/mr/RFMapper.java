package com.qualara.ac.srf.mr;

import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * The work of the forest's map component for one job: it reads the data channel it was built with
 * and gives its results as one record channel.
 */
public interface RFMapper {

	RecordChannel getRecordChannel();

	float getProgress();
}
