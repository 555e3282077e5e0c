/*
 * Mapper step of the TSDP map/reduce jobs. It adds only a descriptor and hands the inherited input
 * records, shared data channel, parameters and input container to MapReduceFactory, which builds
 * the map output; input wiring is left to BaseComponent.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.tsdp.base.BaseComponent;
import com.qualara.ac.tsdp.mr.MapReduceFactory;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class TSDPMapComponent extends BaseComponent {
	
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsdp", "tsdp_mapper", "mapper component of TSDP engine", 
				TSDPSupportedParameters.getSupportedParameters());
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		super.setInputData(inputData);
	}
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Nothing is computed here; the factory decides the mapping from these inherited fields.
		return MapReduceFactory.createMapOutput(inputRecordChannel, sharedDataChannel, parameters, inputContainer);
	}
}
