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
 * engine in the reduce stage.
 * Creates the output RecordChannels of the reduce stage.
 * 
 */
public class FieldFilterReduceComponent extends BaseComponent {

	/**
	 * The "sdp"/"ff_reducer" pair identifies this reduce-stage component, and plans refer to it by
	 * that pair.
	 */
	@Override
	public ComponentDescriptor getDescriptor() {

		return new ACComponentDescriptor(
				"sdp",
				"ff_reducer",
				"reducer component of field filter component of SDP engine",
				SDPSupportedParameters.getSupportedParameters());
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// Uses the same inputs as the map side, but builds the reduce-stage output.
		return OutRecordChannelFactory.createReduceOutput(inputRecordChannel,
				sharedDataChannel, inputContainerChannel, parameters);
	}

}
