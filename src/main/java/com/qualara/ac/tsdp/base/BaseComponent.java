/*
 * Keeps the component context and the parameters from init and sorts the incoming channels by
 * name: the record channel named sharedDataChannel becomes the shared data, any other record
 * channel the data, and the first container channel, if there is one, the input container. These
 * protected fields stay null until init and the setters have run, and subclasses read them from
 * there.
 */
package com.qualara.ac.tsdp.base;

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
 * Shared wiring of the map and reduce components: it keeps the context and parameters and sorts
 * the incoming channels into the data and the shared data.
 */
public abstract class BaseComponent implements AnalyticComponent, RecordProducer {

	protected RecordChannel inputRecordChannel;
	/**
	 * Null when no record channel named sharedDataChannel arrives; this name matches the one under
	 * which MapReduceFactory hands out shared data.
	 */
	protected RecordChannel sharedDataChannel;
	/**
	 * Null when no container channel is given.
	 */
	protected ContainerChannel inputContainer;
	protected ComponentContext context;
	protected MutableParameters parameters;

	@Override
	public void cancel() {
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		// Wrapped in MutableParameters so that later steps can set parameters such as mrJobType on
		// it.
		this.parameters = new MutableParameters(parameters);
	}

	@Override
	public void release() {
	}

	/**
	 * Only the first container channel is kept; the input container is optional.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> iter = inputContainers.build();
		if (iter.hasNext()) {
			inputContainer = iter.next();
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Custom record channels are filtered out first, so they never count as data or shared
		// data.
		Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
		while (iter.hasNext()) {
			RecordChannel channel = iter.next();
			if ("sharedDataChannel".equals(channel.getName())) {
				sharedDataChannel = channel;
			} else {
				// With several data channels, the last one read is kept.
				inputRecordChannel = channel;
			}
		}
		// The data channel is required, while the shared data and the container are optional.
		if (inputRecordChannel == null) {
			throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
		}
	}
}
