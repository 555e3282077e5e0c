/*
 * Exposes the SRF job as a container-producing analytic component by delegating to a
 * DirectorLocalRunner that wraps an SRFIterativeExecutionDirector. init, the input data, the input
 * containers and the container-channel request are all forwarded to that one runner, so it holds
 * the state between these calls. Each getDescriptor call builds a new descriptor with the
 * supported SRF parameters. cancel and release have empty bodies, and progress is reported as
 * zero.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

import org.apache.log4j.Logger;

public class SRFComponent implements AnalyticComponent, ContainerProducer, Progressable {

	private static final Logger log = Logger.getLogger(SRFComponent.class);


	private DirectorLocalRunner localRunner;

	public SRFComponent() {
		// One runner is created per component instance and reused for every forwarded call.
		localRunner = new DirectorLocalRunner(new SRFIterativeExecutionDirector());
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		log.debug("Enter getDescriptor");
		return new ACComponentDescriptor("srf", "srf_", "signle srf", SRFSupportedParameters.getSupportedParameters());
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public void cancel() {

	}

	@Override
	public void init(final ComponentContext context, final Parameters parameters) {
		log.debug("Initialize");
		localRunner.init(context, parameters);

	}

	@Override
	public float getProgress() {

		// Returns a constant; the runner's progress is not consulted.
		return 0;
	}

	@Override
	public void setInputContainers(final TraversableBuilder<ContainerChannel> inputContainers) {
		localRunner.setInputContainers(inputContainers);
	}

	@Override
	public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);

	}

	@Override
	public void release() {

	}

}
