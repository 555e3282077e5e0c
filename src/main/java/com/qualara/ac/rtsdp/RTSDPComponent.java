/*
 * Exposes the RTSDP engine as a record-producing component by forwarding each setup call to a
 * DirectorLocalRunner built around an RTSDPDirector. Parameters, containers and input data pass
 * straight to the runner, and the output is whatever record channel the runner last produced, so
 * getRecordChannels relies on the runner having already executed the director.
 */
package com.qualara.ac.rtsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.DirectorLocalRunner;
import com.qualara.ac.rtsdp.settings.RTSDPSupportedParameters;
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

/**
 * RTSDP component class, which implements the AnalyticComponent and RecordProducer.
 */
public class RTSDPComponent implements AnalyticComponent, RecordProducer
{
    
    // dir to run local job
    private DirectorLocalRunner localRunner = new DirectorLocalRunner(new RTSDPDirector());

    /**
     * No resources are held here, so cancel and release have nothing to undo.
     */
    @Override
    public void cancel()
    {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        // No channel is built here; the single channel from the runner's last run is wrapped as a
        // Traversable.
        return AFUtils.toTraversable(localRunner.getLastRecordChannel());
    }

    @SuppressWarnings("unchecked")
    @Override
    public ComponentDescriptor getDescriptor()
    {
        // Declares the same supported parameter set as RTSDPDirector, so the component and its
        // director accept identical parameters.
        return new ACComponentDescriptor("rtsdp", "rtsdp_", 
                "rtsdp engine", RTSDPSupportedParameters.getSupportedParameters());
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
        localRunner.setInputContainers(inputContainers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        localRunner.setInputData(inputData);
    }

}
