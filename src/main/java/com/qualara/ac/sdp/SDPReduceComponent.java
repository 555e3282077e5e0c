/*
 * Runs the reduce side of an SDP map-reduce job inside the analytic framework. init stores the
 * parameters and reads the job type. setInputData then sorts the incoming record channels into
 * shared data and mapper results, builds a reducer for that job type, merges the mapper results
 * into it and keeps its output map. getRecordChannels later exposes that map as a single channel,
 * so it is only useful once setInputData has finished. The state field moves Loaded → Initialized
 * → Running → Finished or Failed, and the reduce runs only when init came first.
 */
package com.qualara.ac.sdp;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class implements the <code>AnalyticComponent</code> and <code>RecordProducer</code> interfaces.
 * It is the main entry point for reduce component.
 * 
 *
 */
public class SDPReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(SDPReduceComponent.class);
    
    protected Parameters parameters = null;
    /**
     * Job type name read in init; it picks the reducer implementation and decides how the
     * shared-data record is decoded in runJob.
     */
    protected String mrJob = null;
    /**
     * Null until runJob completes; it is the source of the single output channel.
     */
    protected Map<String, ACSerializable> reducerResult = null;
    
    protected ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Holds only the last container channel offered in setInputContainers.
     */
    protected ContainerChannel inputContainer;
    
    /**
     * Returns the descriptor for this component
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        // A new descriptor is built on each call, with module "sdp", component id "sdp_reducer"
        // and the SDP supported parameter set.
        return new ACComponentDescriptor("sdp", "sdp_reducer", 
                "reducer component of SDP engine", SDPSupportedParameters.getSupportedParameters());
    }
    

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        // Yields exactly one channel: the first next() clears hasNext. The channel is built from
        // reducerResult at the moment next() is called, not when this Traversable is created.
        return new Traversable<RecordChannel>(){

            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                
                return SDPUtils.generateZipCustomRecordChannel("redResultsChannel", reducerResult);
            }
        };
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public void cancel() {
        
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        this.parameters = parameters;
        
        ParamParser parser = ParamParser.getParser(parameters);
        // Stored as a plain string and matched later against SDPJobType names with equals.
        mrJob = parser.getString("mrJobType");
        
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        
        // Each iteration overwrites inputContainer, so with several channels only the last is
        // kept.
        Traversable<ContainerChannel> iter = inputContainers.build();
        while(iter.hasNext()) {
            inputContainer = iter.next();
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        
        // The reduce runs only from the Initialized state, so a call before init, or a second call
        // after Finished or Failed, does nothing.
        if(state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            
            try {
                // Custom record channels are dropped here, so runJob sees only regular channels.
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                runJob(mrJob, iter);
            } catch (ACException e) {
                state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                // ACException is logged and rethrown unchanged, while any other exception is
                // wrapped in UNKNOWN_ERROR without logging; both paths leave the state at Failed.
                throw e;
            } catch(Exception e) {
                // Other exceptions are wrapped, and the state is set to Failed.
                state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            
            // Reached only when runJob returned normally.
            state = ACConstants.State.Finished;
        }
    }
    
    @Override
    public void release(){
        
    }

    /**
     * Sorts channels by name, decodes shared data, then drives the reducer in a fixed order
     * (initReducer, mergeMapperResults, getReduceResults). With no shared-data channel, varList
     * and sharedData reach the reducer as null. With several other channels, only the last one's
     * iterator is merged.
     */
    private void runJob(String job, Traversable<RecordChannel> iter) {
        
        VarList varList = null;
        RecordIterator mapperResultsIter = null;
        DataInput sharedData = null;
        
        while(iter.hasNext()) {
            RecordChannel ch = iter.next();
            
            String name = ch.getName();
            log.debug("Current channel name: " + name);
            
            RecordIterator it = ch.getRecordIterator();
            
            if(name.equals("redSharedDataChannel")) {

                // only the first record is read
                Record inRec = it.next();
                
                // get data from record
                
                DataVal val = inRec.getField(0);
                // If the first field is not opaque, nothing is decoded and varList and sharedData
                // keep their earlier values.
                if(DataVal.DataType.OPAQUE == val.getDataType()) {
                    
                    ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
                    // array() exposes the buffer's whole backing array, which is wrapped here as
                    // the stream source.
                    ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                    DataInput dataInput = new DataInputStream(inStream);
                    
                    try {
                        // For these three job types the raw stream is handed to the reducer
                        // undecoded. Every other type expects a serialized VarList and gets no
                        // shared stream.
                        if (mrJob.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString()) 
                                ||  mrJob.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString()) 
                                ||  mrJob.equals(SDPJobType.DATA_DESCRIPTIVE.toString())) {
                            sharedData = dataInput;
                        } else {
                            varList = new VarList();
                            varList.readObject(dataInput);
                            sharedData = null;
                        }
                    } catch (IOException e) {
                        // A read failure while decoding the VarList surfaces as
                        // SERIALIZATION_ERROR.
                        throw new ACException(ACMessages.SERIALIZATION_ERROR);
                    }
                }
            } else {
                // mapper results
                mapperResultsIter = it;
            }

        }
        
        // The factory maps the job type string to a Reducer implementation. The three calls below
        // must keep this order, since results are only read after merging.
        Reducer reducer = new SDPMapReduceFactory().createReducer(mrJob);
        reducer.initReducer(parameters, varList, sharedData);
        reducer.mergeMapperResults(mapperResultsIter);
        
        reducerResult = reducer.getReduceResults();
    }
}
