/*
 * Exposes the star module as a single-threaded analytic component by forwarding init, record input
 * and the container channel to one DirectorLocalRunner built around a
 * StarIterativeExecutionDirector. Input containers are ignored, so only record data reaches the
 * runner.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.association.settings.SupportedParameters;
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

/**
 * Single thread wrapper component of module "star"; delegates the work to a local director runner.
 */
public class StarComponent implements AnalyticComponent, ContainerProducer, Progressable
{
	private static final Logger log = Logger.getLogger(StarComponent.class);
	
	/**
	 * Created with the instance, so each component owns exactly one runner and one director.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new StarIterativeExecutionDirector());
	
	@Override
	public void cancel() {
	}

	@Override
	public float getProgress() {
		return 0;
	}


	@Override
	public ContainerChannel getContainerChannel() 
	{
		return localRunner.getContainerChannel();
	}


	@Override
	public ComponentDescriptor getDescriptor() 
	{
		// Builds a new descriptor on every call, with module id "star", prefix "star_" and the
		// parameter set from SupportedParameters.
		return new ACComponentDescriptor("star", "star_", "Single Thread Component of star", SupportedParameters.getSupportedParameters());
	}


	@Override
	public void init(ComponentContext context, Parameters parameters) 
	{
		localRunner.init(context, parameters);
	}


	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) 
	{
	}


	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) 
	{
		localRunner.setInputData(inputData);
		log.debug("[star component] setInputData()");
	}

	@Override
	public void release() 
	{
		log.debug("[star component] release()");
	}

}
