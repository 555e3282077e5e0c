/*
 * Prepares the RTSDP prescore step: it selects its input channel by name and returns one output
 * channel whose data model comes from the validated settings and variable list. Unlike the base
 * class, setInputData ignores any shared data channel and only accepts channels named
 * preScoreInputRecordChannel or preScoreOutputRecordChannel. The returned channel's iterator
 * yields no records and reports zero progress, so downstream consumers receive only its name and
 * data model.
 */
package com.qualara.ac.rtsdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.rtsdp.base.BaseComponent;
import com.qualara.ac.rtsdp.base.RTSDPUtils;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.ac.rtsdp.settings.RTSDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import org.apache.log4j.Logger;

/**
 * RTSDP prescore component class, which extends the BaseComponent.
 */
public class RTSDPPreScoreComponent extends BaseComponent
{
    private static final Logger log = Logger.getLogger(RTSDPPreScoreComponent.class);

    @SuppressWarnings("unchecked")
    @Override
    public ComponentDescriptor getDescriptor()
    {
        return new ACComponentDescriptor("rtsdp", "rtsdp_prescore", 
                "prescore component of RTSDP engine", RTSDPSupportedParameters.getSupportedParameters());
    }
    
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        try {
            // Custom record channels are removed before the name match below.
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
    
            while (iter.hasNext()) {
                RecordChannel channel = iter.next();
                // Channels with other names are skipped silently; if both names appear, the one
                // iterated last is kept.
                if (channel.getName().equals("preScoreInputRecordChannel") 
                                || channel.getName().equals("preScoreOutputRecordChannel")) {
                    inputRecordChannel = channel;
                }
            }
            
            // Also raised when channels arrived but none had a matching name.
            if (inputRecordChannel == null) {
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
        } catch(ACException e) {
            // Logged, then rethrown unchanged so the caller sees the original message.
            log.error("error occured: " + e);
            throw e;
        } catch(Exception e) {
            // Any other failure, such as a NullPointerException from a channel whose name is null,
            // is wrapped as an unknown error.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        // create varlist based on parameters
        VarList varList = VarListHelper.createVarList(inputRecordChannel.getDataModel(), parameters);
        
        RTSDPSettings inputSettings = new RTSDPSettings();
        // The same settings validation the director performs, here run against this component's
        // own input container.
        inputSettings.parseAndValidateParams(parameters, varList, 
                        RTSDPUtils.createContainer(inputContainerChannel));
        
        // Declared final so the anonymous channel below can return it.
        final DataModel dataModel = RTSDPUtils.createOutputDataModel(inputSettings, varList);
        
        RecordChannel recordChannel = new RecordChannel() {
            
            @Override
            public String getName()
            {
                // Fixed name that identifies this output channel to consumers.
                return "rtsdpPreScoreRecordChannel";
            }
            
            @Override
            public RecordIterator getRecordIterator()
            {
                return new RecordIterator() {
        
                    @Override
                    public boolean hasNext()
                    {
                        // Always false, so next is never expected to be called.
                        return false;
                    }
        
                    @Override
                    public Record next()
                    {
                        return null;
                    }

                    @Override
                    public float getProgress()
                    {
                        return 0;
                    }
                    
                };
            }
        
            @Override
            public DataModel getDataModel()
            {
                return dataModel;
            }
        };
               
        return AFUtils.toTraversable(recordChannel);
    }
}
