/*
 * Exposes the parametric regression engine to the framework as a container-producing component. It
 * forwards init, the inputs and the output container channel to a DirectorLocalRunner that wraps a
 * new PRMDirector.
 */
package com.qualara.ac.paramregresmodel;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.paramregresmodel.settings.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

/**
 * paramregresmodel Component Class
 *
 *
 */
public class PRMComponent implements AnalyticComponent, ContainerProducer {

	/**
	 * Created together with the component, and holds the director that does the actual work.
	 */
	private DirectorLocalRunner localRunner;

	public PRMComponent() {
		localRunner = new DirectorLocalRunner(new PRMDirector());
	}

	/**
	 * Nothing is stopped here, so cancellation has no effect on the runner.
	 */
	@Override
	public void cancel() {

	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// Advertises the same parameter catalogue as the director, so both describe the same
		// settings.
		return new ACComponentDescriptor("lta", "paramregresmodel_",
				"Paranetric Regression Modeling engine", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Input containers and record channels are handed to the runner unchanged.
		localRunner.setInputContainers(inputContainers);
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}

	@Override
	public void release() {

	}

}
