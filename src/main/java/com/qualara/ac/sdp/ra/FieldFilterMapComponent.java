/*
 * Map stage of the SDP field filter: it describes itself as "ff_mapper" and passes the channels
 * and parameters inherited from BaseComponent to OutRecordChannelFactory.createMapOutput, which
 * builds its output.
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
 * map component to filter fields.
 */
public class FieldFilterMapComponent extends BaseComponent {

    public FieldFilterMapComponent() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "sdp",
                "ff_mapper",
                "mapper component of field filter component " +
                        "of SDP engine",
                SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        // No channels are created here; the factory derives the output from the inherited input,
        // shared-data and container channels plus the parameters.
        return OutRecordChannelFactory.createMapOutput(
                this.inputRecordChannel,
                this.sharedDataChannel,
                this.inputContainerChannel,
                this.parameters
        );
    }
}
