/*
 * Scores time series as an iterative director that runs in two passes. setContainers must run
 * before init, because init reads the input time-series descriptor and the model container that
 * setContainers finds. init uses those two, plus the data model from setDataModel, to fill one
 * TSScoreSettings object. getExecutionPlan, getDataModel and the digest helpers all share that
 * object. The first postAnalyze pass turns the map results into the last valid target position and
 * writes a ScoreOutput container holding the matching time as JSON. The second pass digests the
 * status and message channels, keeps the output data channel and marks the director finished.
 */
package com.qualara.ac.tsc.score.component;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.base.TimeSeriesData;
import com.qualara.ac.tsc.score.mapreduce.ExecutionPlanFactory;
import com.qualara.ac.tsc.score.output.JSONExporter;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * Analytical componnet to score time-series
 */

public class ScoreDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerConsumerDirector, DataModelProducer, ContainerProducerDirector {

    private static Logger log = Logger.getLogger(ScoreDirector.class);
    /**
     * A mutable copy of the parameters given to init.
     */
    private                 MutableParameters   parameters                  = null;
    private                 DirectorContext     context                     = null;
    private                 DataModel           dataModel                   = null;
    private                 boolean             done                        = false;
    private                 VarList             inputDataVarList;
    private                 VarList             builtModelVarList           = null;
    private                 ContainerChannel    inputContainer;
    private                 ContainerParser     conParser                   = null;
    private                 TSDPOutput          inputTsdpOutput             = null;
    private                 TSScoreSettings     settings                    = null;
    /**
     * Set to Failed when postAnalyze finds no usable result, and to Finished when the second pass
     * succeeds.
     */
    private                 ACConstants.State   state                       = ACConstants.State.Loaded;
    private                 DataModel           outputDM                    = null;
    /**
     * Holds -1 until the first postAnalyze pass stores a position. A stored position is never
     * negative, so later calls take the second-pass branch.
     */
    private                 int                 lastValidPointPosOfTarget   = -1;
    /**
     * Gets its one container from createOutputContainer during the first pass. getContainerChannel
     * serves from it.
     */
    private List<ReadableContainer>             outputContainer             = new ArrayList<>();

    /**
     * Provide descriptor of director
     * @return DirectorDescriptor
     */

    @Override
    public DirectorDescriptor getDescriptor() {
        log.debug("getDescriptor()");
        return new ACDirectorDescriptor("tsc", "score", "score director component of time series engine",
        TSScoreSupportedParameters.getSupportedParameters());
    }

    /**
     * intiialize the scoring parameters and setting using inputs of the directors
     * @param parameters, Parameters
     * @param context, DirectorContext
     */

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        log.debug("init()");
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        settings = new TSScoreSettings();
        // Both descriptors come from setContainers, so calling init first fails here on the null
        // conParser. The index compares the input descriptor with the model's descriptor.
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(),inputTsdpOutput);
        settings.setTsIndex(index);
        int startIndex = ScoreUtils.getStartPointRelativeIndex(conParser.getTsdpOutput(), inputTsdpOutput);
        settings.setStartPointRelativeIndex(startIndex);
        inputDataVarList = VarListHelper.createVarList(dataModel, parameters);
        // tsIndex and the start index are set before createSetting because it receives this
        // settings object. Its return value then replaces the field.
        settings = TSScoreParameterParser.createSetting(parameters, this.context.getMessageService(), builtModelVarList, conParser, settings);
        // The data counts as valid for fitting from the start time when both descriptors share a
        // begin time or the start index is positive.
        if(ScoreUtils.isSameBeginTime(conParser.getTsdpOutput(), inputTsdpOutput) || (settings.getStartPointRelativeIndex() > 0)) {
            settings.setDataValid4FitFromStartTime(true);
        }
        // The values field must carry a ListEncoder, otherwise the cast throws ClassCastException.
        // Its element count becomes the number of time points.
        ListEncoder encoder = (ListEncoder)inputDataVarList.getVar(settings.getValuesFieldIndex()).getEncoder();
        settings.setNumOfTimePoints(encoder.getElementCount());
        settings.setDataEncoded(inputTsdpOutput.getEncodeFlag());
        // For example, with 10 points and startIndex 2, index 5 is below 7, so futures exist.
        // Index 7 is not below 7, so none do.
        if(index < (settings.getNumOfTimePoints() - startIndex -1)) {
            settings.setHasfutures(true);
        }
        if(conParser.isNot_score()) {
            settings.sendWarningMessage(Messages.NOT_SCORE);
        }
    }

    /**
     * Get Execution Plan
     * @return ExecutionPlan
     */

    @Override
    public ExecutionPlan getExecutionPlan() {
        log.debug("getExecutionPlan()");
        // The plan needs the settings built in init and the channel stored by setContainers, so
        // both must have run.
        return ExecutionPlanFactory.createExecutionPlan(this.parameters, this.settings,this.inputDataVarList, conParser,
        inputContainer);
    }

    /**
     * get the previous map results and perform reduce operation
     * @param previousResults, executionresults
     * @return DirectorExecutionResults
     */

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        log.debug("postAnalyze() start");
        // First pass: only the first DATA result is read, and the loop breaks after it.
        if (lastValidPointPosOfTarget == -1) {
            for (DirectorExecutionResults.Result result : previousResults) {
                if (result.getType() != DirectorExecutionResults.Result.ResultType.DATA) {
                    continue;
                }
                RecordChannel channel = result.asRecordChannel();
                channel.getName();
                lastValidPointPosOfTarget = digestGetTargetTimeResult(channel.getRecordIterator());
                log.debug("last valid point index: " + lastValidPointPosOfTarget);
                break;
            }
            // digestGetTargetTimeResult never returns -1, so this fails only when no DATA result
            // was present at all.
            if (lastValidPointPosOfTarget == -1) {
                state = ACConstants.State.Failed;
                throw new ACException("no map/reduce result", ACMessages.RECORD_CHANNEL_ERROR);
            }
            // Must come before createOutputContainer, which converts this stored position into a
            // time.
            settings.setLastTargetValidPos(lastValidPointPosOfTarget);
            createOutputContainer();
            // The results go back unchanged. The field is now non-negative, so the next call
            // digests channels instead.
            return previousResults;
        }

        DirectorExecutionResults.Result outputRecords = null;
        // Status and message channels are digested; if several data channels remain, the last one
        // wins.
        for (DirectorExecutionResults.Result result : previousResults) {
            if (result.getType() != DirectorExecutionResults.Result.ResultType.DATA) {
                continue;
            }
            RecordChannel channel = result.asRecordChannel();
            String name = channel.getName();
            if (name.equals("statusRecordChannel")) {
                digestCodes(channel.getRecordIterator());
                continue;
            }
            if (name.equals("messagesRecordChannel")) {
                digestMessages(channel.getRecordIterator());
                continue;
            }
            outputRecords = result;
        }
        if (outputRecords == null) {
            state = ACConstants.State.Failed;
            throw new ACException("no map/reduce result", ACMessages.RECORD_CHANNEL_ERROR);
        }
        state = ACConstants.State.Finished;
        // Only the chosen data channel is passed on. The status and message channels have already
        // been consumed above.
        previousResults = new DirectorExecutionResults(outputRecords);
        log.debug("postAnalyze() end");
        // Ends iteration after the second pass, which matches the hint of two iterations.
        done = true;
        return previousResults;
    }

    /**
     * gives output data model
     * @return Data Model
     */

    @Override
    public DataModel getDataModel() {
        // Built once and cached. It depends on settings, so init must have run first.
        if(outputDM == null) {
            VarList outputVarList = ScoreUtils.createOutputVarList(this.settings, this.builtModelVarList, this.inputDataVarList, true);
            OutDataModelHelper outDMHelper = new OutDataModelHelper();
            outDMHelper.buildOutputDataModel(settings.getValueField(), settings.isDataEncoded(), outputVarList);
            this.outputDM = outDMHelper.getOutputDataModel();
        }
        return this.outputDM;
    }

    /**
     * Sets the containers
     * @param containerChannel, ContainerChannel
     * @return, void
     */

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        this.inputContainer = containerChannel;
        // Each container is opened and closed inside the loop. Only its descriptor or parser is
        // kept.
        ContainerIterator it = containerChannel.getContainerIterator();
        while(it.hasNext()) {
            ReadableContainer readCont = it.next();
            readCont.open();
            log.debug("Readable container name: " + readCont.getName());
            // A container whose only entry is TSDPOutput.json becomes the input descriptor. One
            // that has TSDPOutput.json plus other entries is treated as the built model.
            // Containers without that entry are ignored. If several match the same role, the last
            // one wins.
            if(readCont.getEntry("TSDPOutput.json") != null) {
                if(readCont.getEntriesSet().size() <= 1) {
                    InputStream is = readCont.getEntry("TSDPOutput.json").getData();
                    if(is != null) {
                        inputTsdpOutput = new TSDPOutput(is, true, true);
                        IOUtils.close(readCont);
                        continue;
                    }
                    else {
                        IOUtils.close(readCont);
                        throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                    }
                }
                else {
                    IOUtils.close(readCont);
                    conParser = new ContainerParser(readCont);
                    builtModelVarList = VarListHelper.createVarList(conParser.getDataModel(), parameters);
                    continue;
                }
            }
            else {
                IOUtils.close(readCont);
            }
        }
        // Both containers are required and their time intervals must be equal. A missing container
        // gives INVALID_INPUT_CONTAINER, and an interval mismatch gives INVALID_DATA.
        if(conParser != null && conParser.getTsdpOutput() != null && inputTsdpOutput != null) {
            if(conParser.getTsdpOutput().getDateTimeConvertor().getConvertorSettings().getTimeInterval()
            .equals(inputTsdpOutput.getDateTimeConvertor().getConvertorSettings().getTimeInterval())) {
                return;
            }
            else {
                throw new ACException(Messages.INVALID_DATA);
            }
        }
        else {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    /**
     * Sets the Data model
     * @param dataModel, DataModel
     * @return, void
     */

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Returns the state of execution
     * @return boolean
     */

    @Override
    public boolean finished() {
        return this.done;
    }

    /**
     * gets the hint for number of iteration required
     * @return int
     */

    @Override
    public int getNumIterationsHint() {
        // Two iterations match the two postAnalyze passes.
        return 2;
    }

    /**
     * get the Container Channel
     * @return ContainerChannel
     */

    @Override
    public ContainerChannel getContainerChannel() {
        // Returns null until the first postAnalyze pass has created the output container.
        if(outputContainer.size() == 0) {
            return null;
        }
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator(){
                    private Iterator<ReadableContainer> iter = outputContainer.iterator();
                    private int             contIterCount                   = 0;
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next() {
                        contIterCount ++;
                        return iter.next();
                    }

                    @Override
                    public float getProgress() {
                        // Progress depends only on how many containers have been handed out: 0
                        // before any, 0.1 after the first, 1.0 after two or more.
                        switch(contIterCount) {
                            case 0:
                                return (float)0.0;
                            case 1:
                                return (float)0.1;
                            default:
                                return (float)1.0;
                        }
                    }

                };
            }

            @Override
            public String getName() {
                return "TSC_ES_OutputContainerChannel";
            }
        };
    }

    private int digestGetTargetTimeResult(RecordIterator iterator) {

        // Takes the largest first element across all records, then applies two fallbacks. With
        // tsIndex 5, records starting 3 and 7 give 7. A lone 3 gives 6 when no fit is required. No
        // records with tsIndex -3 gives -2, which is clamped to 0.
        int lastPoint = -1;
        RecordIterator newIterator = iterator;
        while(newIterator.hasNext()) {
            Record record = newIterator.next();
            TimeSeriesData tsData = ACSerializationUtils.readObject(TimeSeriesData.class, record);
            // The int cast drops any fractional part of the stored value.
            if(tsData.toArray()[0] > lastPoint) {
                lastPoint = (int)tsData.toArray()[0];
            }
            log.debug("last valid point index: " + lastPoint);
        }
        // Reached when there are no records or no value above -1. The position just after tsIndex
        // is used, never below 0.
        if(lastPoint == -1) {
            lastPoint = settings.getTsIndex() + 1;
            if(lastPoint < 0) {
                lastPoint = 0;
            }
        }
        else {
            // When no fit is required, a last point at or before tsIndex moves to just past it.
            if(lastPoint <= settings.getTsIndex() && !settings.isFitRequired()) {
                lastPoint = settings.getTsIndex() + 1;
            }
        }
        return lastPoint;

    }

    private void createOutputContainer() {
        MetaData metaData = ContainerUtils.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);
        // Built through the director context's container service with binary data metadata.
        WritableContainer writableContainer = context.getContainerService().buildContainer("ScoreOutput", metaData);
        writableContainer.open();
        // The exported JSON holds the time matching the last valid target position in the input
        // descriptor.
        JSONExporter exporter = new JSONExporter(ScoreUtils.getTimefromIndex(inputTsdpOutput, settings.getLastTargetValidPos()));
        exporter.exportJson(writableContainer);
        IOUtils.close(writableContainer);
        // Stored as a readable view so getContainerChannel can hand it to later stages.
        outputContainer.add(writableContainer.asReadableContainer());
    }


    private void digestMessages(RecordIterator iterator) {

        // Every message record is merged into the first one. Warnings are sent once, after all are
        // merged, and nothing is sent when there are no records.
        ACLocMessages messages = null;
        RecordIterator newIterator = iterator;
        while (newIterator.hasNext()) {
            Record record = newIterator.next();
            ACLocMessages mapResult = ACSerializationUtils.readObject(ACLocMessages.class, record);
            if (messages == null) {
                messages = mapResult;
            } else {
                messages.merge(mapResult);
            }
        }
        if(messages != null) {
            messages.sendWarningMessages(settings.getMessageService());
        }
    }

    private void digestCodes(RecordIterator iterator) {

        // Codes from all records are merged. Code 0 lists scored fields, code 1 lists failed
        // fields, and other codes are ignored. Each parameter is cast to String to name a field.
        ACCodes codes = null;
        RecordIterator newIterator = iterator;
        while (newIterator.hasNext()) {
            Record record = newIterator.next();
            ACCodes mapResult = ACSerializationUtils.readObject(ACCodes.class, record);
            if (codes == null) {
                codes = mapResult;
            }
            else {
                codes.merge(mapResult);
            }
        }
        if(codes != null) {
            Set<FieldID> success = new HashSet<>();
            Set<FieldID> fail = new HashSet<>();
            Set<ACCodes.ACCode> allCodes = codes.getAll();
            for(ACCodes.ACCode code : allCodes) {
                if(code.getCode() == 0) {
                    Object params[] = code.getParams();
                    for(Object param : params) {
                        success.add(new FieldID((String)param));
                    }
                }
                else if(code.getCode() == 1) {
                    Object params[] = code.getParams();
                    for(Object param : params) {
                        fail.add(new FieldID((String)param));
                    }
                }
            }
            // Throws when no target was scored, even if failures were reported.
            if(success.isEmpty()) {
                throw new ACException(Messages.NO_TARGET_SCORED);
            }

            // Targets neither scored nor failed get a warning. For example, targets A, B, C with A
            // scored and B failed warn about C only.
            Set<FieldID> all = new HashSet<>(settings.getTargetList());
            all.removeAll(success);
            all.removeAll(fail);
            if(!all.isEmpty()) {
                for(FieldID fid : all) {
                    settings.sendWarningMessage(Messages.SERIES_NOT_FIND_IN_DATA, fid);
                }

            }
        }
    }
}
