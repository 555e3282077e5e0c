/*
 * Map side of the range computation, run as a framework component. init copies the parameters and
 * moves the state to Initialized. setInputData then runs the whole map pass in one call: it reads
 * optional shared data from the channel named "mapSharedDataChannel", gathers iterators for every
 * other channel, builds a COMPUTE_RANGE mapper through StemdpMapReduceFactory and keeps its
 * results. getRecordChannels exposes those results as one custom channel, "mapResultsChannel". The
 * state moves Loaded, Initialized, Running, then Finished or Failed.
 */
package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.StemdpMapReduceFactory;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RangeMapComponent implements AnalyticComponent, Progressable, RecordProducer,
        MultiDataPass {
    private static final Logger log = Logger.getLogger(RangeMapComponent.class);
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Set to 0.1 once the channels have been sorted, and to 1.0 only after a successful map pass.
     */
    private float progress = 0f;
    private MutableParameters parameters;
    /**
     * Null until a map pass completes; getRecordChannels reads whatever value it holds.
     */
    private Map<String, ACSerializable> mapResults;

    @Override
    public ComponentDescriptor getDescriptor() {
        // "stemdp" and "range_mapper" are the moduleId and componentId that RangePlan and
        // RangeMultiSourcePlan use to place this component in their map stream.
        return new ACComponentDescriptor("stemdp", "range_mapper",
                "Mapper component for RANGE computation", SupportedParameters
                .getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {
        // These mutable parameters are later handed to both VarListHelper and the mapper.
        this.parameters = new MutableParameters(params);
        state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Only the first call after init does any work; later calls, and calls made before init,
        // return without effect.
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                DataInput sharedData = null;
                VarList varList = null;
                DataModel dataModel = null;
                List<RecordIterator> recordIters = new ArrayList<RecordIterator>();
                Traversable<RecordChannel> recordChannels = AFUtils
                        .filterOutCustomRecordChannels(inputData);
                while (recordChannels.hasNext()) {
                    RecordChannel recordChannel = recordChannels.next();
                    String name = recordChannel.getName();
                    RecordIterator channelIter = recordChannel.getRecordIterator();
                    if ("mapSharedDataChannel".equals(name)) {
                        // Only the first record of the shared-data channel is read. If no such
                        // channel arrives, sharedData stays null and is passed to initMapper as
                        // null.
                        sharedData = ACSerializationUtils.createDataInput(channelIter.next());
                    } else {
                        recordIters.add(channelIter);
                        // Every other channel is taken as data; with several, the records of all
                        // are mapped, and the last one wins for model and variable list.
                        dataModel = recordChannel.getDataModel();
                        varList = VarListHelper.createVarList(dataModel, this.parameters);
                    }
                }
                progress = 0.1f;
                // No data channels at all means nothing to map; state stays Running and mapResults
                // stays null.
                if (recordIters.isEmpty()) {
                    return;
                }
                StemdpMapReduceFactory factory = new StemdpMapReduceFactory();
                factory.setDataModel(dataModel);
                // The factory is asked for a mapper by the job's enum name, so this component
                // always runs the range job.
                Mapper mapper = factory.createMapper(MapReduceJob.COMPUTE_RANGE.toString());
                mapper.initMapper(parameters, varList, sharedData);
                // Feeding every iterator through one mapper merges all input channels into a
                // single map result.
                for (RecordIterator recordIter : recordIters) {
                    mapper.processRecords(recordIter);
                }
                mapResults = mapper.getMapperResults();
            } catch (ACException e) {
                state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            // Reached only when the map pass finished without an exception.
            progress = 1.0f;
            state = ACConstants.State.Finished;
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Each call returns a new traversable that reports exactly one channel, because hasNext
        // turns false after the first next.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                // mapResults is read when next is called, not when the traversable is created.
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                        "mapResultsChannel", mapResults);
            }
        };
    }
}
