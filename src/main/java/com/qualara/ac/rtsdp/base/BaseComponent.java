/*
 * Shared input wiring for the RTSDP map, reduce and prescore components. init stores the context
 * and a mutable copy of the parameters, setInputContainers keeps one container, and setInputData
 * sorts incoming channels into a shared data channel and a main input channel. Subclasses read
 * these protected fields in getRecordChannels, so the framework must call init and the setters
 * first.
 */
package com.qualara.ac.rtsdp.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.rtsdp.i18n.Messages;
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

public abstract class BaseComponent implements AnalyticComponent, RecordProducer
{
    private static Logger log = Logger.getLogger(BaseComponent.class);

    /**
     * Set by setInputData to the last non-shared channel it encounters.
     */
    protected RecordChannel inputRecordChannel;
    protected ContainerChannel inputContainerChannel;
    protected ComponentContext context;
    protected MutableParameters parameters;
    /**
     * Stays null if no channel named sharedDataChannel arrives, and no error is raised for that.
     */
    protected RecordChannel sharedDataChannel;

    @Override
    public void cancel()
    {
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        this.context = context;
        this.parameters = new MutableParameters(parameters);
    }

    @Override
    public void release()
    {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
        Traversable<ContainerChannel> iter = inputContainers.build();
        // Only the first container is kept; any others are ignored.
        if (iter.hasNext()) {
            ContainerChannel channel = iter.next();
            inputContainerChannel = channel;
        }
        // Raised when the builder yields no container at all.
        if (inputContainerChannel == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        try{
            // Custom record channels are filtered out before sorting.
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);

            while (iter.hasNext()) {
                RecordChannel channel = iter.next();
                String channelName = channel.getName();
                // Exact, case-sensitive match; every other channel overwrites inputRecordChannel,
                // so with several the last one wins.
                if (channelName.equals("sharedDataChannel"))
                    sharedDataChannel = channel;
                else
                    inputRecordChannel = channel;
            }
            
            // Also raised when the only channel supplied was the shared data channel.
            if (inputRecordChannel == null) {
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
        } catch (ACException e) {
            log.error("error occured: " + e);
            throw e;
        } catch (Exception e) {
            // Unexpected failures are wrapped so callers see only ACException.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

}
