/*
 * Runs the SDP director inside a single component by handing its setup and output calls to a
 * DirectorLocalRunner built around a new SDPDirector. The framework calls init and the input
 * setters, which pass straight to the runner. It then reads results through getContainerChannel
 * and getRecordChannels, which return what the runner produced. The runner is the only state kept
 * here.
 */
package com.qualara.ac.sdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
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
 * SDP engine component which runs the SDP director locally.
 * 
 */
public class SDPComponent implements AnalyticComponent, Progressable, ContainerProducer,
	RecordProducer{
	
	/**
	 * One runner per component instance, created in the constructor and used for the component's
	 * whole life.
	 */
	private DirectorLocalRunner localRunner;

	public SDPComponent() {
		localRunner = new DirectorLocalRunner(new SDPDirector());		
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("sdp", "sdp_", "sdp engine", 
				SDPSupportedParameters.getSupportedParameters());
	}
	
	@Override
	public void release() 
	{

	}
	
	@Override
	public void cancel() 
	{
		
	}
	
	@Override
	public void init(ComponentContext context, Parameters parameters)
	{
		localRunner.init(context, parameters);
	}
	
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
	{
		localRunner.setInputContainers(inputContainers);
	}
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData)
	{
		localRunner.setInputData(inputData);
	}

	@Override
	public float getProgress()
	{
		// Progress is always reported as complete.
		return 1F;
	}
	
	@Override
	public ContainerChannel getContainerChannel()
	{
		return localRunner.getContainerChannel();
	}
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// Only the runner's last record channel is exposed, wrapped as a traversable.
		return AFUtils.toTraversable(localRunner.getLastRecordChannel());
	}

}
