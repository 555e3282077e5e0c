/*
 * Runs a KMDirector as an analytic component by wrapping it in a DirectorLocalRunner.
 * Initialization, input records and the output container channel are all forwarded to that runner.
 * Input containers are not used, and progress is always reported as 0.
 */
package com.qualara.ac.km;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.km.settings.SupportedParameters;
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

public class KMComponent implements AnalyticComponent, Progressable, ContainerProducer
{
	private static final Logger log = Logger.getLogger(KMComponent.class);

	private DirectorLocalRunner localRunner;

	public KMComponent()
	{
		// Each component creates its own runner and director here, so component instances share no
		// director state.
		localRunner = new DirectorLocalRunner(new KMDirector());
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public ComponentDescriptor getDescriptor()
	{

		// Declares the same supported parameters as KMDirector, so the parameters accepted here
		// are the ones the director parses.
		return new ACComponentDescriptor("lta", "km_",
				"KM single engine", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters)
	{
		localRunner.init(context, parameters);

	}

	@Override
	public void release()
	{
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
	{

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData)
	{
		localRunner.setInputData(inputData);
	}

	@Override
	public ContainerChannel getContainerChannel()
	{
		return localRunner.getContainerChannel();
	}

	@Override
	public float getProgress()
	{
		return 0;
	}

}
