/*
 * Scores time series with a TCM model by running a sequence of map-reduce jobs on the analytic
 * framework. setContainers and setDataModel must run before init, because init reads the Stat XML
 * parser, graph, TSDP output and data model that they store. init checks that the input data
 * matches the built model, fills the settings and creates the TCMScoreAlgorithm. The framework
 * then repeats getExecutionPlan and postAnalyze until finished returns true, with postAnalyze
 * handling each job's results by job type and advancing the algorithm. The state field ties these
 * together: only Initialized lets postAnalyze do work, and Failed ends the iteration.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.StatusResult;
import com.qualara.ac.tcm.score.mr.ExecutionPlanFactory;
import com.qualara.ac.tcm.score.output.OutDataModelHelper;
import com.qualara.ac.tcm.score.parameter.ParametersParser;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * TCM score director
 */
public class TCMScoreDirector implements IterativeExecutionDirector, ContainerProducerDirector,
DataModelConsumer, ContainerConsumerDirector, DataModelProducer {

    private static final Logger log = Logger.getLogger(TCMScoreDirector.class);
    /**
     * Times the map-reduce jobs: getExecutionPlan starts a job entry, postAnalyze marks the end of
     * computation and of the controller step, and finished dumps the log once the algorithm
     * reports the end.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    /**
     * Wrapped copy of the parameters given to init; later passed to ExecutionPlanFactory for every
     * plan.
     */
    MutableParameters parameters = null; // input parameter of the node
    DirectorContext context = null; // the context of the director, the context
    // can use to get message service
    private DataModel dataModel = null; // input data model

    /**
     * Built in init from the data model set by setDataModel; it must match builtModelVarList or
     * init fails, and it resolves every field index and the output variable list.
     */
    private VarList inputDataVarList = null; // var list of input data
    // model
    private VarList builtModelVarList = null; // var list of input
    // xml
    // file
    private DataModel finalOutputDataModel = null; // output data
    // model
    private StatXMLParser statXMLParser = null; // Parser to read
    // information from
    // Stat XML
    private TSDPOutput tsdpOutput = null; // TSDP output
    /**
     * Set true only in setContainers, when a data-bin container has a TSDPOutput.json entry; init
     * requires it whenever re-estimation is requested.
     */
    private boolean hasTsdpOutputCon = false; // if has TSDP output container
    /**
     * Shared with the algorithm and checked at the end of init; the package constructor replaces
     * this default instance.
     */
    private CancelInfo cancelInfo = new CancelInfo(); // cancel information
    /**
     * Name of every container opened in setContainers, whatever its mime type; nothing else in
     * this class writes to it.
     */
    private List<String> containerNameList = new ArrayList<String>(); // A list to save the name of input
    // containers
    private int modelLag = 0; // model lag
    /**
     * First set by setContainers; after a re-estimate job it is replaced by the re-estimate output
     * container, so the next execution plan reads the re-estimated containers.
     */
    private ContainerChannel inputContainer; // the input container
    /**
     * Stays null until a re-estimate job returns a non-empty container channel;
     * getContainerChannel returns it as the director's container output.
     */
    private ContainerChannel outputContainer = null; // the output
    // container
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph(); // target predict graph
    private TCMScoreSettings settings = new TCMScoreSettings(); // the configuration settings
    /**
     * Loaded at construction, Initialized only when init finishes without an exception, Failed on
     * any error; postAnalyze and finished both branch on it.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Created only in init after all input checks pass, so it stays null if init fails earlier;
     * finished tests for Failed before calling it.
     */
    private TCMScoreAlgorithm algorithm = null;

    public TCMScoreDirector() {
    }

    /** @param cancelInfo the cancel flag of the component that runs this director */
    TCMScoreDirector(CancelInfo cancelInfo) {
        this.cancelInfo = cancelInfo;
    }

    /**
     * get the descriptor of the director
     */
    @Override
    public DirectorDescriptor getDescriptor() {
        // Identifies the component as "tcm" / "score" and advertises the parameter set defined by
        // TCMScoreSupportedParameters.
        return new ACDirectorDescriptor("tcm",
                "score",
                "tcm score component",
                TCMScoreSupportedParameters.getSupportedParameters());
    }

    /**
     * Initialize director
     */
    @Override
    public void init(Parameters parameters, DirectorContext context) {
        // Depends on setContainers and setDataModel having run, since statXMLParser, tsdpOutput
        // and dataModel are read here. Errors are not rethrown: they set state to Failed and are
        // reported through reportErrorToAF, so the framework learns of the failure when finished
        // returns true.
        log.debug("init()");

        // initialize the settings
        this.parameters = new MutableParameters(parameters);
        this.context = context;

        try {
            // create input variable list for input data
            this.inputDataVarList = VarListHelper.createVarList(
                    this.dataModel, parameters);
            // create variable list for model built from input xml file
            this.builtModelVarList = VarListHelper.createVarList(
                    this.statXMLParser.getDataModel(),
                    this.statXMLParser.getParameters());
            // check data detail used to build model and in input data
            if (!TCMScoreUtils
                    .isSameVarList(this.inputDataVarList, this.builtModelVarList)) {
                // The scored data must describe its variables exactly as the data the model was
                // built from did; otherwise the model's field layout would not apply.
                throw new ACException(Messages.INVALID_INPUT_DATA_FOR_SCORE);
            }
            // set lag
            this.settings.setMaxLag(this.statXMLParser.getLag());
            // dimension, metric and value fields
            List<String> dimFieldList = new ArrayList<String>();
            String metricField = null;
            String valueField = null;
            // read the metric field
            metricField = this.tsdpOutput.getMetricField();
            // read the value field
            valueField = this.tsdpOutput.getValueField();
            // The dimension, metric and value field names come from the TSDPOutput.json entry of
            // the model container, not from the node parameters.
            dimFieldList = this.tsdpOutput.getDimFields();
            this.settings.setDimFieldList(dimFieldList);
            this.settings.setMetricField(metricField);
            // get index for all dimension fields
            List<Integer> dimFieldIndex = Utility.getVarIndex(
                    this.inputDataVarList, dimFieldList);
            // get index for metric field
            int metricFieldIndex = Utility.getVarIndex(this.inputDataVarList,
                    metricField);
            // Indexes are resolved against the input data var list, so the map-reduce jobs can
            // read fields by position in each record.
            this.settings.setDimensionMetricFieldIndex(dimFieldIndex, metricFieldIndex);
            // get index for value feild
            int valueFieldIndex = Utility.getVarIndex(this.inputDataVarList,
                    valueField);
            this.settings.setValueFieldIndex(valueFieldIndex);
            this.settings.setValueField(valueField);
            // This message service is what postAnalyze later uses to send the warning about
            // targets lacking predictor data.
            this.settings.setMessageService(new ACMessageService(
                    context.getMessageService()));

            // parse the parameters
            ParametersParser.parse(this.settings, this.parameters,
                    this.builtModelVarList,
                    this.targetPredictGraph.getAllTargetSeries());

            // Re-estimation refits the model from the data container, which is only present when
            // setContainers found a data-bin container with TSDPOutput.json.
            if (this.settings.isReestimate() && !this.hasTsdpOutputCon) {
                throw new ACException(Messages.INVALID_INPUT_CONTAINER);
            }

            // input data time points
            int tsPointsNO = Utility.getListVariableElementCount(
                    this.inputDataVarList, valueFieldIndex);

            // Scoring needs at least lag time points; for example, with a lag of 3 a series of 2
            // points is rejected and one of 3 passes.
            if (tsPointsNO < this.statXMLParser.getLag()) {
                throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
            }

            // if need to reestimate
            if (this.settings.isReestimate()) {
                // the condition is that the time points number is more than
                // lag *(1+N) +1 (the maximum predictors of all targets is N)
                if (tsPointsNO <= this.statXMLParser.getLag()
                        + this.targetPredictGraph.getMaxPredictorNum()
                        * this.statXMLParser.getLag() + 1) {
                    // Re-estimation needs more than lag*(1+N)+1 points; for example, lag 2 and at
                    // most 3 predictors give 2+3*2+1 = 9, so a series needs at least 10 points.
                    throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
                }
            
            }

            //create tcm score algorithm
            this.algorithm = new TCMScoreAlgorithm(this.settings,
                                                   this.inputDataVarList,
                                                   this.cancelInfo, 
                                                   context.getApplicationInfo());
            //init the algorithm
            this.algorithm.init();
            //set model lag
            this.algorithm.setModelLag(this.modelLag);
            // check cancelled
            TCMScoreUtils.checkCancel(this.cancelInfo);

            // Reached only when no earlier step threw, so Initialized means settings, var lists
            // and algorithm are all ready for getExecutionPlan.
            this.state = ACConstants.State.Initialized;
            log.debug("TCM Score engine is initialized");

        } catch (ACException e) {
            // Known errors keep their own message; the next handler wraps any other exception as
            // UNKNOWN_ERROR before reporting it the same way.
            this.state = ACConstants.State.Failed;
            TCMScoreUtils.reportErrorToAF(e, "init", log);
        } catch (Exception e) {
            this.state = ACConstants.State.Failed;
            TCMScoreUtils.reportErrorToAF(new ACException(e,
                    ACMessages.UNKNOWN_ERROR), "init", log);
        }
        log.debug("init() end");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.analyticframework.directorapi.IterativeExecutionDirector#
     * getExecutionPlan()
     */
    @Override
    public ExecutionPlan getExecutionPlan() {
        // The job type comes from the settings; the plan uses the current inputContainer, which a
        // re-estimate pass may have swapped for its output container.
        this.acLog.startMRJob(this.settings.getCurJobType().toString());
        return ExecutionPlanFactory.createExecutionPlan(this.parameters,
                this.settings,
                this.inputDataVarList,
                this.algorithm, 
                this.targetPredictGraph, 
                this.inputContainer);
    }

    /* 
     * (non-Javadoc)
     * @see com.qualara.analyticframework.directorapi.IterativeExecutionDirector#postAnalyze(com.qualara.analyticframework.directorapi.DirectorExecutionResults)
     */
    @Override
    public DirectorExecutionResults postAnalyze(
            DirectorExecutionResults previousResults) {
        // Dispatches on the algorithm's current job type string; every branch except forecast
        // calls getNextJob, so forecast leaves the job unchanged for finished to judge.
        this.acLog.endOfMRComputation();
        log.debug("postAnalyze()");
        if (this.state == ACConstants.State.Initialized) {
            // For forecast, the first DATA result is taken as the reducer output and postMR builds
            // the scored output from it; later DATA results are ignored.
            if (this.algorithm.getCurMRJobType().toString().equals("forecast")) {
                RecordIterator reducerResultIterator = null;
                for (DirectorExecutionResults.Result result : previousResults) {
                    if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                        log.debug("file path of redresult: " + result);
                        reducerResultIterator = result
                                .asRecordChannel().getRecordIterator();
                        break;
                    }
                }
                // State is set to Failed before throwing, so finished will also end the iteration.
                if (reducerResultIterator == null) {
                    this.state = ACConstants.State.Failed;
                    throw new ACException("no reducer result in postAnalyze()",
                            ACMessages.RECORD_CHANNEL_ERROR);
                }
                //build output data model
                this.algorithm.postMR(
                        reducerResultIterator, 
                        this.targetPredictGraph,
                        this.builtModelVarList);
                
            } else if (this.algorithm.getCurMRJobType().toString().equals("re-estimate")) {
                // post-process for reestimate command
                for (DirectorExecutionResults.Result result : previousResults) {
                    // DATA results named reestimateStatusRecordChannle carry one serialized
                    // StatusResult per record, each passed to checkStatus; other DATA results are
                    // ignored.
                    if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                     // get the record to see the fit result
                        RecordChannel rc = result.asRecordChannel();
                        // if it's the record channel of status
                        if (rc.getName().equals(
                                "reestimateStatusRecordChannle")) {
                            RecordIterator statusIter = rc.getRecordIterator();
                            // check all status result
                            while (statusIter.hasNext()) {
                                StatusResult fitStatus = ACSerializationUtils.readObject(
                                        StatusResult.class,
                                        statusIter.next());
                                int errCode = fitStatus.getStatus();
                                // check the error
                                TCMScoreUtils.checkStatus(errCode);
                            }
                        }
                        // else it must be the container of re-estimate stat xmls
                    } else if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
                        // The first CONTAINER result with at least one container is kept; a null
                        // or empty iterator resets outputContainer to null so a later container
                        // result can still be taken.
                        log.debug("file path of redresult: " + result);
                        if(this.outputContainer == null){
                            this.outputContainer = result.asContainerChannel();
                            if(this.outputContainer != null){
                                ContainerIterator reIt = this.outputContainer.getContainerIterator();
                                if(reIt == null || reIt.hasNext() == false){
                                    this.outputContainer = null;
                                }
                            }
                        }
                    }
                }
                // Re-estimation must produce its container output, since it becomes the input of
                // the following jobs.
                if(this.outputContainer == null){
                    this.state = ACConstants.State.Failed;
                    throw new ACException("no map result in reestimate",
                            ACMessages.RECORD_CHANNEL_ERROR);
                }
                
                // A fresh iterator is taken because the one used in the loop above has only been
                // checked, not advanced.
                ContainerIterator reIt = this.outputContainer.getContainerIterator();
                if(!reIt.hasNext()){
                    this.state = ACConstants.State.Failed;
                    throw new ACException("no map result in reestimate",
                            ACMessages.RECORD_CHANNEL_ERROR);
                }
                // The first container is opened and closed again without its entries being read
                // here.
                ReadableContainer reesCon = reIt.next();
                reesCon.open();

                IOUtils.close(reesCon);
                // Advances the algorithm, and the next line makes later plans read the
                // re-estimated containers instead of the original input.
                this.algorithm.getNextJob();
                
                this.inputContainer = this.outputContainer;
                
            } else if (this.algorithm.getCurMRJobType().toString().equals("output")) {
                // The output job needs no result inspection; the algorithm only moves on.
                this.algorithm.getNextJob();
            } else if (this.algorithm.getCurMRJobType().toString().equals("fit")) {
                // Holds the fit output; if several non-status DATA results arrive, the last one is
                // kept.
                DirectorExecutionResults.Result outputRecords = null;
                for (DirectorExecutionResults.Result result : previousResults) {
                    if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                        // get the record to see the fit result
                        RecordChannel rc = result.asRecordChannel();
                        // if it's the record channel of status
                        if (rc.getName().equals(
                                "fitStatusRecordChannle")) {
                            RecordIterator statusIter = rc.getRecordIterator();

                            // Collects the names of targets whose fit returned status 4, which is
                            // handled separately from all other codes.
                            List<FieldID> fitFailedTargetList = new ArrayList<FieldID>();
                            // check all status result
                            while (statusIter.hasNext()) {
                                StatusResult fitStatus = ACSerializationUtils.readObject(
                                        StatusResult.class,
                                        statusIter.next());
                                int errCode = fitStatus.getStatus();
                                // status 4: not enough data to fit this target
                                if (errCode == 4) {
                                    fitFailedTargetList.add(fitStatus.getName());
                                } else {
                                    // check the error
                                    TCMScoreUtils.checkStatus(errCode);
                                }
                            }
                            // if some targets failed, report an error when all
                            // relevant targets failed, otherwise a warning
                            if (fitFailedTargetList.size() > 0) {
                                //there is target included settings
                                if(this.settings.getIncludedTargetList() != null && this.settings.getIncludedTargetList().size() > 0
                                        && fitFailedTargetList.size() >= this.settings.getIncludedTargetList().size()){
                                    //all the included targets failed, report the error
                                    TCMScoreUtils.checkStatus(1);
                                    // Example: with 3 included targets, 3 failures count as total
                                    // failure and checkStatus(1) is called; if it returns,
                                    // continue skips the warning and moves to the next result.
                                    continue;
                                }
                                // Example: with 10 targets in the graph and 2 excluded, 8 or more
                                // failures mean every remaining target failed.
                                if(this.settings.getExcludedTargetList() != null && this.settings.getExcludedTargetList().size() > 0
                                        && fitFailedTargetList.size() >= this.targetPredictGraph.getAllTargetSeries().size() - this.settings.getExcludedTargetList().size()){
                                    //all the targets except excluded targets failed, report the error
                                    TCMScoreUtils.checkStatus(1);
                                    continue;
                                }
                                // Without include or exclude settings, failure of every target in
                                // the graph is treated as an error as well.
                                if(fitFailedTargetList.size() >= this.targetPredictGraph.getAllTargetSeries().size()){
                                    //all the targets failed, report the error
                                    TCMScoreUtils.checkStatus(1);
                                    continue;
                                }
                
                                //warn about the targets without enough predictor data
                                List<List<String>> decodedFailedTargetList = TCMScoreUtils
                                        .getDecodedTimeSeriesList(
                                                fitFailedTargetList,
                                                this.settings,
                                                this.builtModelVarList);
                                StringBuilder warnMsg = TCMScoreUtils
                                        .changeSeriesListToString(decodedFailedTargetList);
                                TCMScoreUtils
                                        .sendWarningMessage(
                                                this.settings.getMessageService(),
                                                Messages.NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS, warnMsg);
                            }

                        } else {
                            // Any DATA result not named fitStatusRecordChannle is treated as the
                            // fit output records.
                            outputRecords = result;
                        }
                    }
                }
                if (outputRecords == null) {
                    this.state = ACConstants.State.Failed;
                    throw new ACException("no map result in Fit",
                            ACMessages.RECORD_CHANNEL_ERROR);
                }
                // The results passed back to the framework are replaced by just the fit output,
                // dropping the status channel.
                previousResults = new DirectorExecutionResults(outputRecords);
                this.algorithm.getNextJob();
            } else {
                // for other mr job, nothing to do
                this.algorithm.getNextJob();
            }
            log.debug("postAnalyze() end");
            // Closes the controller step in the job log for every Initialized call, whatever the
            // job type.
            this.acLog.endOfContoller();
            // The returned results may be the fit-only replacement built above, not the
            // framework's own object.
            return previousResults;
        } else {
            // Any state other than Initialized skips all processing and returns null.
            log.debug("state != Initialized");
            log.debug("postAnalyze() end");
            this.acLog.endOfContoller();
            return null;
        }
    }

    /**
     * Failed ends the iteration at once; otherwise the algorithm decides, and the job log is
     * dumped once when it reports the end.
     */
    @Override
    public boolean finished() {
        // failed, return true;
        if (this.state == ACConstants.State.Failed) {
            return true;
        }
        //get the status from algorithm
        boolean isEnd = this.algorithm.getFinished();
        if(isEnd){
            this.acLog.dumpLogInfo();
        }
        return isEnd;
    }

    @Override
    public int getNumIterationsHint() {
        // The iteration count is only the algorithm's hint of its job count.
        return this.algorithm.getNumOfJobsHint();
    }

    // Container consumer director interface functions
    // setting the input containers
    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // Scans every input container: PMML containers supply StatXML.xml, TCMGraph.json,
        // TSDPOutput.json and one XML per series, while data-bin containers are only checked for
        // TSDPOutput.json. Each container is closed in finally, even when a check throws. If
        // several PMML containers arrive, the later one overwrites the parser, graph and TSDP
        // output.
        this.inputContainer = containerChannel;
        // mime type
        String mimeType;

        // processing each readable container
        ContainerIterator it = containerChannel.getContainerIterator();
        ReadableContainer readCont = null;
        ReadableContainer tcmXMLCon = null;
        while (it.hasNext()) {
            readCont = it.next();
            readCont.open();
            try {
            log.debug("Readable container name: " + readCont.getName());

            // get & check meta data
            MetaData metaData = readCont.getMetaData();
            log.debug("Readable container metadata: " + metaData);
            // get mime type from meta data
            mimeType = metaData.getAttribute("mime-type");
            // remember the container name
            this.containerNameList.add(readCont.getName());
            if (MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType().equals(mimeType)) {
                // read entry name list from the container
                Set<String> entryList = readCont.getEntriesSet();
                int entrySize = entryList.size();
                // Three entries are fixed, so at least one series XML is also needed; a container
                // holding only StatXML.xml, TCMGraph.json and TSDPOutput.json has size 3 and is
                // rejected.
                if (entrySize <= 3) {
                    throw new ACException(
                            Messages.INVALID_TCM_XML);
                }

                // get the StatXML entry from the container
                InputStream statXMLStream = null;
                statXMLStream = readCont.getEntry("StatXML.xml").getData();
                if (statXMLStream == null) {
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }
                // get information from statXML
                this.statXMLParser = new StatXMLParser(statXMLStream);
                IOUtils.close(statXMLStream);

                // get input graph description
                InputStream tcmGraph = readCont.getEntry(
                        "TCMGraph.json").getData();
                if (tcmGraph == null) {
                    throw new ACException(
                            Messages.INVALID_INPUT_CONTAINER);
                }
                // The graph must be loaded before the series check below, which relies on its
                // series list.
                this.targetPredictGraph.fromJSON(tcmGraph);
                IOUtils.close(tcmGraph);

                // get input tsdp output for more model information
                InputStream tsdpOutputInStream = readCont.getEntry("TSDPOutput.json").getData();
                if (tsdpOutputInStream == null) {
                    throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                }
                this.tsdpOutput = new TSDPOutput(tsdpOutputInStream, false);
                IOUtils.close(tsdpOutputInStream);
                // Records that a PMML container was found; the check after the loop relies on it.
                tcmXMLCon = readCont;

                // check all StatXML files are included
                List<String> allSeries = this.targetPredictGraph.getAllSeries();
                for (String series : allSeries) {
                    if (!entryList.contains(series + ".xml")) {
                        throw new ACException(
                                Messages.INVALID_TCM_XML);
                    }
                }
            } else if (MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType().equals(mimeType)) {
                // Only the presence of TSDPOutput.json matters here; the stream is closed without
                // being read.
                InputStream tsdpOutputInStream = readCont.getEntry(
                        "TSDPOutput.json").getData();
                if (tsdpOutputInStream != null) {
                    this.hasTsdpOutputCon = true;
                }
                IOUtils.close(tsdpOutputInStream);
            } 
            } finally {
                IOUtils.close(readCont);
            }
        }
        // if there is no TCM XML file, then throw exception
        if (tcmXMLCon == null) {
            // Scoring cannot proceed without a model container, so setContainers fails even when
            // data containers were found.
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }

    }

    /**
     * A null model is only logged here; init then builds the input var list from it.
     */
    @Override
    public void setDataModel(DataModel arg0) {
        this.dataModel = arg0;
        if (this.dataModel == null) {
            log.debug("Input datamodel object is null");
        }
    }

    /**
     * Null unless a re-estimate job produced a non-empty container.
     */
    @Override
    public ContainerChannel getContainerChannel() {
        return this.outputContainer;
    }

    @Override
    public DataModel getDataModel() {
        // Built on first call and cached; it uses the settings and input var list filled by init,
        // so calling it earlier would build from empty settings.
        if (this.finalOutputDataModel == null) {
            VarList outputVarList = TCMScoreUtils.createOutputVarList(
                    this.settings, this.inputDataVarList);
            OutDataModelHelper outDMHelper = new OutDataModelHelper();
            outDMHelper.buildOutputDataModel(this.settings, outputVarList);
            this.finalOutputDataModel = outDMHelper.getOutputDataModel();
        }
        return this.finalOutputDataModel;
    }

}
