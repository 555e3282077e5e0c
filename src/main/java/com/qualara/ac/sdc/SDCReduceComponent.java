/*
 * Runs the sdc engine's reduce step. It passes the inherited input records, shared-data channel
 * and parameters to SDCMapReduceFactory, whose output includes the custom-results channel that
 * SDCDirector digests after each job.
 */
package com.qualara.ac.sdc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdc.base.BaseComponent;
import com.qualara.ac.sdc.mr.SDCMapReduceFactory;
import com.qualara.ac.sdc.settings.SDCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class SDCReduceComponent extends BaseComponent {

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(
				"sdc",
				"sdc_reducer",
				"reducer component of sdc engine",
				SDCSupportedParameters.getSupportedParameters());
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return SDCMapReduceFactory.createReduceOutput(
				inputRecordChannel, 
				sharedDataChannel,
				parameters);
	}
}
