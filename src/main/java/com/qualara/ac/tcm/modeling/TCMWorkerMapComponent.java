/*
 * Runs the map step of a worker pass, deferring work until output is pulled. init stores the
 * context and parameters and notes whether no-data mode is on, setInputContainers parses container
 * inputs, and setInputData moves Initialized to Running. The first getRecordChannels call in
 * Running state reads the shared-data and data channels, parses parameters, runs
 * ModelBuilder.runMapper and keeps its result map, then sets Finished. Output is a single custom
 * channel named mapResultsChannel over that map, or an empty channel iterator in no-data mode.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tcm.modeling.model.ModelBuilder;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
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
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Logger;

public class TCMWorkerMapComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(TCMWorkerMapComponent.class);

    /**
     * Moves from Loaded to Initialized in init, Running in setInputData and Finished after
     * building; cancel sets Canceled.
     */
    private State state = State.Loaded;
    private float progress = 0.0f;
    private CancelInfo cancelInfo = new CancelInfo();

    // init
    private ComponentContext context = null;
    private Parameters parameters;

    private DataModel dataModel = null;

    // setContainer
    private InputContainerParser inputContainerParser = null;

    // setData
    private TraversableBuilder<RecordChannel> inputData = null;

    private VarList varList = null;
    private Settings setting = new Settings();

    // getRecordChannels
    private Map<String, ACSerializable> mapResult = null;

    // init
    private boolean isNoDataMode = false;

    @Override
    public void cancel() {
        this.cancelInfo.setCancel();
        this.state = State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Checked before the state, so no input is read and no model is built in no-data mode.
        if (isNoDataMode) {
            return ComponentUtils.getEmptyChannelIter();
        }
        if (state == State.Running) {
            log.trace("+");
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            buildModel(iter);
            log.trace("-");
            progress = 1.0f;
            state = State.Finished;
        }

        // Each call returns a fresh traversable that yields exactly one channel, because the first
        // next clears hasNext.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;

                // mapResult is still null here if no build ran, for example after cancel.
                return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", mapResult);
            }
        };
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "worker_mapper",
                "mapper component of TCM worker", SupportedParameter.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        this.context = context;
        this.parameters = parameters;
        // When true, getRecordChannels neither builds nor returns the result channel.
        isNoDataMode = context.isNoDataMode();

        state = State.Initialized;
    }

    @Override
    public void release() {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        log.trace("+");
        inputContainerParser = new InputContainerParser();
        inputContainerParser.parse(inputContainers);
        log.trace("-");
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.trace("+");
        // Ignored unless init has run and no data was set yet, so the first builder is kept.
        if (state == State.Initialized) {
            state = State.Running;
            this.inputData = inputData;
        }
    }

    @SuppressWarnings("resource")
    private void buildModel(Traversable<RecordChannel> iter) {
        log.debug("+");

        RecordIterator mapperSharedData = null;
        RecordChannel dataRecord = null;

        // iterate through channels
        while (iter.hasNext()) {
            // mapSharedDataChannel supplies shared data and every other channel counts as data.
            // For each data channel a VarList is built from its data model and parameters are
            // parsed again, so with several, the last one wins.
            RecordChannel ch = iter.next();
            String name = ch.getName();
            if (name.equals("mapSharedDataChannel")) {
                mapperSharedData = ch.getRecordIterator();
            } else {
            	// we think the other channel is the data
                dataRecord = ch;
                dataModel = ch.getDataModel();
                varList = VarListHelper.createVarList(dataModel, this.parameters);

                ParameterParser parser = new ParameterParser();
                parser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());
            }
        }
        // Closed after the loop, even when no data channel arrived and the stream was never
        // parsed.
        inputContainerParser.close();

        // Progress moves to 0.05 after setup and to 1.0 once getRecordChannels finishes building.
        progress = 0.05f;

        // run algorithm, process data, and create mapResult
        ModelBuilder mapperAlgorithm = new ModelBuilder(setting, varList, cancelInfo);
        // The builder receives this component's CancelInfo, the same object that cancel() flags.
        // runMapper takes the shared-data iterator and the data channel.
        mapResult = mapperAlgorithm.runMapper(mapperSharedData, dataRecord);

        log.debug("-");
    }
}
