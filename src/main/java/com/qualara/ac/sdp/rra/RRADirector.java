/*
 * Controls the RRA job as an iterative director. `init` wraps the parameters and forces RRA flags
 * on them, then builds the var list, settings, data-summary result and `Analysis`.
 * `getExecutionPlan` asks the factory for a multikey data-descriptive plan. `postAnalyze`
 * finalizes the reducer output into a `DataDescriptiveRedResult`, runs the analysis and exports
 * the output containers. `setContainers` and `setDataModel` must precede `init` to take effect.
 * `jobType`, `dsResult`, `ddResult`, `isStop` and `state` carry results from one step to the next.
 */
package com.qualara.ac.sdp.rra;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.sdp.analysis.Analysis;
import com.qualara.ac.sdp.base.InputContainerParser;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPMessageService;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.output.SDPOutput;
import com.qualara.ac.sdp.output.SDPParamFilter;
import com.qualara.ac.sdp.output.SDPResults;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class that acts as the controller for the SDP RRA.
 * Management of the Map-Reduce jobs and the final analysis for the engine.
 */
public class RRADirector implements IterativeExecutionDirector, DataModelConsumer,
        ContainerProducerDirector, ContainerConsumerDirector {
    private static final Logger log = Logger.getLogger(RRADirector.class);
    /**
     * Records the job start, the end of the map-reduce computation and the end of the controller
     * step; it is dumped when finished sees isStop set.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    // Generic routing design
    private MutableParameters parameters = null;
    private DataModel dataModel = null;
    private VarList varList = null;
    private DirectorContext context = null;
    /**
     * Passed to SDPOutput.export in postAnalyze and later wrapped into the channel returned by
     * getContainerChannel.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<>();
    // Engine
    private SDPSettings sdpSettings = null;
    private DataSummarySettings dsSettings = null;
    private ACConstants.State state = ACConstants.State.Loaded;
    private SDPResults sdpResults = new SDPResults();
    // Map-Reduce jobs, state, results
    private DataSummaryResult dsResult = null;
    private DataDescriptiveRedResult ddResult = null;
    /**
     * Set to DATA_DESCRIPTIVE by init, then to MULTIKEY_DATA_DESCRIPTIVE by getExecutionPlan;
     * digestJobResult branches on it.
     */
    private SDPJobType jobType = SDPJobType.UNKNOWN;
    // Controller Map-Reduce calling mechanism
    private int numOfMRJobs = 0;
    private int curMRJobIndex = 0;
    /**
     * Set by postAnalyze on both paths; finished returns it, so the director stops after one
     * round.
     */
    private boolean isStop = false;
    // Statistical analysis entry point
    private Analysis analysis = null;
    /**
     * Set by setContainers and read by init, so setContainers must be called first for the parsed
     * container to be used.
     */
    private ContainerChannel deResultContainer;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("sdp", "rra", "director component of rra component of SDP engine",
                                        SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    // If an input container is set, its var list and data model are parsed from it;
    // the var list is then created from the data model.
    public void init(Parameters parameters, DirectorContext context) {
        // The wrapper lets the four RRA-specific parameters below be set alongside the caller's
        // parameters before settings are parsed from them.
        this.parameters = new MutableParameters(parameters);
        this.parameters.setParameter(Parameter.makeBoolParam("isSupportListField", true));
        this.parameters.setParameter(Parameter.makeBoolParam("isRunRRA", true));
        this.parameters.setParameter(Parameter.makeIntParam("numOfMemoryPerJob", 100L));
        this.parameters.setParameter(Parameter.makeIntParam("numOfCatBivPairsPerKey", 100L));

        this.context = context;
        SDPMessageService.getIntance().setMessageService(context.getMessageService());
        InputContainerParser xmlParser = null;
        // If no container was set, parsing is skipped and dataModel is whatever setDataModel
        // supplied.
        if (deResultContainer != null) {
            xmlParser = new InputContainerParser(deResultContainer, this.parameters);
            xmlParser.parseContainer(false);
            // The parsed values are taken only when both var list and data model are present;
            // otherwise the previous values stay.
            if (xmlParser.getVarList() != null && xmlParser.getDataModel() != null) {
                varList = xmlParser.getVarList();
                dataModel = xmlParser.getDataModel();
            }
        }

        try {
            varList = VarListHelper.createVarList(dataModel, this.parameters);
            sdpSettings = new SDPSettings();
            // The order matters: dsSettings comes from the parsed sdpSettings, Analysis needs both
            // settings, and dsResult is built from dsSettings.
            sdpSettings.parseAndValidateParams(this.parameters, varList);
            dsSettings = sdpSettings.getDataSummarySettings();
            dsSettings.parseParameters(this.parameters, varList);
            analysis = new Analysis(sdpSettings, dsSettings, varList);
            dsResult = SDPUtils.getDataSummaryResult(dsSettings, varList);
            SDPUtils.verifyDataSummaryResult(dsSettings, varList, dsResult);
            // These are set only after every step succeeded; on an exception the state stays
            // Loaded.
            jobType = SDPJobType.DATA_DESCRIPTIVE;
            numOfMRJobs = 1;
            state = ACConstants.State.Initialized;
        } catch (ACException e) {
            log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            // Non-AC exceptions are wrapped as UNKNOWN_ERROR without logging.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Logged under the job type in force before this call, DATA_DESCRIPTIVE after init,
        // because the switch comes below.
        acLog.startMRJob(jobType.toString());
        SDPMapReduceFactory mrfactory = new SDPMapReduceFactory();
        ExecutionPlan plan = null;
        // An empty DataSummaryResult stands in when init left none, so the factory always receives
        // an object.
        if (dsResult == null) {
            dsResult = new DataSummaryResult();
        }
        jobType = SDPJobType.MULTIKEY_DATA_DESCRIPTIVE;
        plan = mrfactory.createExecutionPlan(jobType.toString(), parameters, dsResult, dsResult, sdpSettings);
        return plan;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        acLog.endOfMRComputation();
        Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
        // Only the first result is consumed; any further results are ignored.
        if (it.hasNext()) {
            DirectorExecutionResults.Result result = it.next();
            try {
                digestJobResult(result, jobType);
            } catch (Exception e) {
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        } else {
            // With no results the director stops at once, and the block below still runs the
            // analysis with ddResult as it stands.
            state = ACConstants.State.Finished;
            isStop = true;
            log.error("it.hasNext() is false");
        }
        // True on both branches above, since each sets isStop, so analysis and export follow every
        // postAnalyze call that returns normally.
        if (finished()) {
            digestAnalyzeResult();
            SDPParamFilter filter = new SDPParamFilter();
            // Writes "RRAOutput.json" through the container service; outputContainers is passed in
            // and later used by getContainerChannel.
            SDPOutput.export(context.getContainerService(), dataModel, "RRAOutput.json", sdpSettings, parameters, filter, varList, sdpResults, outputContainers);
            state = ACConstants.State.Finished;
        }
        acLog.endOfContoller();
        // The results are returned unchanged to the framework.
        return previousResults;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Null until postAnalyze has reached Finished.
        if (state == ACConstants.State.Finished) {
            return SDPUtils.createContainerChannel(outputContainers, "outputContainerChannel");
        } else {
            return null;
        }
    }

    @Override
    public void setDataModel(DataModel model) {
        dataModel = model;
        if (dataModel == null) {
            log.error("Input datamodel object is null");
        }
    }

    @Override
    public boolean finished() {
        // Every call while isStop is true dumps the log again.
        if (isStop) {
            acLog.dumpLogInfo();
        }
        return isStop;
    }

    @Override
    public int getNumIterationsHint() {
        return numOfMRJobs;
    }

    private void digestJobResult(DirectorExecutionResults.Result result, SDPJobType jobType) {
        // Only MULTIKEY_DATA_DESCRIPTIVE is finalized; any other type just stops. Both branches
        // set isStop, so one iteration is all that runs.
        if (jobType.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE)) {
            Finalizer finalizer = new SDPMapReduceFactory().createFinalizer(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString());
            // The finalizer gets no var list, only shared data prepared from dsResult.
            finalizer.initFinalizer(parameters, null, SDPUtils.prepareSharedData(dsResult));
            finalizer.mergeReducerResults(result.asRecordChannel().getRecordIterator());
            // A result of another type fails this cast, and postAnalyze wraps the error as
            // UNKNOWN_ERROR.
            ddResult = (DataDescriptiveRedResult) finalizer.getFinalizerResult();
            isStop = true;
        } else {
            isStop = true;
        }
    }

    private void digestAnalyzeResult() {
        // The analysis runs on the finalized ddResult, and its results replace sdpResults for
        // export.
        analysis.setDdResult(ddResult);
        analysis.runRRA();
        sdpResults = analysis.getSdpResults();
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        deResultContainer = containerChannel;
    }
}
