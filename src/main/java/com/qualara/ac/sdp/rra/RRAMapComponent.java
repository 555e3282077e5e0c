/*
 * Runs the map step of a distributed RRA job as a framework component. `init` stores the
 * parameters and job type, and `setInputContainers` keeps the last input container. `setInputData`
 * separates the shared-data channel from the data channel, builds a var list from the data
 * channel's data model and runs the factory's mapper over the records. It stores either the
 * mapper's own output channel or a zipped channel of its result map. `getRecordChannels` yields
 * that one channel, so it must be called after `setInputData`.
 */
package com.qualara.ac.sdp.rra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.mr.MapRecordChannelProducer;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * RRAMapComponent class purpose: the mapper component of the distributed RRA.
 */
public class RRAMapComponent implements AnalyticComponent, Progressable, RecordProducer {
    private static final Logger log = Logger.getLogger(RRAMapComponent.class);
    protected Parameters parameters = null;
    protected DataModel dataModel = null;
    protected VarList varList = null;
    /**
     * Null until setInputData completes.
     */
    protected RecordChannel outputRecordChannel;
    protected ACConstants.State state = ACConstants.State.Loaded;
    /**
     * 0 until the mapper output is ready, then 0.8.
     */
    protected float progress = 0;
    protected CancelInfo cancelInfo = new CancelInfo();
    protected String mrJob = null;
    /**
     * Holds only the last container seen in setInputContainers.
     */
    protected ContainerChannel inputContainer;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("sdp", "rra_mapper", "mapper component of rra component of SDP engine",
                                         SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        if (log.isDebugEnabled()) {log.debug("Enter getRecordChannels");}

        // Single-shot traversable yielding one channel; outputRecordChannel is read at the next
        // call, so calling it before setInputData yields null.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;
            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                return outputRecordChannel;
            }
        };
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public void cancel() {
        // The Canceled state also makes a later setInputData call do nothing, because that method
        // only runs when the state is Initialized.
        cancelInfo.setCancel();
        state = ACConstants.State.Canceled;
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // The ParamParser reads the original parameters, while the mapper later receives the
        // MutableParameters wrapper.
        state = ACConstants.State.Initialized;
        this.parameters = new MutableParameters(parameters);
        ParamParser parser = ParamParser.getParser(parameters);
        mrJob = parser.getString("mrJobType");
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        final Traversable<ContainerChannel> iter = inputContainers.build();
        // Each container overwrites the previous one, so only the last is kept.
        while (iter.hasNext()) {
            final ContainerChannel container = iter.next();
            inputContainer = container;
        }
    }

    @Override
    public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                final Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                RecordChannel dataChannel = null;
                DataInput sharedData = null;
                while (iter.hasNext()) {
                    final RecordChannel recordChannel = iter.next();
                    final String name = recordChannel.getName();
                    if(log.isDebugEnabled()) {
                        log.debug("Current channel name: " + name);
                    }
                    // Only an exact name match is shared data; every other channel is treated as
                    // the data channel, and the last one seen wins.
                    if (name.equals("mapSharedDataChannel")) {
                        final RecordIterator it = recordChannel.getRecordIterator();
                        // Only the first record and its first field are read.
                        final Record inRec = it.next();
                        final DataVal val = inRec.getField(0);
                        if (log.isDebugEnabled()) {
                            log.debug("val toString: " + val);
                        }
                        // A non-opaque field leaves sharedData null, and the mapper receives null.
                        if (DataVal.DataType.OPAQUE == val.getDataType()) {
                            final ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
                            if (log.isDebugEnabled()) {
                                log.debug("Buffer size of input varList in reducer: " + byteBuff.array().length);
                            }
                            final ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                            // Unlike the reducer, the stream is always passed raw, leaving
                            // decoding to the mapper.
                            sharedData = new DataInputStream(inStream);
                        }
                    } else {
                        dataChannel = recordChannel;
                    }
                }

                // Without a data channel this dereferences null, and the resulting exception is
                // wrapped as UNKNOWN_ERROR below.
                dataModel = dataChannel.getDataModel();
                varList = VarListHelper.createVarList(dataModel, parameters);

                final Mapper mapper = new SDPMapReduceFactory().createMapper(mrJob);
                mapper.initMapper(parameters, varList, sharedData);
                mapper.processRecords(dataChannel.getRecordIterator());

                // A mapper that builds its own channel is used directly; for any other mapper the
                // result map is zipped into "mapResultsChannel".
                if (mapper instanceof MapRecordChannelProducer) {
                    outputRecordChannel = ((MapRecordChannelProducer) mapper).getMapOutRecordChannel();
                } else {
                    final Map<String, ACSerializable> mapResult = mapper.getMapperResults();
                    outputRecordChannel = SDPUtils.generateZipCustomRecordChannel("mapResultsChannel", mapResult);
                }
                progress = 0.8f;

            } catch (ACException e) {
                // An ACException marks the component Failed and is rethrown; it is logged only at
                // debug level.
                state = ACConstants.State.Failed;
                if (log.isDebugEnabled()) {
                    log.debug("Error occurred:" + e);
                }
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    public void release() {
    }
}
