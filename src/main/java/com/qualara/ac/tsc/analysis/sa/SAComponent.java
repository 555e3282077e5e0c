/*
 * Wraps a DirectorLocalRunner built around an SADirector and passes the framework's component
 * calls through to it. init, the input containers and the input data all go straight to the
 * runner, and the single output record channel is whatever the runner reports as its last channel.
 * Cancellation only sets the flag on the CancelInfo this component holds. The descriptor
 * advertises the parameter table defined in SASupportedParameters.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsc.analysis.parameter.SASupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class SAComponent implements AnalyticComponent, RecordProducer {
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new SADirector());	

	private CancelInfo cancelInfo = new CancelInfo();
	
	@Override
	public void cancel() {
		cancelInfo.setCancel();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// The runner is asked for its last record channel each time this is called, and nothing is
		// cached here; the result is wrapped as a one-element traversable.
		return AFUtils.toTraversable(new RecordChannel[] { localRunner.getLastRecordChannel() });
	}
	
	@Override
	public ComponentDescriptor getDescriptor() {
		// A new descriptor is built on every call, using the shared static parameter table.
		return new ACComponentDescriptor("tsc", "sa_", "SA local component of time series engine",
				SASupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	@Override
	public void release() {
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
