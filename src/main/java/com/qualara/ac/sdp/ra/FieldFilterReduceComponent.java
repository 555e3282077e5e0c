/*
 * Reduce stage of the SDP field filter: it describes itself as "ff_reducer" and passes the
 * channels and parameters inherited from BaseComponent to
 * OutRecordChannelFactory.createReduceOutput, which builds its output.
 */
package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.sdp.base.BaseComponent;
import com.qualara.ac.sdp.fieldfilter.OutRecordChannelFactory;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * reduce component to filter fields.
 */
public class FieldFilterReduceComponent extends BaseComponent {

    public FieldFilterReduceComponent() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "sdp",
                "ff_reducer",
                "reducer component of field filter component " +
                        "of SDP engine",
                SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Apart from the factory method called, this matches the map component, so both stages
        // receive the same inherited channels and parameters.
        return OutRecordChannelFactory.createReduceOutput(
                this.inputRecordChannel,
                this.sharedDataChannel,
                this.inputContainerChannel,
                this.parameters
        );
    }
}
