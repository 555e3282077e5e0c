/*
 * Runs the map step of a twostep job inside the analytic framework. init copies the caller's
 * parameters, adds run-time values (block count, task id, context seed) and reads the job name.
 * setInputData must follow init, because it does nothing unless the state is Initialized. It sorts
 * the incoming record channels into shared data and record data, has the factory build a mapper
 * for the job name, runs the mapper over the records and keeps its results. getRecordChannels then
 * hands those results out as one channel named "mapResultsChannel".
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
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Logger;

public class TwoStepMapComponent implements
        AnalyticComponent, Progressable, RecordProducer, MultiDataPass {

    private static final Logger log = Logger
            .getLogger(TwoStepMapComponent.class);
    /**
     * Represents the states of the AC
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Set to 0.1 once the input channels are sorted and to 1.0 after the mapper has finished;
     * getProgress returns it unchanged.
     */
    private float progress = 0.0f;
    private MutableParameters parameters;
    private DataModel dataModel;
    private VarList varList;
    private String jobName;
    /**
     * Filled by setInputData from the mapper and null until then; getRecordChannels wraps whatever
     * this holds at the moment next() is called.
     */
    private Map<String, ACSerializable> mapResults;

    public TwoStepMapComponent() {
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // The module "cluster" and id "twostep_mapper" are the same names that TwoStepPlan puts in
        // its map stream, which is how the plan refers to this component.
        return new ACComponentDescriptor("cluster", "twostep_mapper",
                "mapper component of twostep engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {

        ContextProperties properties = context.getProperties();
        String totalBlocks = properties.getAsString("total.blocks");
        // Falls back to a single block, so the totalBlocks parameter is always present for the
        // mapper.
        if (totalBlocks == null) {
            totalBlocks = "1"; // run-time property in AF
        }
        log.debug("Total blocks: " + totalBlocks);
        // The task id defaults to 0 when the framework gives none.
        int taskId = 0;
        Integer idValue = properties.getInt("task.id");
        if (idValue != null) {
            taskId = idValue;
        }
        log.debug("taskId: " + taskId);
        // Works on a mutable copy so that run-time values can be added; block count and task id
        // are stored as strings, so task id 3 becomes "3".
        parameters = new MutableParameters(params);
        parameters.setParameter(Parameter.makeStringParam("totalBlocks",
                totalBlocks));
        parameters.setParameter(Parameter.makeStringParam("taskID", Integer
                .toString(taskId)));
        parameters.setParameter(Parameter.makeIntParam(
                "contextRandomSeed", context.getContextSeed()));

        ParamParser parser = ParamParser.getParser(parameters);
        // The job name picks which mapper the factory builds in setInputData.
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
        // Only a call that follows init does work; a repeat call, or a call after cancel, returns
        // at once.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        try {
            RecordIterator dataIter = null;
            DataInput sharedData = null;
            Traversable<RecordChannel> trav =
                    AFUtils.filterOutCustomRecordChannels(iter);
            while (trav.hasNext()) {
                RecordChannel recordChannel = trav.next();
                String name = recordChannel.getName();
                RecordIterator rIter = recordChannel.getRecordIterator();
                log.debug("Channel name " + name);
                // Only the first record of the shared-data channel is read and turned into a
                // DataInput. Every other channel counts as the data channel, and if several
                // arrive, the last one supplies the iterator, data model and variable list.
                if ("mapSharedDataChannel".equals(name)) {
                    sharedData = ACSerializationUtils.createDataInput(rIter.next());
                } else {
                    dataIter = rIter;
                    dataModel = recordChannel.getDataModel();
                    // The variable list is built from the data model together with the parameters,
                    // including the values added in init.
                    varList = VarListHelper.createVarList(dataModel, parameters);
                }
            }
            progress = 0.1f;

            TwoStepMapReduceFactory mrFacory = new TwoStepMapReduceFactory();
            Mapper mapper = mrFacory.createMapper(jobName);
            // The order is required: the mapper gets parameters, variables and shared data before
            // processRecords consumes the iterator, and its results are read only after
            // processing.
            mapper.initMapper(parameters, varList, sharedData);
            mapper.processRecords(dataIter);
            mapResults = mapper.getMapperResults();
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
        // Only a Running state becomes Finished, so a Canceled state set during the run is kept
        // even though progress reads 1.0.
        if (state == ACConstants.State.Running) {
            state = ACConstants.State.Finished;
        }
    }

    @Override
    public void cancel() {
        // This only changes the state; a run already in setInputData goes on to the end.
        state = ACConstants.State.Canceled;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Yields exactly one channel: hasNext stays true until the first call to next().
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
                        "mapResultsChannel",
                        mapResults);
            }
        };
    }
}
