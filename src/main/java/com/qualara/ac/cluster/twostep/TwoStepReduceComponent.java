/*
 * Runs the reduce step of a twostep job, mirroring the map component. init copies the parameters,
 * adds the block count and context seed and reads the job name. setInputData, which works only
 * after init, takes an optional shared-data channel and treats every other channel as mapper
 * output. It has the factory build a reducer for the job name, merges the mapper output and keeps
 * the reduce results. getRecordChannels hands those results out as the single channel
 * "redResultsChannel".
 */
package com.qualara.ac.cluster.twostep;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.settings.SupportedParameters;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Logger;

public class TwoStepReduceComponent implements
        AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger
            .getLogger(TwoStepReduceComponent.class);
    /**
     * Represents the states of the AC
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Goes to 0.1 after the channels are sorted and to 1.0 after merging; read as is by
     * getProgress.
     */
    private float progress = 0.0f;
    private MutableParameters parameters;
    private String jobName;
    /**
     * Null until setInputData has merged the mapper results; it is read lazily when the output
     * channel's next() is called.
     */
    private Map<String, ACSerializable> redResults;

    public TwoStepReduceComponent() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // "twostep_reducer" in module "cluster" is the component that TwoStepPlan places in its
        // reduce stream.
        return new ACComponentDescriptor("cluster", "twostep_reducer",
                "reducer component of twostep engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {

        ContextProperties properties = context.getProperties();
        String totalBlocks = properties.getAsString("total.blocks");
        // Assumes one block when the framework supplies no count, so the parameter is always set.
        if (totalBlocks == null) {
            totalBlocks = "1"; // run-time property in AF
        }
        log.debug("Total blocks: " + totalBlocks);
        // Unlike the mapper, no task id is added here; only the block count and the context seed
        // are added to the copied parameters.
        parameters = new MutableParameters(params);
        parameters.setParameter(Parameter.makeStringParam("totalBlocks",
                totalBlocks));
        parameters.setParameter(Parameter.makeIntParam(
                "contextRandomSeed", context.getContextSeed()));

        ParamParser parser = ParamParser.getParser(parameters);
        jobName = parser.getString("jobName");
        log.debug("jobName: " + jobName);

        state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {
        // DO NOTHING
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
        // DO NOTHING
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> iter) {
        // Work happens once, only after init; later calls or calls after cancel return without
        // effect.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        try {
            RecordIterator mapperResultsIter = null;
            DataInput sharedData = null;
            Traversable<RecordChannel> trav =
                    AFUtils.filterOutCustomRecordChannels(iter);
            while (trav.hasNext()) {
                RecordChannel recordChannel = trav.next();
                String name = recordChannel.getName();
                RecordIterator rIter = recordChannel.getRecordIterator();
                // Only the first record of the shared-data channel is read. Any other channel is
                // taken as mapper results, and when more than one arrives, the last one is kept.
                if ("redSharedDataChannel".equals(name)) {
                    sharedData = ACSerializationUtils.createDataInput(rIter.next());
                } else {
                    mapperResultsIter = rIter;
                }
            }
            progress = 0.1f;

            TwoStepMapReduceFactory mrFacory = new TwoStepMapReduceFactory();
            Reducer reducer = mrFacory.createReducer(jobName);
            // The reducer receives null where the mapper receives a variable list, because no data
            // model is read on this side.
            reducer.initReducer(parameters, null, sharedData);
            // The merge consumes the mapper output before the results are fetched; reading them
            // earlier would miss the merged data.
            reducer.mergeMapperResults(mapperResultsIter);
            redResults = reducer.getReduceResults();
        } catch (ACException ex) {
            state = ACConstants.State.Failed;
            log.error("Error occurred:" + ex
                    + "Error message:" + ex.getMessage(), ex);
            throw ex;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Set input data error: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
        progress = 1.0f;
        // A Canceled state set during the merge is not overwritten by Finished.
        if (state == ACConstants.State.Running) {
            state = ACConstants.State.Finished;
        }
    }

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // A one-shot traversable: the first next() clears hasNext, so exactly one channel is
        // produced.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                        "redResultsChannel", redResults);
            }
        };
    }
}
