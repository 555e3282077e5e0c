/*
 * Runs the sdc engine's map step on a worker. Its output channels come from SDCMapReduceFactory,
 * which gets the inherited input records, shared-data channel and parameters; the shared data is
 * what SDCDirector prepared for the current job type.
 */
package com.qualara.ac.sdc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdc.base.BaseComponent;
import com.qualara.ac.sdc.mr.SDCMapReduceFactory;
import com.qualara.ac.sdc.settings.SDCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class SDCMapComponent extends BaseComponent {

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(
				"sdc",
				"sdc_mapper",
				"mapper component of sdc engine",
				SDCSupportedParameters.getSupportedParameters());
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return SDCMapReduceFactory.createMapOutput(inputRecordChannel, 
				sharedDataChannel,
				parameters);
	}
}
