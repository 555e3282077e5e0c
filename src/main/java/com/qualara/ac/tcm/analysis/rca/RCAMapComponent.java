/*
 * Runs one root cause analysis task as the map side of a map/reduce pair and publishes its result
 * for a reducer. init records the parameters and task id. setInputData collects the analysis
 * instruction and the data record channel. setInputContainers parses the TCM XML containers and
 * then runs the analysis at once, so setInputData must already have filled varList, recordChannel
 * and instruction. runRCA combines the parsed model, settings, instruction and records in
 * RootCauseAnalysis, and export stores the result keyed by task id. getRecordChannels serves that
 * result only after the state has reached Finished.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.AnalysisInstruction;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.RCASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Root Cause Analysis Mapper component
 * 
 */
public class RCAMapComponent implements AnalyticComponent, RecordProducer, Progressable {

    /** LOGGER **/
    private final static Logger log = Logger.getLogger(RCAMapComponent.class);

    /** state of the mapper component **/
    private State state = State.Loaded;

    /** progress of the mapper component **/
    private float progress = 0;

    /** received parameters **/
    private Parameters parameters;

    /** received data model **/
    private DataModel dataModel;

    /** varList of the data set **/
    private VarList varList;

    /** mapper results sent to reducing component **/
    private Map<String, ACSerializable> mapResults;

    // data in PMML:container channel received

    /** PMML container **/
    private ReadableContainer pmmlContainer;

    /** TCM STATXML **/
    private StatXMLParser statXML;

    /** TCM DT graph **/
    private TargetPredictorGraph graph;

    /** TSDP PMML **/
    private TSDPOutput tsdpOutput;

    /** RCA settings **/
    private RCASettings settings;

    /** data in data:record chanel received **/

    /** mapper data collected **/
    private RecordChannel recordChannel;

    /** RCA instructions **/
    private AnalysisInstruction instruction;

    /** task ID **/
    private int taskId;

    /**
     * settings is created here, not in runRCA, because setInputContainers writes T into it before
     * runRCA parses the remaining parameters into the same object.
     */
    public RCAMapComponent() {

        settings = new RCASettings();

    }

    @Override
    public ComponentDescriptor getDescriptor() {

        return new ACComponentDescriptor("tcm", "rca_mapper",
            "mapper component of rca component of TCM engine",
            SupportedParameter.getRCASupportedParameters());
    }

    /**
     * The task id later becomes the key of the exported results. It falls back to 0 when the
     * context has no "task.id" property.
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {

        this.parameters = parameters;

        ContextProperties properties = context.getProperties();
        taskId = 0;
        Integer idValue = properties.getInt("task.id");
        if (idValue != null) {
            taskId = idValue;
        }
        log.debug("taskId: " + taskId);
        state = State.Initialized;
    }

    @Override
    public void release() {

        // pass
    }

    /**
     * Only the first container channel is read, and its containers are scanned until the parser
     * accepts one. Whatever the parser then holds becomes the model state for the analysis.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {

        TCMXMLParser tcmParser = new TCMXMLParser();

        Traversable<ContainerChannel> iter = containers.build();
        if (iter.hasNext()) {
            ContainerChannel inputContainerChannel = iter.next();
            ContainerIterator containerIter = inputContainerChannel.getContainerIterator();

            while (containerIter.hasNext()) {
                ReadableContainer inputContainer = containerIter.next();
                // parse if is tcm xml
                if (tcmParser.parse(inputContainer))
                    break;
            }
        }
        pmmlContainer = tcmParser.getPmmlContainer();
        statXML = tcmParser.getStatXML();
        graph = tcmParser.getGraph();
        tsdpOutput = tcmParser.getTsdpOutput();

        // T from the parsed STATXML is put into settings before ParameterParser fills in the rest
        // of the settings during runRCA.
        settings.setT(statXML.getT());

        // The analysis runs here, not in setInputData. If setInputData has not run yet, varList is
        // null and the call fails inside runRCA, leaving the state Failed.
        runRCA();
    }

    /**
     * Acts only while the state is Initialized. Once runRCA has moved the state on, later calls do
     * nothing. The shared-data channel is ignored, "mapInstructions" is deserialized into the
     * instruction, and any other channel is taken as the data. If there are several data channels,
     * the last one wins.
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> channels) {

        if (state == State.Initialized) {
            try {
                Traversable<RecordChannel> iter =
                    AFUtils.filterOutCustomRecordChannels(channels);
                while (iter.hasNext()) {
                    RecordChannel recChannel = iter.next();

                    String name = recChannel.getName();

                    if ("mapSharedDataChannel".equals(name)) {
                        // pass
                    } else if ("mapInstructions".equals(name)) {
                        instruction =
                            ComponentUtils.readObject(AnalysisInstruction.class,
                                recChannel);
                    } else {
                        recordChannel = recChannel;
                        dataModel = recordChannel.getDataModel();
                        // The VarList is built from the channel's data model plus the component
                        // parameters. runRCA later uses it to find the value field's index.
                        varList = VarListHelper.createVarList(dataModel, parameters);
                    }
                }
                progress = 0.1f;
            }
            catch (ACException e) {
                state = State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            }
            catch (Exception e) {
                state = State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            // Progress is set to 1 without changing the state, which stays Initialized so the
            // analysis can still run from setInputContainers.
            progress = 1.0f;
        }
    }

    @Override
    public void cancel() {

        state = State.Canceled;
    }

    /**
     * Returns null until export has set the state to Finished. After that it returns a traversable
     * that yields a single channel holding mapResults.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {

        if (State.Finished == state)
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
                        "mapResultsChannel", mapResults);
                }

            };

        return null;
    }

    @Override
    public float getProgress() {

        return progress;
    }

    /**
     * Moves the state to Running, then runs four steps: parse the parameters, count the time
     * points, run RootCauseAnalysis, and export the result.
     */
    private void runRCA() {

        try {
            state = State.Running;

            // 1. parse the parameters
            ParameterParser.parseRCASettings(settings, parameters, tsdpOutput);
            // get n, the number of time points
            settings.setNumOfTimePoints(Utility.getListVariableElementCount(varList,
                varList.indexOf(statXML.getValueField())));

            // 2. run RCA
            RootCauseAnalysis rca =
                new RootCauseAnalysis(settings, statXML, pmmlContainer, graph, varList,
                    recordChannel);
            // The instruction supplies the target field and the candidate series. The outlier time
            // points come from the parsed settings and are turned into an int array for rca.run.
            FieldID target = instruction.getTarget();
            List<FieldID> series = instruction.getSeries();
            int[] points = ACUtils.toArray(settings.getOutlierTimePoints());

            RCAResult rcaResult = rca.run(points, series, target);

            if (log.isDebugEnabled()) {
                log.debug("The target sereis: " + target);
                log.debug("All candidatas series " + series.size() + ": " + series);
                log.debug("Outliers time points: " + Arrays.toString(points));
                log.debug("RCA result: " + rcaResult);
            }

            // build the mapper results from the RCA result
            export(rcaResult);

        }
        catch (ACException e) {

            // Only the error code AEQTC0308E becomes a result; every other ACException is rethrown
            // with state set to Failed.
            if (!e.getLocMsg().getCode().equals("AEQTC0308E")) {
                // Any ACException code other than the one checked above aborts the task with state
                // Failed.
                state = State.Failed;
                throw e;
            }

            // export this error as a result with code 1 and its message parameters
            RCAResult rcaResult = new RCAResult();
            // The recognised error becomes a normal result carrying code 1 and the exception's
            // message parameters. The failure then travels to the reducer as data and the task
            // still finishes.
            rcaResult.setCode(1);
            rcaResult.setObjArguments(e.getLocMsg().getParams());

            export(rcaResult);
        }
        catch (Exception e) {

            // Non-ACException failures are logged and wrapped as UNKNOWN_ERROR, so callers only
            // ever see ACException.
            state = State.Failed;
            log.error("Failed to run OD : " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Results are keyed by the task id as a string, so task 3 yields key "3". Setting Finished is
     * what allows getRecordChannels to return the channel.
     */
    private void export(RCAResult rcaResult) {

        mapResults = ACMapReduceUtils.createResults("" + taskId, rcaResult);

        // state processing
        progress = 1f;
        state = State.Finished;
    }
}
