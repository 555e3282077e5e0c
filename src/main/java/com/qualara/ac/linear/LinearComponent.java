/*
 * Exposes a linear engine as an analytic component that produces a container, handing setup,
 * record input and the output container to a local runner built around a linear iterative
 * execution director. The expected call order is init, setInputData, then getContainerChannel;
 * input containers, cancel and release do nothing. Progress reads 0 until the container channel is
 * requested, then 100.
 */
package com.qualara.ac.linear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.linear.settings.SupportedParameters;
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
*	Linear AC component
*
*/
public class LinearComponent implements
AnalyticComponent,
Progressable,
ContainerProducer {

    private float progress = 0f;
	private DirectorLocalRunner localRunner;
    
	public LinearComponent() {
		localRunner =  new DirectorLocalRunner(new LinearIterativeExecutionDirector());
	}
	
	@Override
	public ComponentDescriptor getDescriptor() {
		// A new descriptor is built on each call from the supported parameter list.
		return new ACComponentDescriptor("linear", "linear_", "linear engine", 
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context,
			Parameters compiledParameters) {
		localRunner.init(context, compiledParameters);
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}

	@Override
	public void cancel() {
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Progress is set to 100 before the runner's channel is fetched, since no intermediate
		// progress is tracked.
		progress = 100f;
		return localRunner.getContainerChannel();
	}
}
