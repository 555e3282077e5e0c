/*
 * Runs the SA time series analysis as a two-pass iterative director. The framework first gives it
 * the input data model and containers, and init parses the settings from them. The first plan
 * searches the target series for its last valid time point. The first postAnalyze takes the
 * largest position found, derives the forecast span and writes an SAOutput container whose
 * exported JSON selects that time. The second plan runs map/reduce, either by data or by task, and
 * the second postAnalyze keeps its output records and marks the director finished.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.analysis.mapreduce.SADataPlan;
import com.qualara.ac.tsc.analysis.mapreduce.SATaskPlan;
import com.qualara.ac.tsc.analysis.mapreduce.SearchLastValidTimePlan;
import com.qualara.ac.tsc.analysis.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.analysis.parameter.ParameterParser;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.analysis.parameter.SASupportedParameters;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.base.TimeSeriesData;
import com.qualara.ac.tsc.score.output.JSONExporter;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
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
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Director for SA engine.
 *
 */
public class SADirector implements IterativeExecutionDirector,
                                   DataModelConsumer,
                                   ContainerConsumerDirector,
                                   DataModelProducer,
                                   ContainerProducerDirector{
    private static org.apache.log4j.Logger log = Logger.getLogger(SADirector.class);

    // parameters input for this director.
    private MutableParameters parameters = null;
    // context
    private DirectorContext context = null;
    // input dataModelName
    private DataModel dataModel = null;
    // flag whether the director has finished its work.
    private boolean done = false;
    // input data varlist
    private VarList inputDataVarList;
    // variables information in the model
    private VarList builtModelVarList = null;
    // input container
    private ContainerChannel inputContainer;
    // model container parser
    private ContainerParser conParser = null;
    // Input TSDPOutput Object
    private TSDPOutput inputTsdpOutput = null;
    // settings
    private SASettings settings = null;
    // output data model
    private DataModel outputDM = null;
    // the value of last valid point index for target series
    private int lastValidPointPosOfTarget = -1;
    // output model container
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();

    @Override
    public DirectorDescriptor getDescriptor() {
        log.debug("getDescriptor()");
        // The descriptor advertises the same supported parameter set that the SA mapper and
        // reducer components use.
        return new ACDirectorDescriptor("tsc", "sa", "SA director component of time series engine", SASupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        log.debug("init()");
        // The parameters are wrapped in a mutable set so that getExecutionPlan can later add the
        // last valid target position to them.
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        // Uses the data model from setDataModel. The parsing below also needs inputTsdpOutput,
        // builtModelVarList and conParser, which setContainers fills, so both setters must run
        // before init.
        this.inputDataVarList = VarListHelper.createVarList(dataModel, parameters);
        //parser & initial settings parameters
        settings = new SASettings();
        ACMessageService acMsgSrv = new ACMessageService(this.context.getMessageService());
        ParameterParser.parseSASettings(settings,
                this.parameters,
                inputTsdpOutput,
                this.builtModelVarList,
                this.inputDataVarList,
                conParser,
                acMsgSrv);

        // The values field is cast to a ListEncoder, and its element count is taken as the number
        // of time points in each series.
        ListEncoder encoder = (ListEncoder) (inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder());
        settings.setNumOfTimePoints(encoder.getElementCount());
        // The relative index of the model's TSDPOutput against the input one must lie between 1
        // and the element count inclusive. Zero, negative or larger values abort with
        // INVALID_DATA; for example, with 12 points an index of 12 passes and 13 fails.
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
        if (index <= 0 || index > encoder.getElementCount()) {
            // throws exception for invalid time index
            throw new ACException(Messages.INVALID_DATA);
        }else{
            // Points after the index count as future values. With 12 points, index 9 is below 11,
            // so future values exist; index 11 has none.
            if (index < settings.getNumOfTimePoints() - 1){
                // has future values
                settings.setHasFutureValues(true);
            }
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        ExecutionPlan plan = null;
        // The branch follows the last target valid position held in settings. While it is -1 the
        // search plan runs; the first postAnalyze replaces that value, so the next call takes the
        // map/reduce branch.
        if (settings.getLastTargetValidPos() == -1){
            // first iteration,get the last valid point index of target series to produce forecast value.
            plan = new SearchLastValidTimePlan(parameters, settings, inputContainer, settings.getTargetSeries(),
                    inputDataVarList, conParser);
        }else{
            // secend iteration, run map/reduce to produce forecast values.
            parameters.setParameter(Parameter.makeIntParam("lastValidPointPositionOfTaget", settings.getLastTargetValidPos()));
            // The parameters handed to either plan now carry the last valid position. Only the
            // exact string DATA_PARALLEL selects the data plan; any other mode selects the task
            // plan.
            if (settings.getParallelMode().equals("DATA_PARALLEL")){
                plan = new SADataPlan(parameters, settings, inputContainer, settings.getTargetSeries(), inputDataVarList, conParser);
            }else{// By task
                plan = new SATaskPlan(parameters, settings, settings.getTargetSeries(), inputContainer);
            }
        }
        return plan;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        log.debug("postAnalyze() start");
        // The field starts at -1, which separates the first postAnalyze from the second; after the
        // first pass it holds the digested position.
        if (lastValidPointPosOfTarget == -1){
            // first time postAnalyze
            for (DirectorExecutionResults.Result result : previousResults) {
                // Only the first DATA result is read, because the loop breaks right after
                // digesting it.
                if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                    RecordChannel channel = result.asRecordChannel();
                    channel.getName();
                    // get the last valid point index for target seriese.
                    lastValidPointPosOfTarget = digestGetTargetTimeResult(channel.getRecordIterator());
                    break;
                }
            }
            settings.setLastTargetValidPos(lastValidPointPosOfTarget);
            // forecast span
            int forecastSpan = settings.getFurthestTimePointIndex() - settings.getLastTargetValidPos() + 1;
            // The span includes both the furthest requested point and the last valid point. For
            // example, a furthest index of 10 and a last valid position of 7 give 10 - 7 + 1 = 4.
            settings.setForecastSpan(forecastSpan);
            // write container
            createOutputContainer();
        }else{
            // second time postAnalyze
            DirectorExecutionResults.Result outputRecords = null;
            // Every DATA result except the status and messages channels is a candidate. The loop
            // does not break, so when there are several, the last one wins.
            for (DirectorExecutionResults.Result result : previousResults) {
                if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                    RecordChannel channel = result.asRecordChannel();
                    String name = channel.getName();
                    if (name.equals("statusRecordChannel") ||
                            name.equals("messagesRecordChannel")) {
                        continue;
                    }
                    outputRecords = result;
                }
            }
            // Fails with RECORD_CHANNEL_ERROR when map/reduce returned no data channel other than
            // status and messages.
            if (outputRecords == null) {
                throw new ACException("no map/reduce result", ACMessages.RECORD_CHANNEL_ERROR);
            }
            // Only the selected result is passed on, so the status and messages channels are left
            // out of what this director returns. Setting done ends the iteration.
            previousResults = new DirectorExecutionResults(outputRecords);
            done = true;
        }
        log.debug("postAnalyze() end");
        return previousResults;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // The channel is kept for the plans, then walked once to sort its containers by their
        // number of entries.
        inputContainer = containerChannel;
        ContainerIterator it = containerChannel.getContainerIterator();
        while(it.hasNext()){
            ReadableContainer readCont = it.next();
            readCont.open();
            log.debug("Readable container name: " + readCont.getName());
            // TSDPOutput container
            if (readCont.getEntriesSet().size() <= 1) {
                InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                if (is != null) {
                    inputTsdpOutput = new TSDPOutput(is, true, true);
                    IOUtils.close(readCont);
                }else{
                    IOUtils.close(readCont);
                    throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                }
            } else {
                // model container
                IOUtils.close(readCont);
                // Any container with more entries is treated as the model container. Its parser
                // supplies the data model for the built model variable list, and if several
                // arrive, the last one is kept.
                conParser = new ContainerParser(readCont);
                this.builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
            }
        }
        // Both the input TSDPOutput and a model container holding its own TSDPOutput are required,
        // because init compares the two.
        if(conParser == null || conParser.getTsdpOutput() == null || inputTsdpOutput == null){
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public boolean finished() {
        return done;
    }

    @Override
    public int getNumIterationsHint() {
        // The hint matches the two passes: the search for the last valid point, then map/reduce.
        return 2;
    }

    @Override
    public DataModel getDataModel() {
        // the output dataModel of SA engine
        if (outputDM == null){
            VarList outputVarList = OutRecordChannelFactory.createSAOutputVarList(settings, builtModelVarList, this.inputDataVarList);
            OutDataModelHelper outDMHelper = new OutDataModelHelper();
            outDMHelper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), outputVarList);
            outputDM =  outDMHelper.getOutputDataModel();
        }
        return outputDM;
    }

    /**
     * get the last valid point position of target.
     * @param iterator - the recordIterator from mapchannels of first excution
     * @return the last valid point index, or the time series index if no record has one
     */
    private int digestGetTargetTimeResult(RecordIterator iterator){
        // Keeps the largest first element of each record's TimeSeriesData, truncated to int. For
        // example, records starting with 5, 8 and 3 give 8.
        int lastPoint = -1;
        RecordIterator newIterator = iterator;
        while (newIterator.hasNext()){
            Record record = newIterator.next();
            TimeSeriesData tsData = ACSerializationUtils.readObject(TimeSeriesData.class, record);
            if (tsData.toArray()[0] > lastPoint){
                lastPoint =  (int)tsData.toArray()[0];
            }
        }
        // With no records, or none above -1, the time series index from settings is used instead.
        if (lastPoint == -1){
            // only future time points.
            lastPoint = settings.getTsIndex();
        }
        return lastPoint;
    }

    /**
     *  Create out put container:
     *  the selected time index of TSDPOutput.json points to last valid point and model for target series
     */
    private void createOutputContainer(){
        MetaData metaData = ContainerUtils.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);
        WritableContainer writableContainer = context.getContainerService().buildContainer("SAOutput", metaData);
        writableContainer.open();
        TSDPOutput dpOutput = inputTsdpOutput;
        // selectedTimeIndex of dp output for scoring engine
        JSONExporter exporter = new JSONExporter(ScoreUtils.getTimefromIndex(dpOutput, settings.getLastTargetValidPos()));
        exporter.exportJson(writableContainer);
        IOUtils.close(writableContainer);
        // The readable view is stored in outputContainer, which getContainerChannel iterates.
        outputContainer.add(writableContainer.asReadableContainer());
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Returns null until createOutputContainer has added a container, that is, before the
        // first postAnalyze.
        if (outputContainer.size() == 0){
            return null;
        }
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator(){
                    // Each call to getContainerIterator starts a fresh iterator over the output
                    // list, with its own counter.
                    private Iterator<ReadableContainer> iter = outputContainer.iterator();
                    private int contIterCount = 0;

                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next() {
                        contIterCount++;
                        return iter.next();
                    }

                    @Override
                    public float getProgress() {
                        // Progress follows how many containers have been handed out: 0 before any,
                        // 0.1 after one, and 1 after two or more.
                        switch (contIterCount)
                        {
                            case 0:
                                return 0f;
                            case 1:
                                return 0.1f;
                            default:
                                return 1f;
                        }
                    }
                };
            }

            @Override
            public String getName() {
                return "SA_OutputContainerChannel";
            }
        };
    }
}
