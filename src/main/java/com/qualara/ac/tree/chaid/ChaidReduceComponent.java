/*
 * Runs the reduce step of one CHAID iteration. After init stores the parameters, setInputData runs
 * the step once: from the channel named redSharedDataChannel it reads a VarList out of the first
 * record, and any other channel supplies the mapper results. Settings are parsed against that
 * variable list, a ChaidTreeAlgorithm without application info runs the reducer over those
 * results, and getRecordChannels serves the result map as one custom channel named
 * redResultsChannel.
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
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Logger;

public class ChaidReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(ChaidReduceComponent.class);

    private State state = State.Loaded;
    private float progress = 0.0f;
    private CancelInfo cancelInfo = new CancelInfo();
    private Parameters parameters;

    private Settings setting = new Settings();
    /**
     * Set by runChaid; until then the output channel wraps null.
     */
    private Map<String, ACSerializable> redResult = null;

    @Override
    public void cancel() {
        // This CancelInfo is the one handed to the reducer algorithm, and the Canceled state makes
        // a later setInputData skip the run.
        cancelInfo.setCancel();
        state = State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.debug("getRecordChannels()");
        return new Traversable<RecordChannel>() {
            // Kept per Traversable, so each call to getRecordChannels gives exactly one channel.
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                return RecordChannelHelper.generateCustomRecordChannel(
                        "redResultsChannel", redResult);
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
                "chaid_reducer",
                "reducer component of CHAID tree engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext componentContext, Parameters params) {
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
        // Runs only once after init, and not at all after cancel.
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
            // Runs after both the success and the failure paths, so the state ends as Finished
            // whenever this branch was entered.
            progress = 1.0f;
            state = State.Finished;
        }
        log.debug("setInputData() end");
    }

    void runChaid(Traversable<RecordChannel> iter) {
        log.debug("runChaid()");
        RecordIterator mapResultIter = null;
        // Starts as an empty list, which is what the settings are parsed against when no
        // shared-data channel arrives.
        VarList varList = new VarList();
        while (iter.hasNext()) {
            RecordChannel ch = iter.next();
            String name = ch.getName();
            log.debug("Current channel name: " + name);
            // The iterator is taken for every channel before its role is known.
            RecordIterator it = ch.getRecordIterator();
            if (name.equals("redSharedDataChannel")) {
                // Only the first record of the shared channel is read, and it is deserialized as
                // the variable list.
                varList = (VarList) Utility.readObject(VarList.class, it.next(), log);
            } else {
                // With several result channels, only the last one's iterator is kept.
                mapResultIter = it;
            }
        }
        // Parsing waits until the scan is done so that the variable list from the shared channel
        // is in place.
        ParametersParser.parse(setting, parameters, varList);
        progress = 0.05f;
        // null is passed for the application info, since init here keeps no component context to
        // take it from.
        ChaidTreeAlgorithm reducerAlgorithm = new ChaidTreeAlgorithm(setting, varList, cancelInfo,
                null);
        // mapResultIter stays null if only the shared channel arrived.
        redResult = reducerAlgorithm.runReducer(mapResultIter);
        log.debug("runChaid() end");
    }
}
