/*
 * Base for SDP components that need one main record channel and an optional shared-data channel.
 * init keeps the context and wraps the incoming parameters in MutableParameters. setInputData
 * sorts the non-custom channels by name into the two protected fields that subclasses read.
 * cancel, release and setInputContainers do nothing here.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import org.apache.log4j.Logger;

public abstract class BaseComponent implements AnalyticComponent,RecordProducer {

    private static Logger log = Logger.getLogger(BaseComponent.class);
    protected RecordChannel inputRecordChannel;
    protected ContainerChannel inputContainerChannel;
    protected ComponentContext context;
    /**
     * Wrapped form of the parameters given to init; null until init runs.
     */
    protected MutableParameters parameters;
    // Shared data channel
    protected RecordChannel sharedDataChannel;
    
    @Override
    public void cancel() {
        
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.context = context;
        this.parameters = new MutableParameters(parameters);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
     }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        try{
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            while (iter.hasNext()) {
                RecordChannel channel = iter.next();
                // Any name other than "sharedDataChannel" counts as the main input, so with
                // several such channels the last one wins.
                if (channel.getName().equals("sharedDataChannel")) {
                    this.sharedDataChannel = channel;
                }else {
                    this.inputRecordChannel = channel;
                }
            }
            // A main input channel is required; having only a shared-data channel, or no channels
            // at all, fails here.
            if(inputRecordChannel == null) {
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
        } catch (ACException e) {
            log.error("error occured: " + e);
            throw e;

        } catch (Exception e) {
            // Non-AC exceptions are wrapped in UNKNOWN_ERROR, while ACException is logged and
            // rethrown as is.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void release() {
       
    }
    

}
