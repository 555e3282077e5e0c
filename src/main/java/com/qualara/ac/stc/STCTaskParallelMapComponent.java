/*
 * Runs one map task of the spatial temporal cluster job inside the analytic framework. init reads
 * the "jobType" parameter, and only the estimation job type gets an EstimationMapper. setInputData
 * then sorts the incoming record channels by name into shared data, instructions and the data
 * channel, and runs the mapper once a data channel has arrived. The framework then pulls results
 * through getRecordChannels and getContainerChannel. For estimation jobs these delegate to the
 * mapper; other job types get empty or map-result channels. The state field goes from Loaded to
 * Initialized to Running, then to Finished, or to Failed when an ACException escapes.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.estimation.EstimationMapper;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Description: calculate theta candidate task for EM (expectation maximum) algorithm
 */
public class STCTaskParallelMapComponent implements AnalyticComponent, RecordProducer, ContainerProducer, Progressable {
    private Parameters parameters; // Algorithm parameters.
    private DataModel dataModel = null; // Data model.

    private static final Logger log = Logger.getLogger(STCTaskParallelMapComponent.class);

    private float progress = 0F;
    private VarList varList = null;
    /**
     * Stays PREPARE until init parses the "jobType" parameter; runMapper and both channel getters
     * branch on it.
     */
    private MapReduceJob jobType = MapReduceJob.PREPARE;

    protected RecordChannel recordChannel;
    /**
     * Becomes Initialized when a data channel is seen, then Running and Finished around runMapper,
     * or Failed when an ACException escapes.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private ComponentContext context;
    /**
     * Created in init for estimation jobs, then replaced by a fresh instance in runMapper; the
     * channel getters use whichever instance is current.
     */
    private EstimationMapper estMapper;
    private RecordIterator recIter;
    /**
     * Channel named "mapSharedDataChannel", the same name EstimationPlan gives the shared data it
     * hands to every mapper.
     */
    private RecordChannel shareDataRecordChannel;
    /**
     * Channel named "mapInstructions", the same name EstimationPlan gives the serialized
     * instructions that carry this task's thetas.
     */
    private RecordChannel instructionRecordChannel;
    /**
     * Source of the result channel for non-estimation jobs; while it is null, getRecordChannels
     * yields nothing for those job types.
     */
    private Map<String, ACSerializable> mapperResult = null;

    /**
     * Does nothing; the map work runs synchronously inside setInputData.
     */
    @Override
    public void cancel() {
        return;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.debug("Enter getRecordChannels");
        // Yields at most one channel: next clears hasNext, and for non-estimation jobs hasNext is
        // false from the start while mapperResult is null.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override public boolean hasNext() {
                if (jobType != MapReduceJob.ESTIMATION && mapperResult == null) {
                    hasNext = false;
                }
                return hasNext;
            }

            @Override public RecordChannel next() {
                hasNext = false;
                RecordChannel result = null;
                if (jobType == MapReduceJob.ESTIMATION) {
                    // Asking the mapper for its channel also runs the estimation if no earlier
                    // call has run it.
                    result = estMapper.getRecordChannel();
                } else {
                    result = RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapperResult);
                }
                return result;
            }
        };
    }

    @Override
    public ContainerChannel getContainerChannel() {
        log.debug("Enter getContainerChannel");
        // Estimation jobs hand over the container of JSON models written by the mapper; other job
        // types get a channel whose iterator has no elements.
        if (jobType == MapReduceJob.ESTIMATION) {
            return estMapper.getContainerChannel();
        }

        return new ContainerChannel() {
            @Override public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {
                    @Override public boolean hasNext() {
                        return false;
                    }

                    @Override public ReadableContainer next() {
                        return null;
                    }

                    @Override public float getProgress() {
                        return 0;
                    }
                };
            }

            @Override
            public String getName() {
                return "estimationMapperOutputContainerChannel";
            }
        };
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        log.debug("Enter getDescriptor");
        // The module id "stc" and component id "stc_parallel_mapper" are the same ids
        // EstimationPlan names for its map stream and mapper target.
        return new ACComponentDescriptor("stc", "stc_parallel_mapper", "mapper component" +
                " of spatial temporal cluster", STCSupportedParameters.getSupportedParameters());

    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        log.debug("Enter init");
        this.context = context;
        this.parameters = new Parameters(parameters);

        // The cast requires "jobType" to carry a StringParamValue; any other value type throws
        // ClassCastException.
        StringParamValue value = (StringParamValue)this.parameters.getParameter("jobType").getValue();
        String jobTypeStr = value.getValue();
        jobType = MapReduceJob.fromString(jobTypeStr);

        if (jobType == MapReduceJob.ESTIMATION) {
            estMapper = new EstimationMapper();
        }

        log.debug("init end");
    }

    @Override
    public void release() {
        return;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> arg0) {
        return;
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.debug("Enter setInputData");

        try {
            // Custom record channels are removed by AFUtils before the remaining channels are
            // sorted by name.
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);

            while (iter.hasNext()) {
                // Any name other than the two reserved ones counts as the data channel; if several
                // arrive, the last one's data model, iterator and variable list are kept.
                recordChannel = iter.next();

                String name = recordChannel.getName();
                log.debug("Current channel name: " + name);
                if (name.equals("mapSharedDataChannel")) {
                    shareDataRecordChannel = recordChannel;
                } else if (name.equals("mapInstructions")) {
                    instructionRecordChannel = recordChannel;
                } else {
                    dataModel = recordChannel.getDataModel();
                    recIter = recordChannel.getRecordIterator();
                    // The variable list is built from the data channel's model together with the
                    // copied parameters.
                    varList = VarListHelper.createVarList(dataModel, parameters);

                    state = ACConstants.State.Initialized;
                }
            }

            // Without a data channel the state stays Loaded and no mapping runs.
            if (state == ACConstants.State.Initialized) {
                state = ACConstants.State.Running;

                runMapper();

                state = ACConstants.State.Finished;
            }

        } catch (ACException e) {
            // An ACException marks the component Failed and is rethrown unchanged; any other
            // exception is wrapped in an ACException with UNKNOWN_ERROR.
            state = ACConstants.State.Failed;
            log.debug("Error occurred:" + e);
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }

        log.debug("setInputData end");
    }

    private void runMapper() {
        log.debug("Run mapper algorithm.");
        // These settings are not kept; EstimationMapper.initMapper parses its own copy from the
        // same parameters, variable list and data model.
        STCSettings settings = new STCSettings();
        settings.parseAndValidation(this.parameters, this.varList, this.dataModel);

        if (jobType == MapReduceJob.ESTIMATION) {
            // initMapper loads the shared data before setInstruction reads the thetas.
            // processRecords then runs the whole estimation, so later channel requests only read
            // its stored results.
            estMapper = new EstimationMapper();
            estMapper.initMapper(context, parameters, varList, dataModel, shareDataRecordChannel);
            estMapper.setInstruction(instructionRecordChannel);

            estMapper.processRecords(recIter);

        }

        log.debug("Finish run mapper algorithm.");
    }

    /**
     * Returns the stored progress field.
     */
    @Override
    public float getProgress() {
        return progress;
    }
}
