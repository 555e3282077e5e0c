/*
 * Exposes an expert time series director as a component by running an ExpertDirector inside a
 * DirectorLocalRunner. init, setInputContainers and setInputData are forwarded unchanged to the
 * runner, and the output container channel is read back from it. Progress is 0 until setInputData
 * returns and 1 afterwards.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

/**
 * This class delegates all work to its underlying director(ExpertDirector).
 * 
 */
public class ExpertComponent implements AnalyticComponent, ContainerProducer, Progressable {

	private float progress = 0.0f;
	/**
	 * The runner owns the director for the whole life of this component, so each component
	 * instance holds exactly one ExpertDirector.
	 */
	private final DirectorLocalRunner localRunner = new DirectorLocalRunner(new ExpertDirector());

	@Override
	public void cancel() {
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return localRunner.getContainerChannel();
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "expert_",
				"expert component of time series engine", SupportedParameters.getExpertSupportedParameters());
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
		// Progress jumps straight to 1 because the whole director run happens inside setInputData.
		progress = 1.0f;
	}

	@Override
	public void release() {
	}

	@Override
	public float getProgress() {
		return progress;
	}

}
