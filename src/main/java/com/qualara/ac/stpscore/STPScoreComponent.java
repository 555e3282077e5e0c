package com.qualara.ac.stpscore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.stpscore.parameters.STPScoreSupportedParameters;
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
import com.qualara.utilities.control.Progressable;

/**
 * Entry point of STPScore.
 * Implements interfaces of {@linkplain com.qualara.analyticframework.componentapi.AnalyticComponent AnalyticComponent},
 * {@linkplain com.qualara.utilities.control.Progressable Progressable} and
 * {@linkplain com.qualara.analyticframework.componentapi.componenttype.ContainerProducer ContainerProducer}.
 */
public class STPScoreComponent implements AnalyticComponent, Progressable,
		ContainerProducer, RecordProducer {

	/**
	 * Set to 100 only once an output channel is requested; before that it stays 0, so callers see
	 * no progress between the two values.
	 */
	private float progress = 0;
	private DirectorLocalRunner localRunner;
	
	/**
	 * All lifecycle calls are forwarded to a local runner wrapping the iterative director, so this
	 * class holds no scoring logic of its own.
	 */
	public STPScoreComponent()
	{
		localRunner = new DirectorLocalRunner(new STPScoreIterativeExecutionDirector());
	}
	
	
	/**
	 * The "stp" and "score_" ids are what identify this entry component; the director and
	 * mapper/reducer use the same "stp" group with their own suffixes.
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stp",
				"score_", "STPScore engine", STPScoreSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		localRunner.init(context, parameters);
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containerBuilder) {
		localRunner.setInputContainers(containerBuilder);
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> dataBuilder) {
		localRunner.setInputData(dataBuilder);
	}

	/**
	 * Progress jumps to 100 before the runner produces output, so it reads as complete even if
	 * that call then throws.
	 */
	@Override
	public ContainerChannel getContainerChannel() {
		progress = 100;
		
		return localRunner.getContainerChannel();
	}

	/**
	 * The scored records, which the director's plan gives as its last record channel.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		progress = 100;
		return AFUtils.toTraversable(localRunner.getLastRecordChannel());
	}

	@Override
	public void cancel() {
		// do nothing
	}

	@Override
	public void release() {
		// do nothing

	}

	@Override
	public float getProgress() {
		return progress;
	}

}
