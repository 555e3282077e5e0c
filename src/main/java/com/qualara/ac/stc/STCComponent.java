/*
 * Runs the component through a DirectorLocalRunner built around an STCIterativeExecutionDirector,
 * which holds all working state. init and setInputData pass straight to the runner, and results
 * come back through the runner's container channel. cancel, release and setInputContainers do
 * nothing, and reported progress stays at zero.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.stc.settings.STCSupportedParameters;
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

public class STCComponent implements AnalyticComponent,ContainerProducer,Progressable{

	private static final Logger log = Logger.getLogger(STCComponent.class);
	/**
	 * One runner per component instance, created at construction, so init and setInputData reach
	 * the same director.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new STCIterativeExecutionDirector()); 
	
	public STCComponent(){
		log.info("Load sort spec");
	}
	
	@Override
	public void cancel() {
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.info("Initialize");
		localRunner.init(context, parameters);
	}

	@Override
	public void release() {
	}



	@Override
	public ComponentDescriptor getDescriptor() {
		log.info("Enter getDescriptor");
		// A new descriptor is built on each call, listing the shared set of supported parameters.
		return new ACComponentDescriptor("stc", "stc_", "signle stc", STCSupportedParameters.getSupportedParameters());
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public float getProgress() {
		// Fixed at zero; the runner's progress is not consulted.
		return 0;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
	{
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData)
	{
		// The builder is handed over unfiltered; input containers are dropped in
		// setInputContainers above.
		localRunner.setInputData(inputData);
	}

}
