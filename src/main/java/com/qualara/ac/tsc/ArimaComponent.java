package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

public class ArimaComponent implements AnalyticComponent, ContainerProducer, Progressable {
	private float progress = 0;
	/*
	 * use the DirectorLocalRunner for the AnalyticComponent.
	 * It delegates the work of the analytical functionality
	 * to the director layer.
	 */
	private final DirectorLocalRunner localRunner;

	/**
	 * Constructor, initiate the local runner
	 */
	public ArimaComponent() {
		// this construction method automatically handles the wrapping of the director. 
		localRunner = new DirectorLocalRunner(new ArimaDirector());
	}

	/**
	 * Cancel the job for {@link AnalyticComponent}
	 */
	@Override
	public void cancel() {

	}

	/**
	 * Get {@link ContainerChannel}
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		// delegates to the local runner
		return localRunner.getContainerChannel();
	}

	/**
	 * Get {@link AnalyticComponent} descriptor
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "arima_", "arima component of time series engine", SupportedParameters.getArimaSupportedParameters());
	}

	/**
	 * Initializes the {@link AnalyticComponent} by passing the context and parameters
	 * to the local runner.
	 */
	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// The director keeps state across calls, so init must run before the containers and data
		// are handed on.
		localRunner.init(context, parameters);
	}

	/**
	 * Set the input containers, delegated to the local runner.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
		localRunner.setInputContainers(containers);
	}

	/**
	 * Set the input data, delegated to the local runner, and mark the progress as complete.
	 * @param data, the traversable of channels for that data.
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> data) {
		localRunner.setInputData(data);
		// Progress jumps straight from 0 to 1 once the runner has taken the data; there are no
		// intermediate values.
		progress = (float) 1.0;
	}

	/**
	 * Clean up and release and object.
	 */
	@Override
	public void release() {

	}

	/**
	 * @return The progress of the calculation
	 */
	@Override
	public float getProgress() {
		return progress;
	}

}
