/*
 * Runs the reduce step of a worker pass with the same deferred lifecycle as the map side: init,
 * container parsing, then setInputData moving Initialized to Running. The first getRecordChannels
 * call in Running state reads a serialized VarList from redSharedDataChannel and treats any other
 * channel as map results. It then parses parameters against that VarList and runs
 * ModelBuilder.runReducer. The result map is returned as one custom channel named
 * redResultsChannel, and neither a data model nor no-data mode is consulted.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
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
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Logger;

public class TCMWorkerReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(TCMWorkerReduceComponent.class);

    private State state = State.Loaded;
    private float progress = 0.0f;
    private CancelInfo cancelInfo = new CancelInfo();

    // init
    private Parameters parameters;
    /**
     * Filled only by ParameterParser in buildModel; no message service is attached here.
     */
    private Settings setting = new Settings();

    // setContainer
    private InputContainerParser inputContainerParser = null;

    // setData
    private TraversableBuilder<RecordChannel> inputData = null;

    // getRecordChannels
    private Map<String, ACSerializable> redResult = null;

    @Override
    public void cancel() {
        this.cancelInfo.setCancel();
        this.state = State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Builds only once; Finished makes later calls just rewrap the stored result.
        if (state == State.Running) {
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            buildModel(iter);
            progress = 1.0f;
            state = State.Finished;
        }

        // Each call returns a new one-shot traversable: one channel, then hasNext is false.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;

                // redResult is still null here if building never ran, for example after cancel.
                return RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", redResult);
            }
        };
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "worker_reducer",
                "reducer component of TCM worker", SupportedParameter.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        this.parameters = parameters;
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
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Ignored before init and after the first call.
        if (state == State.Initialized) {
            state = State.Running;
            this.inputData = inputData;
        }
    }

    /**
     * Package-private rather than private, so code in this package can drive it with its own
     * channel iterator.
     */
    @SuppressWarnings("resource")
    void buildModel(Traversable<RecordChannel> iter) {
        log.debug("+");

        RecordIterator mapResultIter = null;

        // Starts as an empty VarList, which is what the parser and reducer get if no shared-data
        // channel arrives.
        VarList varList = new VarList();

        // iterate through channels
        while (iter.hasNext()) {
            RecordChannel ch = iter.next();
            String name = ch.getName();
            // A record iterator is taken for every channel before the name check.
            RecordIterator it = ch.getRecordIterator();
            if (name.equals("redSharedDataChannel")) {
                // Only the first record is deserialized, and it replaces the empty VarList.
                varList = ACSerializationUtils.readObject(VarList.class, it.next());
            } else {
                // Any other channel is treated as map results; with several, the last one is used.
                mapResultIter = it;
            }
        }

        ParameterParser parser = new ParameterParser();
        // Parsing waits until after the loop because it needs the VarList from the shared-data
        // channel. The container stream is closed right after.
        parser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());
        inputContainerParser.close();

        progress = 0.05f;

        // run algorithm, process map results, and create redResult
        ModelBuilder reducerAlgorithm = new ModelBuilder(setting, varList, cancelInfo);
        // runReducer consumes the map result iterator, which is null if only the shared-data
        // channel arrived.
        redResult = reducerAlgorithm.runReducer(mapResultIter);

        log.debug("-");
    }
}
