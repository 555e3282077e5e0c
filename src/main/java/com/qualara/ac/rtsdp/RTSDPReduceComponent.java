/*
 * Reducer stage of the RTSDP MapReduce job: it relies on BaseComponent for its inputs and passes
 * the selected record channel, the shared data channel, the container and the parameters to
 * RTSDPMapReduceFactory to build the reduce output.
 */
package com.qualara.ac.rtsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.rtsdp.base.BaseComponent;
import com.qualara.ac.rtsdp.mr.RTSDPMapReduceFactory;
import com.qualara.ac.rtsdp.settings.RTSDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * RTSDP reduce component class, which extends the BaseComponent.
 */
public class RTSDPReduceComponent extends BaseComponent
{

    @SuppressWarnings("unchecked")
	@Override
    public ComponentDescriptor getDescriptor()
    {
        return new ACComponentDescriptor("rtsdp", "rtsdp_reducer", 
                "reducer component of RTSDP engine", RTSDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        // Like the mapper, this passes sharedDataChannel through even when it is null.
        return RTSDPMapReduceFactory.createReduceOutput(inputRecordChannel, 
                       sharedDataChannel, inputContainerChannel, parameters);
    }

}
