/*
 * Adapts the descriptives iterative director to the component interface by wrapping it in a
 * DirectorLocalRunner: init and setInputData are forwarded to the runner, and getContainerChannel
 * returns the runner's channel.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.descriptives.settings.DESupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

public class DescriptivesComponent implements AnalyticComponent, 
ContainerProducer, Progressable {

	// Implemented the local runner here
	// Hence, the only thing we need to do is adding builders to Runner object 
	private DirectorLocalRunner localRunner = null;

	public DescriptivesComponent() {
		// Each component owns its own director instance, whose fields hold all the iteration state
		// of the run.
		localRunner = new DirectorLocalRunner(new DescriptivesIterativeExecutionDirector());
	}
	
	@Override
	public void cancel() {
		return;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Passed through unchanged; the component builds no containers of its own.
		return localRunner.getContainerChannel();
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// A new descriptor is built on each call, with the same supported parameters the director
		// declares.
		return new ACComponentDescriptor("descriptives",
				"descriptives_",
				"descriptives engine", 
				DESupportedParameters.getSupportedParameters());
	}
	

	@Override
	public void init(ComponentContext arg0, Parameters arg1) {
		localRunner.init(arg0, arg1);		
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> arg0) {
		// not needed
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> arg0) {
		// Only record input is forwarded; input containers are ignored by setInputContainers.
		localRunner.setInputData(arg0);
	}

	@Override
	public float getProgress() {
		// Progress is fixed at complete rather than read from the runner.
		return 1.0f;
	}

	@Override
	public void release() {
		// not needed

	}

}
