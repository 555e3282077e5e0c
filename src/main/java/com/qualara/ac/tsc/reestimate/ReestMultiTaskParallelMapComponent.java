/*
 * Runs the mapper side of a task-parallel time-series reestimation: it reads earlier model
 * containers and a data channel, rebuilds exponential smoothing and ARIMA models for the target
 * indexes it is given, and returns statistics, messages, status codes and scores as record
 * channels. init builds the two settings objects, setInputData picks up the instruction and data
 * channels, and setInputContainers parses the model container and completes the settings. The
 * build is lazy: the first call to getRecordChannels or getContainerChannel while Initialized runs
 * buildModel, which ends in export. The state field gates each step and is also how cancel reaches
 * a build in progress.
 */
package com.qualara.ac.tsc.reestimate;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.builder.MultiBuilder;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.model.data.DataPreparingWrapper;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.reestimate.mapreduce.ContainerParser4Reestimate;
import com.qualara.ac.tsc.reestimate.settings.SupportedParameters4Reest;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ComplexField;
import com.qualara.ac.tsc.settings.ESSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ReestMultiTaskParallelMapComponent implements AnalyticComponent, Progressable, RecordProducer,
        MultiDataPass {

    private static final Logger log = Logger.getLogger(ReestMultiTaskParallelMapComponent.class);
    /**
     * Because this is volatile, a write made by cancel on another thread is seen by the record
     * loop in buildModel and by the state checks.
     */
    private volatile ACConstants.State state = ACConstants.State.Loaded;

    /**
     * Stays 0 until setInputData sets it to 0.1, then becomes 1 once export has run.
     */
    private float progress = 0f;

    private ComponentContext context;

    private Parameters parameters;

    private DataModel dataModel;
    private VarList varList;
    private RecordChannel recordChannel;

    /**
     * Holds the model container chosen in setInputContainers; buildModel reads its target lists
     * and ARIMA models.
     */
    private ContainerParser4Reestimate containerParser;
    /**
     * Comes from a TSDP-only container and stays null if the input has none.
     */
    private TSDPOutput tsdpOutput;


    private List<ReadableContainer> outputContainers = new ArrayList<>();

    private ESSettings esSettings = new ESSettings();

    private ArimaSettings arSettings = new ArimaSettings();

    /**
     * statsManager is only created when there are target indexes, and statsManagerPredictors only
     * when predictor models were collected; export turns each non-null one into its own custom
     * channel.
     */
    private StatsManager statsManager;
    private StatsManager statsManagerPredictors;

    /**
     * Null until export runs; getRecordChannels treats null as "not built yet".
     */
    private List<RecordChannel> mapResults;

    /**
     * Null until a scoring call returns a map or the input-only branch creates one; the same map
     * is passed into and taken back from each scoring call.
     */
    private Map<FieldID, double[]> scoreResults; // 评分结果

    /**
     * Only created in the failure handlers, so export adds a messages channel only when at least
     * one target failed.
     */
    private ACLocMessages messages;
    private ACCodes codes; // 建模成功/失败的target及对应的状态码

    /**
     * This records the state. A build already running stops at the next series record, and later
     * getContainerChannel and getRecordChannels calls return null.
     */
    @Override
    public void cancel() {
        this.state = ACConstants.State.Canceled;
    }

    public ContainerChannel getContainerChannel() {
        log.debug("getContainerChannel");
        // The first call while Initialized runs the whole build, so model building happens lazily
        // here or in getRecordChannels, whichever is called first. buildModel sets the state to
        // Finished through export, unless the component was canceled meanwhile.
        if (this.state == ACConstants.State.Initialized) {
            buildModel();
            progress = 1f;
        }
        if (this.state == ACConstants.State.Finished) {
            // The channel walks outputContainers through a single shared iterator, so a second
            // getContainerIterator call continues where the first stopped rather than starting
            // over.
            return new ContainerChannel() {
                private Iterator<ReadableContainer> iter = outputContainers.iterator();
                private int contIterCount = 0;

                @Override
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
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
                            // Progress follows the number of containers taken: 0 before any, 0.1
                            // after the first, and 1 after two or more.
                            switch (contIterCount){
                                case 0: return 0;
                                case 1: return 0.1f;
                                default: return 1f;
                            }
                        }
                    };
                }

                @Override
                public String getName() {
                    return "TSC_TaskParallel_Mapper_OutputContainerChannel";
                }
            };
        }
        return null;
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        // Declares the component's group, id and description, plus the parameter set it accepts
        // for reestimation.
        return new ACComponentDescriptor(
                "tsc",
                "reest_task_parallel_mapper",
                "task parallel mapper component of reestimate",
                SupportedParameters4Reest.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext componentContext, Parameters parameterSet) {
        this.context = componentContext;
        this.parameters = parameterSet;
        // Both settings objects are built from the same parameters; the casts follow the flag,
        // true giving ES settings and false giving ARIMA settings.
        this.esSettings = (ESSettings) SettingUtils.createReestSettings(this.context, this.parameters, true);
        this.arSettings = (ArimaSettings) SettingUtils.createReestSettings(this.context, this.parameters, false);
        // Initialized is the state that later lets setInputData run and lets the first channel
        // request trigger buildModel.
        this.state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {

    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containerChannels) {
        // Only the first container channel is read; any further channels are ignored.
        Traversable<ContainerChannel> iter = containerChannels.build();
        // 只处理第一个container通道
        if (iter.hasNext()) {
            ContainerChannel contChannel = iter.next();
            ContainerIterator it = contChannel.getContainerIterator();
            while (it.hasNext()) {
                ReadableContainer readCont = it.next();
                // 跳过无用的container

                if (!TSUtils.isUseful(readCont)) {
                    continue;
                }

                // A container is either TSDP-only, which supplies tsdpOutput, or carries ARIMA or
                // ES model targets; a container with neither is skipped.
                ContainerParser4Reestimate parser = new ContainerParser4Reestimate(readCont, true);
                if (parser.isOnlyTsdp()) {
                    tsdpOutput = parser.getTsdpOutput();
                } else if (parser.getArimaModelTargetList().size() > 0 || parser.getEsModelTargetList().size() > 0) {
                    // The scan stops at the first model container found after a TSDP-only one;
                    // until then each later model container replaces the stored one, so the last
                    // one seen before the loop ends is used.
                    containerParser = parser;
                    if (tsdpOutput != null) {
                        break;
                    }
                }
            }
            // A channel without a container of model targets is not an input of reestimation.
            if (this.containerParser == null) {
                throw new ACException(Messages.INVALID_INPUT_CONTAINER);
            }
            // Reads varList, which only setInputData sets from the data channel's model, so the
            // data has to be supplied first for it to be filled in.
            this.containerParser.updateFieldName(tsdpOutput, this.varList);
            // Both settings objects are completed from the same parameters, variables, TSDP output
            // and parsed container, so ES and ARIMA see the same target information.
            SettingUtils.parseReestSettings(this.esSettings, this.parameters, this.varList, this.tsdpOutput, this.containerParser);
            SettingUtils.parseReestSettings(this.arSettings, this.parameters, this.varList, this.tsdpOutput, this.containerParser);
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> recordChannels) {
        // Input is taken only right after init; a component that has failed, been canceled or
        // already built ignores further data.
        if(state != ACConstants.State.Initialized){
            return;
        }
        try{
            RecordIterator mapperInstruction = null;
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(recordChannels);
            while (iter.hasNext()) {
                RecordChannel recChannel = iter.next();
                String name = recChannel.getName();
                // The instruction channel carries the target indexes this mapper must handle; they
                // go to both settings, and both are marked as running in a task-parallel mapper.
                if (name.equals("mapInstructions")) {
                    mapperInstruction = recChannel.getRecordIterator();
                    // Only the first record of the instruction channel is read and deserialized
                    // into an IntArray.
                    IntArray instructions = ACSerializationUtils.readObject(IntArray.class, mapperInstruction.next());
                    this.esSettings.setTargetIndexs(instructions);
                    this.arSettings.setTargetIndexs(instructions);
                    this.esSettings.setTaskParallelMapper(true);
                    this.arSettings.setTaskParallelMapper(true);
                } else {
                    // Every other non-custom channel is taken as the data channel; if there are
                    // several, the last one wins, and its data model defines varList.
                    this.recordChannel = recChannel;
                    this.dataModel = recChannel.getDataModel();
                    this.varList = VarListHelper.createVarList(this.dataModel, this.parameters);
                }
            }
            this.progress = 0.1f;
        } catch (ACException e) {
            // The state becomes Failed before the error propagates, so later channel requests
            // return null instead of building.
            this.state = ACConstants.State.Failed;
            log.error("Error occurred:" + e +
                    "Error message:"+e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            this.state = ACConstants.State.Failed;
            log.error("Set input data error: " + e);
            // Any other exception is wrapped in an ACException with the generic unknown-error
            // message, so callers only have to handle one exception type.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Builds an ES model for each global target and an ARIMA model for each complex field, and
     * records stats, scores, messages and success or failure codes for each one; with no target
     * indexes it can only pass input series through to the score output.
     */
    private void buildModel() {
        log.debug("buildModel");
        this.state = ACConstants.State.Running;
        TSScoreSettings scoreSettings = esSettings.getScoreSettings();
        IntArray targetIndexs = esSettings.getTargetIndexs();
        // An empty or missing index list means this mapper has no modelling work, and control
        // moves to the input-only branch.
        if (targetIndexs != null && targetIndexs.size() > 0) {
            // Reads the data channel once and keeps only the series the settings require, keyed by
            // field.
            Map<FieldID, TimeSeriesData> allData = DataPreparingWrapper.getAllRequiredData(this.esSettings, this.containerParser, this.varList, this.recordChannel.getRecordIterator()); // 筛选需要分析的时间序列
            List<FieldID> esTars = new ArrayList<>(this.esSettings.getGlobalTargetList()); // Expert ES 因变量列表
            List<ComplexField> arTars = arSettings.getFieldList(); // Expert ARIMA 因变量列表;
            if (arTars == null) {
                arTars = new ArrayList<>();
            }
            Set<FieldID> targetsSuc = new HashSet<>(); // 建模成功的target
            Set<FieldID> targetsFailed = new HashSet<>(); // 建模失败的target
            // Sized by the number of assigned target indexes, not by the number of targets that
            // actually get a model.
            this.statsManager = new StatsManager(targetIndexs.size(), true);
            // This map is handed to the ARIMA builder and to scoring, and is only read here
            // afterwards; any entries placed in it become predictor statistics.
            Map<FieldID, TSFModel> predictorModels = new HashMap<>();
            UniBuilder esBuilder = null;
            MultiBuilder arbuilder = null;
            // Builders are only created when their target list is non-empty; each loop below runs
            // zero times otherwise, so a null builder is never used.
            if (esTars != null && esTars.size() > 0) {
                esBuilder = new UniBuilder(this.esSettings);
            }
            if (arTars != null && arTars.size() > 0) {
                arbuilder = new MultiBuilder(this.arSettings, predictorModels);
            }
            for (int i = 0; i < esTars.size(); i++) {
                FieldID target = esTars.get(i);
                try {
                    // A target with no prepared data is skipped without being counted as a success
                    // or a failure.
                    if (allData.get(target) != null) {
                        TSFModel[] models = esBuilder.buildModel(allData.get(target).toArray(), target);
                        // Only the first returned model is used; a null or empty result leaves the
                        // target in neither set.
                        TSFModel model = models != null && models.length > 0 ? models[0] : null;
                        if (model != null) {
                            OutputStats stats = new OutputStats(this.esSettings, target, model);
                            // The ACF and PACF are computed from the noise residuals of the first
                            // historical fit, the one that matches the model taken above.
                            stats.computeACFAndPACF(((TSHistoricalFit) esBuilder.getHistoricalFit().get(0)).GetNoiseResiduals(), model);

                            scoreResults = TSUtils.doScore(varList, target, null, model, (TSHistoricalFit) esBuilder.getHistoricalFit().get(0), scoreSettings, scoreResults);
                            statsManager.addStats(target, stats);
                            targetsSuc.add(target);
                        }
                    }
                } catch (ACException e) {
                    // An ACException fails only this target; the loop continues, and the message
                    // is keyed by the target's dimension and metric field values.
                    targetsFailed.add(target);
                    if (this.messages == null) {
                        this.messages = new ACLocMessages();
                    }
                    this.messages.add(e.getLocMsg(),
                            TSUtils.getDimMetricFieldValue(varList, target, esSettings.getDimMetricFieldIndex()));
                }
            }
            for (int i = 0; i < arTars.size(); i++) {
                ComplexField complexField = arTars.get(i);
                FieldID target = complexField.getTarget();
                try {
                    // Unlike the ES loop, this passes the whole data map and lets the builder pick
                    // the target and predictor series, including every predictor when the field
                    // asks for all of them.
                    TSFModel[] models = arbuilder.buildModel(allData,
                            complexField,
                            true,
                            complexField.isPredictorIsAll());
                    TSFModel model = models != null && models.length > 0 ? models[0] : null;
                    if (model != null) {
                        TSHistoricalFit historicalFit = (TSHistoricalFit) arbuilder.getHistoricalFit().get(0);
                        OutputStats stats = new OutputStats(this.arSettings, target, model, arbuilder.getPredictors());
                        stats.computeACFAndPACF(historicalFit.GetNoiseResiduals(), model);
                        scoreResults = TSUtils.doScore(varList,
                                target,
                                null,
                                model,
                                historicalFit,
                                scoreSettings,
                                scoreResults,
                                arbuilder.getPredictors(), arbuilder.getSeriesTypes(), predictorModels);
                        // Stats are keyed by the builder's own target, while the success set uses
                        // the complex field's target.
                        statsManager.addStats(arbuilder.getTarget(), stats);
                        targetsSuc.add(target);
                    }
                } catch (ACException e) {
                    targetsFailed.add(target);
                    if (this.messages == null) {
                        this.messages = new ACLocMessages();
                    }
                    this.messages.add(e.getLocMsg(),
                            TSUtils.getDimMetricFieldValue(varList, target, arSettings.getDimMetricFieldIndex()));
                }
            }
            // Code 0 lists the successful targets and code 1 the failed ones; for example, with A
            // built and B failed, codes gets 0 mapped to [A] and 1 mapped to [B].
            if (!targetsSuc.isEmpty() || !targetsFailed.isEmpty()) {
                if (this.codes == null) {
                    this.codes = new ACCodes();
                }
                if (!targetsSuc.isEmpty()) {
                    this.codes.add(0, targetsSuc.toArray());
                }
                if (!targetsFailed.isEmpty()) {
                    this.codes.add(1, targetsFailed.toArray());
                }
            }

            // Predictor models collected during the ARIMA builds get their own stats manager,
            // built without the flag used for the target stats.
            if (predictorModels.size() > 0) {
                this.statsManagerPredictors = new StatsManager(predictorModels.size(), false);
                for(Map.Entry<FieldID, TSFModel> entry: predictorModels.entrySet()){
                    statsManagerPredictors.addStats(entry.getKey(), new OutputStats(this.arSettings, entry.getKey(), entry.getValue()));
                }
            }

        } else if (scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData()) { // 没有需要建模的target时，只输出输入数据
            // Without assigned targets, input series are still written to the score output when
            // input or used data output is requested.
            if (scoreResults == null) {
                scoreResults = new HashMap<>();
            }
            int[] dimMetricFieldIndex = this.esSettings.getDimMetricFieldIndex();
            int valuesFieldIndex = this.esSettings.getValuesFieldIndex();
            // Walks the data channel series by series, using the dimension, metric and value field
            // positions and the encoding flag from the ES settings.
            FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(this.varList, this.recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex, this.esSettings.isDataEncoded());
            Set<String> validData = new HashSet<>();
            // Used data means series whose names appear as ES model targets or as keys of the
            // ARIMA model map, matched against the field ID's string form.
            if (scoreSettings.isOutUsedData()) {
                validData.addAll(containerParser.getEsModelTargetList());
                for (Map.Entry<String, ArrayList<String>> entry : containerParser.getArimaModel().entrySet()) {
                    validData.add(entry.getKey());
                }
            }
            // Checking the state before each record lets cancel stop this pass early.
            while (this.state != ACConstants.State.Canceled && seriesRecordIterator.hasNext()) {
                FieldRecord record = seriesRecordIterator.next();
                FieldID fid = record.getFieldID();
                // Output-input-data writes every series; otherwise only series in validData are
                // written.
                if (scoreSettings.isOutputInputData() || validData.contains(fid.toString())) {
                    OutRecordChannelFactory.putInputData(scoreSettings, varList, fid, record.getSeriesData(), scoreResults);
                }
            }
        }
        export();
    }

    private void export() {
        log.debug("export");
        // Allows for up to five channels: stats, predictor stats, messages, status codes and score
        // output.
        this.mapResults = new ArrayList<>(5);
        if (statsManager != null) {
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
        }
        if(statsManagerPredictors != null){
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("predictorModelsRecordChannel", statsManagerPredictors));
        }
        if (messages != null) {
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", this.messages));
        }
        if (codes != null) {
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
        }
        TSScoreSettings scoreSettings = this.esSettings.getScoreSettings();
        // A score channel is produced whenever forecasts or fits are required or any score result
        // exists, with an empty map standing in for a null one.
        if (scoreSettings.isForecastRequired() || scoreSettings.isFitRequired() || scoreResults != null) {
            if (scoreResults == null) {
                scoreResults = new HashMap<>();
            }
            // The output variable list comes from the score settings together with the input
            // variables.
            VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings, this.varList);
            mapResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults, outputVarList));
        }
        progress = 1f;
        // A cancel that arrived during the build is kept, so the results are built but never
        // handed out.
        if (this.state != ACConstants.State.Canceled) {
            this.state = ACConstants.State.Finished;
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Results are handed out while the state is Initialized or Finished. Once buildModel has
        // run, export sets the state to Finished and the stored results are returned.
        if (ACConstants.State.Initialized == this.state || ACConstants.State.Finished == this.state) {
            // A null result list means no build has happened yet, so the first request while
            // Initialized runs it.
            if (this.mapResults == null) {
                buildModel();
            }
            return AFUtils.toTraversable(mapResults.iterator());
        }
        return null;
    }
}
