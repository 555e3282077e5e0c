/*
 * Builds and exports models for a single task-parallel map job, deferring all work until output is
 * requested. init stores the context and parameters and gives the shared Settings a message
 * service, setInputContainers parses the container inputs, and setInputData moves the state from
 * Initialized to Running and keeps the data builder. The first getContainerChannel call in Running
 * state scans the channels, reads the job ID, parses parameters, runs ModelBuildingMapper and
 * exports its models into a new container, then sets Finished. Calls in Finished state return a
 * channel over the exported containers, and any other state, including Canceled, returns null.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.model.ModelManager;
import com.qualara.ac.tcm.modeling.mr.ModelBuildingMapper;
import com.qualara.ac.tcm.modeling.output.ExporterHelper;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.output.OutputContainerChannel;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TCMTaskParallelMapComponent implements AnalyticComponent, Progressable, ContainerProducer, MultiDataPass {

    private static final Logger log = Logger.getLogger(TCMTaskParallelMapComponent.class);

    /**
     * Lifecycle: Loaded, then Initialized by init, Running by setInputData and Finished by
     * getContainerChannel; cancel can set Canceled at any point, after which no build starts.
     */
    private State state = State.Loaded;
    /**
     * Reported by getProgress: 0 before building, 0.05 once the channels are scanned, and 1.0
     * after export.
     */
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
    /**
     * Shared settings are filled in three steps: the message service in init, then the job ID and
     * task-parallel flag in buildModel, then ParameterParser. The mapper and export both read
     * them.
     */
    private Settings setting = new Settings();
    /**
     * Gets one readable container per export and is handed to the returned OutputContainerChannel.
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();

    @Override
    public void cancel() {
        this.cancelInfo.setCancel();
        this.state = State.Canceled;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Building runs here, on demand. Switching to Finished afterwards means later calls skip
        // straight to returning the already exported output.
        if (state == State.Running) {
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            buildModel(iter);
            progress = 1.0f;
            state = State.Finished;
        }
        if (state == State.Finished) {
            log.debug("-");
            return new OutputContainerChannel("TCM_TaskParallel_Mapper_OutputContainerChannel", outputContainer);
        } else {
            log.debug("- empty");
            return null;
        }
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "task_parallel_mapper",
                "task parallel mapper component", SupportedParameter.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        this.context = context;
        this.parameters = parameters;

        setting.setMessageService(new ACMessageService(context.getMessageService(), true));

        state = State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Must run before output is requested, because buildModel reads this parser's input
        // container stream and then closes it.
        inputContainerParser = new InputContainerParser();
        inputContainerParser.parse(inputContainers);
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.trace("+");
        // Data is accepted only right after init. A call before init, or a second call once
        // Running, is ignored, so the first builder is kept.
        if (state == State.Initialized) {
            state = State.Running;
            this.inputData = inputData;
        }
    }

    @Override
    public void release() {
    }

    @SuppressWarnings("resource")
    private void buildModel(Traversable<RecordChannel> iter) {
        log.debug("+");

        RecordIterator mapperInstruction = null;
        RecordChannel dataRecord = null;

        // iterate through channels
        while (iter.hasNext()) {
            // A channel named mapInstructions supplies the instructions and every other channel is
            // treated as data. With several data channels, the last one seen sets dataRecord,
            // dataModel and varList.
            RecordChannel ch = iter.next();
            String name = ch.getName();
            if (name.equals("mapInstructions")) {
                mapperInstruction = ch.getRecordIterator();
            } else {
            	// we think the other channel is the data
                dataRecord = ch;
                dataModel = ch.getDataModel();
                varList = VarListHelper.createVarList(dataModel, this.parameters);
            }
        }

        progress = 0.05f;

        // the job ID is the first value of the map instruction
        int i = ACSerializationUtils.readObject(IntArray.class, mapperInstruction.next()).get(0);
        
        // Only the first record of the instruction channel is read; for an IntArray of [4, 9] the
        // job ID is 4.
        setting.setJobID(i);
        // Both values are set before ParameterParser runs and before the mapper is built from
        // these settings.
        setting.setTaskParallelMapper(true);
		
        ParameterParser parser = new ParameterParser();
        parser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());
        inputContainerParser.close();

        // build models and export
        ModelBuildingMapper mapper = new ModelBuildingMapper(setting, varList, null);
        // The mapper above is built with null in place of a CancelInfo, unlike the worker
        // components, which pass theirs.
        mapper.processData(dataRecord);
        export(mapper.getModelManager());

        log.debug("-");
    }

    private void export(ModelManager modelManager) {
        log.debug("+");

        // The name is the configured TCM XML container name plus a suffix, so models becomes
        // models-task-parallel.
        String containerName = setting.getTCMXMLContainerName() + "-task-parallel";
        MetaData metaData = Utility.createPMMLMetaData();
        WritableContainer writableContainer = context.getContainerService().buildContainer(containerName, metaData);
        writableContainer.open();
        // The finally block closes the container even when export throws. In that case the
        // exception skips the add below, so only completed containers are published.
        try {
            ExporterHelper.exportTCMXMLGraph(writableContainer, metaData, setting, varList, context.getApplicationInfo(), modelManager);
        } finally {
            IOUtils.close(writableContainer);
        }

        outputContainer.add(writableContainer.asReadableContainer());

        log.debug("-");
    }
}
