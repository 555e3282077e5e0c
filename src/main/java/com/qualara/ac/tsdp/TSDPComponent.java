/*
 * Exposes the TSDP engine as one analytic component that runs its iterative director locally.
 * Every initialization, input and output call is forwarded to a single DirectorLocalRunner built
 * around a TSDPDirector, so the runner drives the map/reduce iterations rather than this class.
 * Records come from the runner's last record channel, and containers come from the runner's
 * container channel.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

public class TSDPComponent implements AnalyticComponent, RecordProducer, ContainerProducer {
	/**
	 * One runner per component instance owns the director and all of its iteration state, so every
	 * delegating method below acts on the same run.
	 */
	private DirectorLocalRunner localRunner = new DirectorLocalRunner(new TSDPDirector());
	
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsdp", "tsdp_", "tsdp engine", TSDPSupportedParameters.getSupportedParameters());
	}
	
	@Override
	public void release() {
	}

	@Override
	public void cancel() {
	}
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Only the record channel of the final iteration is published, wrapped as a one-element
		// traversable.
		return AFUtils.toTraversable(new RecordChannel[]{localRunner.getLastRecordChannel()});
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
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}
}
