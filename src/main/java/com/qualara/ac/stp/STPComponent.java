/*
 * Exposes the STP engine to the analytic framework as a container-producing component, handing all
 * real work to a DirectorLocalRunner built around STPIterativeExecutionDirector. init forwards the
 * context and parameters to the runner, setInputData passes on the input records, and
 * getContainerChannel returns the runner's output channel.
 */
package com.qualara.ac.stp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.stp.parameters.SupportedParameters;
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

public class STPComponent implements AnalyticComponent,Progressable, ContainerProducer {
	private final static Logger log = Logger.getLogger(STPComponent.class);
	
	/**
	 * Only changes in getContainerChannel, where it jumps from 0 straight to 100.
	 */
	private float progress = 0;
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new STPIterativeExecutionDirector());
	
	
	
	
	public STPComponent() {
		log.debug("Load STP");
	}
	
	@Override
	public ComponentDescriptor getDescriptor() {
		log.debug("Enter getDescriptor");
		// The descriptor uses the same supported parameter set that the director reports in its
		// own descriptor.
		return new ACComponentDescriptor("stp",
				"stp_",
				"STP engine",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Progress is set to 100 before the runner's channel is fetched, so it reads complete as
		// soon as output is requested.
		progress = 100;
		return localRunner.getContainerChannel();
	}

	@Override
	public void cancel() {
	}



	@Override
	public void init(ComponentContext context, Parameters parametersInput) {
		log.debug("Initialize");
		localRunner.init(context, parametersInput);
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
		return progress;
	}

	
}
