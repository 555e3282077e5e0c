/*
 * Mapper stage of the RTSDP MapReduce job: it reuses BaseComponent's input wiring and passes the
 * selected input channel, the shared data channel, the container and the parameters to
 * RTSDPMapReduceFactory, which builds the map output.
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
 * RTSDP map component class, which extends the BaseComponent.
 */
public class RTSDPMapComponent extends BaseComponent
{
    @SuppressWarnings("unchecked")
    @Override
    public ComponentDescriptor getDescriptor()
    {
        return new ACComponentDescriptor("rtsdp", "rtsdp_mapper", 
                    "mapper component of RTSDP engine", RTSDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        // sharedDataChannel may be null when no channel of that name was supplied; the factory
        // receives it as is.
        return RTSDPMapReduceFactory.createMapOutput(inputRecordChannel, 
                      sharedDataChannel, inputContainerChannel, parameters);
    }
}
