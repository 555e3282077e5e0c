/*
 * Exposes the whole TSE engine as one container-producing component by wrapping a TSEDirector in a
 * DirectorLocalRunner. Every lifecycle call that carries data (init, input containers, input
 * records, output container) is forwarded unchanged to that runner, which runs the director
 * locally. release and cancel do nothing.
 */
package com.qualara.ac.tse;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tse.settings.TSESupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

import org.apache.log4j.Logger;

public class TSEComponent implements AnalyticComponent, ContainerProducer {

	private static final Logger log = Logger.getLogger(TSEComponent.class);
	
	/**
	 * Each component instance builds its own director and runner when it is created, so separate
	 * instances share no director state.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new TSEDirector());
	
	@Override
	public ComponentDescriptor getDescriptor() {
		// The short id "tse_" sets this wrapper apart from the mapper, reducer and director ids.
		return new ACComponentDescriptor("tse", "tse_", "TSE engine", TSESupportedParameters.getSupportedParameters());
	}

	@Override
	public void release() {
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Output comes from the wrapped director run, so it reflects only what was passed through
		// init and the setInput calls.
		return localRunner.getContainerChannel();
	}

	@Override
	public void cancel() {
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		localRunner.setInputContainers(inputContainers);
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}

}
