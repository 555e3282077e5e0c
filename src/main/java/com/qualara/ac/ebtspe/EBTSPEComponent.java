/*
 * Exposes the EBTSPE engine as a container-producing analytic component. It does no work itself:
 * setup, input wiring and the request for the output container channel are all passed to a
 * DirectorLocalRunner that wraps a newly created EBTSPEDirector.
 */
package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.ebtspe.setting.SupportedParameter;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;

public class EBTSPEComponent implements AnalyticComponent, ContainerProducer {
	/**
	 * Each component instance gets its own runner and director pair. Every delegating method below
	 * goes through this one field, so the state built up by init and the input setters is the same
	 * state that getContainerChannel later reads.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new EBTSPEDirector());

	@Override
	public void cancel() {
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// The component, director, mapper and reducer descriptors all take their parameter list
		// from SupportedParameter.getSupportedParameters(), so all four advertise the same
		// parameters.
		return new ACComponentDescriptor("ebtspe", "ebtspe_", "EBTSPE engine",
				SupportedParameter.getSupportedParameters());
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

	@Override
	public void release() {
	}
}
