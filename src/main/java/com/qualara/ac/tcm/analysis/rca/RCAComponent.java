/*
 * Exposes an RCA engine as an analytic framework component by wrapping an RCADirector in a
 * DirectorLocalRunner and passing init, input containers, input data and output channel requests
 * straight to it. Progress is tracked in a single jump, from 0 to 1, once input data has been
 * handed on.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

public class RCAComponent implements AnalyticComponent, ContainerProducer, Progressable {

	private float progress = 0f;
	private DirectorLocalRunner localRunner;

	public RCAComponent() {
		// Each component instance builds its own runner and director, so no state is shared
		// between instances.
		localRunner = new DirectorLocalRunner(new RCADirector());
	}
	
	@Override
	public void cancel() {

	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// A new descriptor is built on each call, with the RCA entries from SupportedParameter as
		// its parameter list.
		return new ACComponentDescriptor("tcm", "rca_",
				"rca component of TCM engine", SupportedParameter.getRCASupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	@Override
	public void release() {

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
		localRunner.setInputContainers(containerBuilder);
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> recordsBuilder) {
		localRunner.setInputData(recordsBuilder);
		// Set only after the runner call returns; if setInputData throws, progress stays at 0.
		progress = 1.0f;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public float getProgress() {
		return progress;
	}

}
