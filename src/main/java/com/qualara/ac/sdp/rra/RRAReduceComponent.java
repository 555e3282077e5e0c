/*
 * Runs the reduce step of an SDP map-reduce job as an analytic framework component and publishes
 * the merged result as one output channel. init reads the job type from the "mrJobType" parameter
 * and moves the state to Initialized. setInputData then drops custom record channels and hands the
 * rest to runJob. runJob splits off the shared-data channel, builds a reducer from the factory,
 * feeds it the mapper results and stores the reducer's map. getRecordChannels wraps that stored
 * map in a channel named "redResultsChannel", so it only carries results once setInputData has
 * run.
 */
package com.qualara.ac.sdp.rra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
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

public class RRAReduceComponent implements AnalyticComponent, Progressable, RecordProducer
{
    private static final Logger log = Logger.getLogger( RRAReduceComponent.class );
    protected Parameters parameters = null;
    protected String mrJob = null;

    /**
     * Filled only at the end of runJob and read each time the channel traversal's next is called;
     * it stays null until a job has run.
     */
    protected Map<String, ACSerializable> reducerResult = null;

    /**
     * Lifecycle marker: Loaded, then Initialized by init, then Running, Finished or Failed in
     * setInputData.
     */
    protected State state = State.Loaded;

    protected ContainerChannel inputContainer;

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return new ACComponentDescriptor( "sdp", "rra_reducer", "reducer component of rra component of SDP engine",
                                          SDPSupportedParameters.getSupportedParameters() );
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        // Yields exactly one channel, since the first next call sets hasNext to false; the channel
        // is built from whatever reducerResult holds at that moment.
        return new Traversable<RecordChannel>()
        {
            boolean hasNext = true;

            @Override
            public boolean hasNext()
            {
                return hasNext;
            }

            @Override
            public RecordChannel next()
            {
                hasNext = false;
                return SDPUtils.generateZipCustomRecordChannel( "redResultsChannel", reducerResult );
            }
        };
    }

    @Override
    public float getProgress()
    {
        return 0;
    }

    @Override
    public void cancel()
    {
    }

    @Override
    public void init( ComponentContext context, Parameters parameters )
    {
        this.parameters = parameters;
        ParamParser parser = ParamParser.getParser( parameters );
        // Kept for runJob, where it picks the reducer from the factory and decides how the
        // shared-data bytes are decoded.
        mrJob = parser.getString( "mrJobType" );
        state = State.Initialized;
    }

    @Override
    public void setInputContainers( TraversableBuilder<ContainerChannel> inputContainers )
    {
        //keeps the last container of the traversal
        Traversable<ContainerChannel> iter = inputContainers.build();
        while ( iter.hasNext() )
        {
            inputContainer = iter.next();
        }
    }

    @Override
    public void setInputData( TraversableBuilder<RecordChannel> inputData )
    {
        // Calls before init, or after a run has started, finished or failed, are ignored silently,
        // so the job runs at most once per init.
        if ( state == State.Initialized )
        {
            state = State.Running;
            try
            {
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels( inputData );
                runJob( mrJob, iter );
            }
            catch ( ACException e )
            {
                state = State.Failed;
                // ACExceptions are logged and rethrown unchanged; any other exception is wrapped
                // under UNKNOWN_ERROR without being logged here.
                log.error( "Error occurred:" + e + "Error message:" + e.getMessage(), e );
                throw e;
            }
            catch ( Exception e )
            {
                state = State.Failed;
                throw new ACException( e, ACMessages.UNKNOWN_ERROR );
            }
            // Reached only when runJob returns normally, because both catch blocks rethrow.
            state = State.Finished;
        }
    }

    @Override
    public void release()
    {
    }

    private void runJob( String job, Traversable<RecordChannel> iter )
    {
        // All three stay null when no shared-data channel arrives, and the reducer then gets nulls
        // for both.
        VarList varList = null;
        RecordIterator mapperResultsIter = null;
        DataInput sharedData = null;

        //the shared data channel is read here; any other channel holds the mapper results
        while ( iter.hasNext() )
        {
            RecordChannel ch = iter.next();
            String name = ch.getName();
            log.debug( "Current channel name: " + name );
            RecordIterator it = ch.getRecordIterator();

            if ( name.equals( "redSharedDataChannel" ) )
            {
                // Only the first record of this channel is read, and only its field 0; a
                // non-opaque field is skipped and leaves varList and sharedData null.
                Record inRec = it.next();
                DataVal val = inRec.getField( 0 );
                if ( DataVal.DataType.OPAQUE == val.getDataType() )
                {
                    ByteBuffer byteBuff = ( (OpaqueVal) val ).getVal();
                    ByteArrayInputStream inStream = new ByteArrayInputStream( byteBuff.array() );
                    DataInput dataInput = new DataInputStream( inStream );
                    try
                    {
                        // The multikey descriptive job gets the raw stream and decodes it itself,
                        // leaving varList null; every other job reads a VarList from the bytes and
                        // gets null shared data.
                        if ( mrJob.equals( SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString() ) )
                        {
                            sharedData = dataInput;
                        }
                        else
                        {
                            varList = new VarList();
                            varList.readObject( dataInput );
                            sharedData = null;
                        }
                    }
                    catch ( IOException e )
                    {
                        // Because this is an ACException, setInputData logs and rethrows it as is.
                        throw new ACException( ACMessages.SERIALIZATION_ERROR );
                    }
                }
            }
            else
            {
                // With several non-shared channels, each one replaces the previous, so only the
                // last channel's records reach the reducer.
                mapperResultsIter = it;
            }
        }

        Reducer reducer = new SDPMapReduceFactory().createReducer( mrJob );
        // The reducer must be initialised with the parameters and shared inputs before the mapper
        // results are merged into it, and its results are read only after the merge.
        reducer.initReducer( parameters, varList, sharedData );
        reducer.mergeMapperResults( mapperResultsIter );

        reducerResult = reducer.getReduceResults();
    }
}
