/*
 * Registers the TSE mapper and produces its output records by passing the input channel,
 * shared-data channel and parameters inherited from BaseComponent to the map-reduce factory's map
 * output.
 */
package com.qualara.ac.tse;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.tse.base.BaseComponent;
import com.qualara.ac.tse.mr.TSEMapReduceFactory;
import com.qualara.ac.tse.settings.TSESupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * mapper component of TSE engine
 *
 */
public class TSEMapComponent extends BaseComponent {
		
    @Override
    public ComponentDescriptor getDescriptor() {
        // The id "tse_mapper" is how the framework tells this mapper apart from the reducer ids.
        return new ACComponentDescriptor("tse",
                "tse_mapper",
                "mapper component of TSE engine",
                TSESupportedParameters.getSupportedParameters());
    }

     @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
         // Output is built from the channels that BaseComponent filled when input data was set.
         return TSEMapReduceFactory.createMapOutput(inputRecordChannel, sharedDataChannel, parameters, true);
    }
}
