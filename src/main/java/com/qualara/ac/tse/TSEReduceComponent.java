/*
 * Registers the plain TSE reducer and produces its output records by passing the input channel,
 * shared-data channel and parameters inherited from BaseComponent to the map-reduce factory's
 * reduce output.
 */
package com.qualara.ac.tse;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.tse.base.BaseComponent;
import com.qualara.ac.tse.mr.TSEMapReduceFactory;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.ac.tse.settings.TSESupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * reducer component of TSE engine
 *
 */
public class TSEReduceComponent extends BaseComponent {
	
    protected TSESettings settings;	

	@Override
	public ComponentDescriptor getDescriptor() {
		// The id "tse_reducer" sets this reducer apart from the representative-series reducer,
		// which has its own id.
		return new ACComponentDescriptor("tse", "tse_reducer", "reducer component of TSE engine", TSESupportedParameters.getSupportedParameters());
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
	    // The same call RepSeriesSelectReduceComponent makes, so a change to the factory's reduce
	    // output affects both reducers.
	    return TSEMapReduceFactory.createReduceOutput(inputRecordChannel, sharedDataChannel, parameters);
	}
}
