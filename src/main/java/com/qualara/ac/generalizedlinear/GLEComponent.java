/*
 * A container producer that hands all its work to a DirectorLocalRunner built around a
 * GLEIterativeExecutionDirector. init passes the context and parameters to the runner,
 * setInputData passes the records, and getContainerChannel returns the runner's output channel.
 * The descriptor is built from fixed identifiers and GLESupportedParameters. Input containers,
 * cancel and release do nothing.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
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

public class GLEComponent implements AnalyticComponent, ContainerProducer, Progressable {

	private static final Logger log = Logger.getLogger(GLEComponent.class);

	/**
	 * One runner is created with each component, and every delegating method shares its state.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new GLEIterativeExecutionDirector());

	public GLEComponent(){
		log.debug("Load GLE");
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		log.debug("Enter getDescriptor");
		// A new descriptor object is built on every call instead of being cached.
		return new ACComponentDescriptor(
				"generalizedLinear", 
				"generalizedLinear_", 
				"generalized linear engine", 
				GLESupportedParameters.getSupportedParameters());
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public void cancel() {

	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.debug("Initialize");
		localRunner.init(context, parameters);
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		localRunner.setInputData(inputData);
	}

	@Override
	public void release() {

	}

	@Override
	public float getProgress() {
		// Reports 0 whatever the runner's state, since nothing is read from it here.
		return 0;
	}
}
