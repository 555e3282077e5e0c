/*
 * Runs the reduce step of a map-reduce job as a framework component. `init` reads the job type,
 * and `setInputData` walks the input record channels. It splits out the shared-data channel from
 * the mapper-results channel, builds a reducer from the factory and stores the reducer's result
 * map. `getRecordChannels` then hands that map out as one zipped custom channel. Calls must come
 * in the order init, setInputData, getRecordChannels: `setInputData` does nothing unless the state
 * is Initialized, and the output channel reads `reducerResult`, which is null until the reduce has
 * run.
 */
package com.qualara.ac.sdp.ra;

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

public class RAReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {
	private static final Logger log = Logger
			.getLogger(RAReduceComponent.class);
	/**
	 * Kept from init and passed unchanged to the reducer in runJob.
	 */
	protected Parameters parameters = null;
	/**
	 * Job type name read from "mrJobType". It picks the reducer from the factory and decides how
	 * the shared-data bytes are decoded.
	 */
	protected String mrJob = null;
	/**
	 * Set by runJob to the reducer's results and null until setInputData has finished without
	 * error.
	 */
	protected Map<String, ACSerializable> reducerResult = null;
	protected ACConstants.State state = ACConstants.State.Loaded;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("sdp", "ra_reducer",
				"reducer component of ra component of SDP engine",
				SDPSupportedParameters.getSupportedParameters());
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
        // Single-shot traversable: hasNext is true until the first next call, so it yields exactly
        // one channel. Each getRecordChannels call builds a fresh one.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;
            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                // reducerResult is read when next is called, not when the traversable is built, so
                // the channel reflects the state at that moment.
                return SDPUtils.generateZipCustomRecordChannel("redResultsChannel", RAReduceComponent.this.reducerResult);
            }
        };
	}

	/**
	 * Progress is reported as 0 in every state.
	 */
	public float getProgress() {
		return 0;
	}

	public void cancel() {
	}

	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		ParamParser parser = ParamParser.getParser(parameters);
		mrJob = parser.getString("mrJobType");
		state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputContainers(
			final TraversableBuilder<ContainerChannel> inputContainers) {
	}

    @Override
    public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
        // This guard runs the reduce at most once per init. A call before init, or after Finished
        // or Failed, is silently ignored.
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                final Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                runJob(mrJob, iter);
            } catch (ACException e) {
                state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            // Reached only when runJob returns normally.
            state = ACConstants.State.Finished;
        }
    }

	public void release() {
	}

    private void runJob(final String mrJob, final Traversable<RecordChannel> iter) {
        // These stay null if no shared-data channel arrives or its first field is not opaque, and
        // the reducer then receives the nulls.
        VarList varList = null;
        RecordIterator mapperResultsIter = null;
        DataInput sharedData = null;
        // Any channel not named "redSharedDataChannel" counts as mapper results; if there are
        // several, the last one seen wins.
        while (iter.hasNext()) {
            final RecordChannel ch = iter.next();
            String name = ch.getName();
            log.debug("Current channel name: " + name);
            final RecordIterator it = ch.getRecordIterator();
            if (!name.equals("redSharedDataChannel")) {
                mapperResultsIter = it;
            } else {
                // Only the first record and its first field of the shared-data channel are read.
                Record inRec = it.next();
                DataVal val = inRec.getField(0);
                if (DataVal.DataType.OPAQUE == val.getDataType()) {
                    ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
                    // Reads the buffer's entire backing array from index 0.
                    ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                    DataInput dataInput = new DataInputStream(inStream);
                    try {
                        // For multikey bivariate computation the raw stream goes to the reducer
                        // undecoded. Every other job decodes it into a VarList and passes no
                        // stream, so the reducer gets one or the other, never both.
                        if (mrJob.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString())) {
                            sharedData = dataInput;
                        } else {
                            varList = new VarList();
                            varList.readObject(dataInput);
                            sharedData = null;
                        }
                    } catch (IOException e) {
                        // The IOException is replaced by SERIALIZATION_ERROR and its cause is not
                        // attached.
                        throw new ACException(ACMessages.SERIALIZATION_ERROR);
                    }
                }
            }
        }
        // The reducer is built only after every channel has been seen, so both inputs are known.
        // It must be initialised before merging and merged before its results are read.
        Reducer reducer = new SDPMapReduceFactory().createReducer(mrJob);
        reducer.initReducer(parameters, varList, sharedData);
        reducer.mergeMapperResults(mapperResultsIter);
        reducerResult = reducer.getReduceResults();
    }
}
