package com.qualara.ac.sdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdp.base.BaseComponent;
import com.qualara.ac.sdp.fieldfilter.OutRecordChannelFactory;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * Component callback entry point of the field filter component of the SDP
 * engine in the map stage.
 * Creates the output RecordChannels of the map stage.
 * 
 */
public class FieldFilterMapComponent extends BaseComponent {

	/**
	 * The "sdp"/"ff_mapper" pair identifies this map-stage component, and plans refer to it by
	 * that pair.
	 */
	@Override
	public ComponentDescriptor getDescriptor() {

		return new ACComponentDescriptor(
				"sdp",
				"ff_mapper",
				"mapper component of field filter component of SDP engine",
				SDPSupportedParameters.getSupportedParameters());
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// Map output is built from the input records, the shared data and the input containers
		// that BaseComponent holds.
		return OutRecordChannelFactory.createMapOutput(inputRecordChannel,
				sharedDataChannel, inputContainerChannel, parameters);
	}

}
