/*
 * Runs the map step of one CHAID iteration. init stores the context and parameters, and
 * setInputData then runs the step once: it scans the incoming record channels, taking the one
 * named mapSharedDataChannel as shared data and any other as the data to process, whose data model
 * yields the variable list and settings. A ChaidTreeAlgorithm built from these runs the mapper,
 * and its result map is served back through getRecordChannels as one custom channel. cancel
 * reaches the algorithm through the shared cancelInfo.
 */
package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.ParametersParser;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.SupportedParameters;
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

public class ChaidMapComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(ChaidMapComponent.class);

    private State state = State.Loaded;
    private float progress = 0.0f;
    private CancelInfo cancelInfo = new CancelInfo();
    private ComponentContext context = null;
    private Parameters parameters;

    private DataModel dataModel = null;
    private VarList varList = null;
    private Settings setting = new Settings();
    /**
     * Filled by runChaid and wrapped when the output channel is produced; it stays null until
     * setInputData has run the mapper.
     */
    private Map<String, ACSerializable> mapResult = null;

    @Override
    public void cancel() {
        // This CancelInfo is the one handed to the algorithm in runChaid; the Canceled state also
        // makes a later setInputData skip the run, since it only proceeds from Initialized.
        cancelInfo.setCancel();
        state = State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.debug("getRecordChannels()");
        return new Traversable<RecordChannel>() {
            // Kept per Traversable, so each call to getRecordChannels yields exactly one channel.
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                // The map result is wrapped when next() is called, so it reflects mapResult at
                // that moment.
                return RecordChannelHelper.generateCustomRecordChannel(
                        "mapResultsChannel", mapResult);
            }
        };
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(
                "tree",
                "chaid_mapper",
                "mapper component of CHAID tree engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext componentContext, Parameters params) {
        context = componentContext;
        parameters = params;
        state = State.Initialized;
    }

    @Override
    public void release() {
        // do nothing
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // do nothing
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.debug("setInputData()");
        // Only the first call after init does any work; later calls, or calls after cancel, fall
        // straight through.
        if (state == State.Initialized) {
            state = State.Running;
            try {
                // filter out custom record channels
                Traversable<RecordChannel> iter = AFUtils
                        .filterOutCustomRecordChannels(inputData);
                runChaid(iter);
            } catch (ACException e) {
                progress = 1.0f;
                state = State.Failed;
                Utility.reportErrorToAF(e, "setInputData", log);
            } catch (Exception e) {
                state = State.Failed;
                Utility.reportErrorToAF(new ACException(e, ACMessages.UNKNOWN_ERROR),
                        "setInputData", log);
            }
            // Reached after success and after either catch block, so once this branch runs the
            // state ends as Finished with progress 1.0.
            progress = 1.0f;
            state = State.Finished;
        }
        log.debug("setInputData() end");
    }

    private void runChaid(Traversable<RecordChannel> iter) {
        log.debug("runChaid()");
        RecordIterator mapperSharedData = null;
        RecordChannel dataRecord = null;

        while (iter.hasNext()) {
            RecordChannel ch = iter.next();
            String name = ch.getName();
            log.debug("Current channel name: " + name);
            // Channel names decide the role: the shared-data channel only supplies its iterator,
            // while any other channel is taken as the data.
            if (name.equals("mapSharedDataChannel")) {
                mapperSharedData = ch.getRecordIterator();
            } else {
                // If several data channels arrive, the last one wins, since the variable list and
                // settings are rebuilt from each in turn.
                dataRecord = ch;
                dataModel = ch.getDataModel();
                varList = VarListHelper.createVarList(dataModel, parameters);
                ParametersParser.parse(setting, parameters, varList);
            }
        }

        // Progress is set to 0.05 after the channel scan and to 1.0 when setInputData finishes;
        // nothing in between updates it.
        progress = 0.05f;
        // Built fresh for each run, with the application info from the component context stored by
        // init.
        ChaidTreeAlgorithm mapperAlgorithm = new ChaidTreeAlgorithm(setting,
                varList, cancelInfo, context.getApplicationInfo());
        // mapperSharedData stays null when no shared-data channel arrived, and dataRecord stays
        // null when only that channel did.
        this.mapResult = mapperAlgorithm.runMapper(mapperSharedData, dataRecord);
        log.debug("runChaid() end");
    }

}
