/*
 * Registers the representative-series selection reducer of the TSE engine and builds its output
 * records. The input channel, shared-data channel and parameters it uses are inherited from
 * BaseComponent and filled when input data is set; getRecordChannels passes them to the map-reduce
 * factory's reduce output.
 */
package com.qualara.ac.tse;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.tse.base.BaseComponent;
import com.qualara.ac.tse.mr.TSEMapReduceFactory;
import com.qualara.ac.tse.settings.TSESupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

/**
 * Representive series selection reduce component of TSE engine
 */

public class RepSeriesSelectReduceComponent extends BaseComponent implements RecordProducer,MultiDataPass{
    
    @Override
    public ComponentDescriptor getDescriptor() {
        // The id "tse_reducer_rep" keeps this reducer apart from the plain "tse_reducer", although
        // both share the same supported parameters.
        return new ACComponentDescriptor("tse",
                "tse_reducer_rep",
                "Representive series selection reduce component of TSE engine",
                TSESupportedParameters.getSupportedParameters());
    }
    
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Only delegates, so channel routing and parameter handling stay as BaseComponent does
        // them.
        super.setInputData(inputData);
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // This is the same factory call TSEReduceComponent makes, so both reducers give the same
        // output for the same channels and parameters.
        return TSEMapReduceFactory.createReduceOutput(inputRecordChannel, sharedDataChannel, parameters);
    }

}
