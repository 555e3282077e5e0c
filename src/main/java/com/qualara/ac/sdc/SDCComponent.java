/*
 * Runs the sdc engine as a single analytic component by handing an SDCDirector to a
 * DirectorLocalRunner and delegating to that runner. The framework first passes parameters and
 * input record and container channels, which the runner receives, then reads outputs back through
 * the same runner: one record channel and one container channel.
 */
package com.qualara.ac.sdc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.sdc.settings.SDCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class SDCComponent implements AnalyticComponent, RecordProducer, ContainerProducer {

	/**
	 * Owns the director for the component's lifetime; the constructor creates it, so it is never
	 * null.
	 */
	private DirectorLocalRunner localRunner;
	public SDCComponent() {
		this.localRunner = new DirectorLocalRunner(new SDCDirector());
	}
	@Override
	public void cancel() {
		
	}


	/**
	 * Wraps the runner's last record channel in a one-element array, so callers always see exactly
	 * one record channel.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return AFUtils.toTraversable(new RecordChannel[] { localRunner.getLastRecordChannel() });
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor(
				"sdc",
				"sdc_",
				"sdc engine",
				SDCSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Context and parameters go straight to the runner, which hands them on to its director.
		localRunner.init(context, parameters);
	}

	@Override
	public void release() {
		
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		localRunner.setInputContainers(inputContainers);
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}
	/**
	 * Comes from the runner, so it carries whatever containers the director exported once its jobs
	 * finished.
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

}
