/*
 * Drives the SDP engine through two map-reduce jobs that the framework runs one after the other.
 * init builds the variables and settings. getExecutionPlan counts jobs in curMRJob and returns the
 * statistics plan first, then a field-filter plan. postAnalyze merges the first job's reducer
 * output, runs the analysis and exports the JSON result into outputContainers. setDataModel and
 * setContainers must come before init, since init reads both. finished and getContainerChannel
 * depend on the job count.
 */
package com.qualara.ac.sdp;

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
import com.qualara.ac.sdp.base.SDPPlan;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.output.SDPOutput;
import com.qualara.ac.sdp.output.SDPParamFilter;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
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

/**
 * Director of the SDP engine. The first job computes the statistics of the pairs of the targets and
 * inputs; the relevance analysis (and, with isRunRRA, the redundancy analysis) of them is written
 * to a JSON container. The second job, the field filter, gives the records with the targets and
 * the fields selected for them.
 */
public class SDPDirector implements IterativeExecutionDirector, DataModelConsumer,
        ContainerProducerDirector, ContainerConsumerDirector {

    /**
     * Records the start of each job and the end of each computation and controller step; finished
     * triggers dumpLogInfo.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    protected MutableParameters parameters;
    protected DataModel dataModel;
    protected VarList varList;
    protected DirectorContext context;
    protected SDPSettings sdpSettings;
    protected DataSummaryResult dsResult;
    protected Analysis analysis;
    /**
     * Set by setContainers. When present, init may take the data model from it in place of the one
     * given by setDataModel.
     */
    protected ContainerChannel deResultContainer;
    protected List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    /**
     * Counts the plans handed out: 1 while the statistics job runs, 2 once the field-filter plan
     * has been returned. postAnalyze and finished branch on it.
     */
    private int curMRJob = 0;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("sdp", "sdp", "director component of SDP engine",
                SDPSupportedParameters.getSupportedParameters());
    }

    /** the job computing the pair statistics */
    protected SDPJobType getStatisticsJobType() {
        return SDPJobType.DATA_DESCRIPTIVE;
    }

    /** the name of the entry of the output container */
    protected String getOutputName() {
        return "SDPOutput.json";
    }

    protected void runAnalysis() {
        if (sdpSettings.isRunRRA()) {
            analysis.runRRA();
        } else {
            analysis.runRA();
        }
    }

    /**
     * The variables come from the StatXML of the input container, when it has one, else from the
     * input data model.
     */
    @Override
    public void init(Parameters parameters, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        SDPMessageService.getIntance().setMessageService(context.getMessageService());
        // A data model found in the container replaces the one from setDataModel; a container
        // without one leaves that model in place.
        if (deResultContainer != null) {
            InputContainerParser parser = new InputContainerParser(deResultContainer, this.parameters);
            parser.parseContainer(false);
            if (parser.getDataModel() != null) {
                dataModel = parser.getDataModel();
            }
        }
        // Neither source gave a model, so no variables can be built.
        if (dataModel == null) {
            throw new ACException(ACMessages.METADATA_ERROR);
        }
        varList = VarListHelper.createVarList(dataModel, this.parameters);
        sdpSettings = new SDPSettings();
        sdpSettings.parseAndValidateParams(this.parameters, varList);
        // The data summary settings are parsed after the main settings, and the summary result is
        // checked against them before any job runs.
        sdpSettings.getDataSummarySettings().parseParameters(this.parameters, varList);
        analysis = new Analysis(sdpSettings, sdpSettings.getDataSummarySettings(), varList);
        dsResult = SDPUtils.getDataSummaryResult(sdpSettings.getDataSummarySettings(), varList);
        SDPUtils.verifyDataSummaryResult(sdpSettings.getDataSummarySettings(), varList, dsResult);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // The counter is incremented before the test, so the first call gets the statistics plan
        // and every later call gets the field-filter plan.
        curMRJob++;
        if (curMRJob == 1) {
            acLog.startMRJob(getStatisticsJobType().toString());
            return new SDPMapReduceFactory().createExecutionPlan(getStatisticsJobType().toString(), parameters,
                    dsResult, dsResult, sdpSettings);
        }
        acLog.startMRJob(SDPJobType.FIELD_FILTER.toString());
        List<ParamValue> fields = new ArrayList<ParamValue>();
        // The fields selected by the analysis of the first job become the mapFieldList of the
        // field filter. They are set on a new parameter set built from the director's own
        // parameters.
        for (String name : analysis.getSelectedFields()) {
            fields.add(new StringParamValue(name));
        }
        MutableParameters ffParameters = new MutableParameters(parameters);
        ffParameters.setParameter(new Parameter("mapFieldList", new ListParamValue(fields)));
        return new SDPPlan(ffParameters, "ff_mapper", "ff_reducer");
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        acLog.endOfMRComputation();
        // Only the statistics job has results to finish; after the field filter, the framework's
        // results are passed on as they came.
        if (curMRJob == 1) {
            Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
            Finalizer finalizer = new SDPMapReduceFactory().createFinalizer(getStatisticsJobType().toString());
            finalizer.initFinalizer(parameters, null, SDPUtils.prepareSharedData(dsResult));
            while (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                // Only DATA results carry reducer records; results of other types are skipped.
                if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                    finalizer.mergeReducerResults(result.asRecordChannel().getRecordIterator());
                }
            }
            // The finalizer result is cast to DataDescriptiveRedResult, so the statistics job
            // type's finalizer has to produce that type.
            analysis.setDdResult((DataDescriptiveRedResult) finalizer.getFinalizerResult());
            runAnalysis();
            SDPOutput.export(context.getContainerService(), dataModel, getOutputName(), sdpSettings, parameters,
                    new SDPParamFilter(), varList, analysis.getSdpResults(), outputContainers);
            acLog.endOfContoller();
            // An empty results object is returned after the first job, so none of the statistics
            // job's results are passed on as data.
            return new DirectorExecutionResults();
        }
        acLog.endOfContoller();
        return previousResults;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Returns null until both plans have been handed out. Because finished is called here, the
        // job log is dumped on every true call.
        return finished() ? SDPUtils.createContainerChannel(outputContainers, "outputContainerChannel") : null;
    }

    @Override
    public void setDataModel(DataModel model) {
        dataModel = model;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        deResultContainer = containerChannel;
    }

    @Override
    public boolean finished() {
        // True once the second plan has been handed out; each call that returns true dumps the log
        // again.
        boolean finished = curMRJob >= 2;
        if (finished) {
            acLog.dumpLogInfo();
        }
        return finished;
    }

    @Override
    public int getNumIterationsHint() {
        // Matches the two plans that getExecutionPlan hands out.
        return 2;
    }
}
