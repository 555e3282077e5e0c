/*
 * Wraps an SADirector in a DirectorLocalRunner and exposes it to the analytic framework as a
 * container producer. Initialisation, input containers, input data and the output container
 * channel are each passed straight to that runner, so the runner receives them in whatever order
 * the framework calls them.
 */
package com.qualara.ac.tcm.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

/**
 * Container Producer 
 * 
 */
public class SAComponent implements AnalyticComponent, ContainerProducer, Progressable {

	private float progress = 0.0f;
	private DirectorLocalRunner localRunner = null;
	{
		// The runner is built in an instance initializer, so each SAComponent owns its own
		// SADirector before any method is called.
		localRunner = new DirectorLocalRunner(new SADirector());
	}

	@Override
	public void cancel() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tcm", 
				"sa_",
				"sa component of TCM engine",
				SupportedParameter.getSASupportedParameters());
	}


	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		localRunner.setInputContainers(inputContainers);
		
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
		// Progress is set only after the runner accepts the data, so if that call throws, progress
		// stays 0.
		progress = 1.0f;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	/**
	 * Progress is 1 once the input data has been set, 0 before.
	 */
	@Override
	public float getProgress() {
		return progress;
	}

}
