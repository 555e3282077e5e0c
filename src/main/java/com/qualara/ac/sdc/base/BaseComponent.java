/*
 * Gives the SDC map and reduce components their shared lifecycle handling. init keeps the context
 * and wraps the parameters in a MutableParameters. setInputData sorts the non-custom record
 * channels into the shared-data channel, picked by its name, and the record channel. Subclasses
 * read these protected fields after both calls. cancel, release and setInputContainers do nothing
 * here.
 */
package com.qualara.ac.sdc.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

/**
 * Base of the SDC map and reduce components: keeps the parameters and splits the input channels
 * into the shared-data channel and the record channel.
 */
public abstract class BaseComponent implements AnalyticComponent, RecordProducer {

	protected RecordChannel inputRecordChannel;
	protected ComponentContext context;
	protected MutableParameters parameters;
	/**
	 * Stays null when no channel is named sharedDataChannel; the SDC factory treats that null as
	 * the sign of a computing mapper.
	 */
	protected RecordChannel sharedDataChannel;

	@Override
	public void cancel() {
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = new MutableParameters(parameters);
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
		while (iter.hasNext()) {
			RecordChannel channel = iter.next();
			// Every other channel becomes the record channel, so with several such channels the
			// last one seen wins.
			if (channel.getName().equals("sharedDataChannel")) {
				sharedDataChannel = channel;
			} else {
				inputRecordChannel = channel;
			}
		}
		// A shared-data channel alone is not enough, so the component fails when no record channel
		// came in.
		if (inputRecordChannel == null) {
			throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
		}
	}
}
