/*
 * Runs outlier detection on chosen target time series as a single map-reduce pass and writes one
 * JSON entry per analysed series into an output container. The calls must come in this order:
 * setContainers parses the TCM input (stat XML, predictor graph, PMML container, TSDP output), and
 * setDataModel supplies the data model. init then resolves targets, field indexes, models and lag.
 * getExecutionPlan builds an ODPlan, and postAnalyze merges the reducer records and exports them,
 * which also sets mrDone so finished stops the iteration. The state field gates postAnalyze, and
 * getContainerChannel serves the containers that export produced.
 */
package com.qualara.ac.tcm.analysis.od;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.MapReduceJob;
import com.qualara.ac.tcm.analysis.mapreduce.ODPlan;
import com.qualara.ac.tcm.analysis.mapreduce.ODResult;
import com.qualara.ac.tcm.analysis.mapreduce.ODResults;
import com.qualara.ac.tcm.analysis.parameter.ODSettings;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.ac.tcm.analysis.parameter.TimeSettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.ModelType;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ODDirector
        implements IterativeExecutionDirector, ContainerProducerDirector, DataModelConsumer, ContainerConsumerDirector {

    private final static Logger log = Logger.getLogger(ODDirector.class);

    private ACMRJobsLog acLog = new ACMRJobsLog();

    /**
     * Only returned as the iteration hint; the director plans one job.
     */
    private int totalMRjobs = 1;

    /**
     * Becomes Initialized only at the very end of init and Failed on any error in postAnalyze;
     * postAnalyze does nothing unless the state is Initialized.
     */
    private ACConstants.State state = ACConstants.State.Loaded;

    private DirectorContext context;

    private MutableParameters parameters;

    private ODSettings settings = new ODSettings();

    private DataModel dataModel;

    private VarList varList;

    private boolean mrDone = false;

    /**
     * Stays UNKNOWN until init completes, and while it does, getExecutionPlan returns null.
     */
    private MapReduceJob mrJob = MapReduceJob.UNKNOWN;

    private StatXMLParser statXML;

    private ModelManager modelManager;
    
    /**
     * Kept parallel to settings' target list: index j in both refers to the same series, and
     * export depends on that pairing.
     */
    private List<FieldID> targetIDs;

    private ReadableContainer pmmlContainer;

    private ContainerChannel containerChannel;

    private int[] dimMetricFieldIndex;

    private int valuesFieldIndex;

    private TargetPredictorGraph graph;
    
    private TSDPOutput tsdpOutput;

    /**
     * Filled by export with the readable view of each container it closes; the channel from
     * getContainerChannel iterates this list.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    /**
     * Null until the first reducer record is read; each later record's results are merged into it.
     */
    private ODResults finResult;

    private ACMessageService msgService;

    @Override
    public boolean finished() {
        // mrDone is set only in digestResults, so the framework keeps iterating until postAnalyze
        // has processed reducer output; after that, each call dumps the job log again.
        if (mrDone) {
            acLog.dumpLogInfo();
        }
        return mrDone;
    }

    @Override
    public int getNumIterationsHint() {
        return totalMRjobs;
    }

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm",
                "od",
                "director component of od component of TCM engine",
                SupportedParameter.getODSupportedParameters());
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        ExecutionPlan result = null;
        if (mrJob == MapReduceJob.OUTLIER_DETECTION) {
            // The lag taken from the first TCM model in init is put into the parameters as maxLag
            // before the plan is built, so the plan sees it.
            parameters.setParameter(Parameter.makeIntParam("maxLag", settings.getLag()));
            result = new ODPlan(parameters, containerChannel, targetIDs);
            acLog.startMRJob(mrJob.toString());
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void init(Parameters inputParameters, DirectorContext directorContext) {
        // setDataModel and setContainers must run before this: varList is built from dataModel,
        // and statXML supplies the time-series var list.
        parameters = new MutableParameters(inputParameters);
        context = directorContext;
        msgService = new ACMessageService(context.getMessageService());
        varList = VarListHelper.createVarList(dataModel, parameters);
        VarList timeSeriesVarList = statXML.getVarList();

        // initialize the analysis settings
        ParameterParser.parseODSettings(settings, parameters, tsdpOutput);

        int[] dimMetricFieldValueIndex = Utility.
                getDimMetricFieldValueIndex(timeSeriesVarList, statXML.getDimFields(), statXML.getDimMetricFieldIndex());

        // validate the target time series to do
        List<List<String>> targets = settings.getTargetTimeSeries();
        HashMap<FieldID, Object> duplicatedMap = new HashMap<FieldID, Object>();

        // With no user targets, the graph's targets are taken in order, capped at maxTargetsNum
        // only when it is positive; for example, 10 graph targets with a maximum of 3 yield the
        // first 3, and a maximum of 0 takes all 10.
        if (targets == null || targets.isEmpty()) { // all target time series in model is set
            List<String> targetList = graph.getAllTargetSeries();
            int num = 0, maxNum = settings.getMaxTargetsNum();

            targets = new ArrayList<List<String>>(Math.min(targetList.size(), maxNum));
            targetIDs = new ArrayList<FieldID>(Math.min(targetList.size(), maxNum));

            for (String series : targetList) {
                FieldID fid = new FieldID(series);
                targets.add(Utility.getDimMetricFieldNameList(timeSeriesVarList, fid, dimMetricFieldValueIndex));
                targetIDs.add(fid);
                ++num;
                if (maxNum > 0 && num >= maxNum) {
                    break;
                }
            }

            settings.setTargetTimeSeries(targets);

        } else { // validate user input target series

            // User entries are resolved to FieldIDs, and wildcard entries expand to every matching
            // series. Only series that the graph marks as targets are kept, and duplicatedMap
            // drops repeats across entries, so a series hit by a wildcard and also named
            // explicitly appears once. Explicit non-targets raise a warning; wildcard non-targets
            // are skipped silently.
            List<List<String>> targetsExpanded = new ArrayList<List<String>>(targets.size());
            targetIDs = new ArrayList<FieldID>(targets.size());

            for (List<String> t : targets) {
                FieldID fid = Utility.getFieldID(timeSeriesVarList, t, statXML.getDimMetricFieldIndex(), dimMetricFieldValueIndex);
                if (fid.hasWildcard()) {
                    List<FieldID> fidList = Utility.expandWildcardFieldID(timeSeriesVarList, fid, dimMetricFieldValueIndex);
                    for (FieldID one : fidList) {
                        if (graph.isTarget(one.toString()) && !duplicatedMap.containsKey(one)) {
                            targetsExpanded.add(
                                    Utility.getDimMetricFieldNameList(timeSeriesVarList, one, dimMetricFieldValueIndex));
                            targetIDs.add(one);
                            duplicatedMap.put(one, null);
                        }
                    }
                }
                else {
                	if (graph.isTarget(fid.toString())) {
                		if (!duplicatedMap.containsKey(fid)) {
                            targetsExpanded.add(
                                    Utility.getDimMetricFieldNameList(timeSeriesVarList, fid, dimMetricFieldValueIndex));
                            targetIDs.add(fid);
                            duplicatedMap.put(fid, null);
                		}
                	} else {
                        msgService.sendWarningMessage(Messages.IGNORE_TIME_SERIES_OD, 
                        		Utility.getDimMetricFieldValue(timeSeriesVarList, fid, statXML.getDimMetricFieldIndex()));
                	}
                }
            }

            targets = targetsExpanded;
            settings.setTargetTimeSeries(targets);
        }

        // Reached when nothing survived resolution, for example when every user entry named a
        // non-target series.
        if (targets.size() == 0) {
            throw new ACException(Messages.MISSING_TARGET_TIME_SERIES);
        }

        // These indexes refer to the data model's var list, not the stat XML's; the value field
        // must exist there or init fails.
        dimMetricFieldIndex = Utility.getDimMetricFieldIndex(varList, statXML.getDimFields(), statXML.getMetricField());
        valuesFieldIndex = varList.indexOf(statXML.getValueField());

        if (valuesFieldIndex == -1) {
            throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, statXML.getValueField());
        }

        // The number of time points is the element count of the list variable at the value field.
        settings.setNumOfTimePoints(Utility.getListVariableElementCount(varList, valuesFieldIndex));

        if (log.isDebugEnabled()) {
            log.debug("dimMetricFieldIndex: " + Arrays.toString(dimMetricFieldIndex));
            log.debug("valuesFieldIndex: " + valuesFieldIndex);
        }

        // prepare the TCM models
        modelManager = new ModelManager(varList, timeSeriesVarList, dimMetricFieldIndex);
        // Models are loaded from the PMML container for exactly the resolved targets.
        modelManager.getModels(pmmlContainer, targetIDs);

        boolean validated = false;
        // The first target whose model has type TCM supplies the lag and triggers the time-range
        // check and validation, and the loop stops there. If no target has a TCM model, the lag
        // keeps its parsed value and neither check runs.
        for (FieldID fid : targetIDs) {
            TCMScoreModel scoreModel = modelManager.getTCMModel(fid);
            if (scoreModel == null || scoreModel.getModelType() != ModelType.TCM) {
                continue;
            }

            if (!validated) {
                // set the lag from the first TCM model and validate the settings
                settings.setLag(scoreModel.getMaxLag());
                settings.checkTimeRange();
                settings.validate();
                validated = true;
                break;
            }
        }

        // These are set last, so an exception anywhere above leaves mrJob UNKNOWN and the state
        // Loaded; getExecutionPlan then returns null and postAnalyze returns null.
        mrJob = MapReduceJob.OUTLIER_DETECTION;
        state = ACConstants.State.Initialized;
    }


    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        try {
            if (state != ACConstants.State.Initialized) {
                // early exit or error happens
                return null;
            }

            acLog.endOfMRComputation();
            RecordIterator reducerResultIterator = null;
            // Only the first result is read. An empty result set marks the director Failed and
            // throws.
            Iterator<DirectorExecutionResults.Result> it = results.iterator();
            if (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                reducerResultIterator = result.asRecordChannel().getRecordIterator();
                digestResults(reducerResultIterator, mrJob);
            } else {
                state = ACConstants.State.Failed;
                log.error("no reducer result in postAnalyze()");
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }

            acLog.endOfContoller();

            return results;
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            log.error("Error occured while post analyzing: " + e);
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    private void digestResults(RecordIterator iterator, MapReduceJob job) {
        if (mrJob == MapReduceJob.OUTLIER_DETECTION) {
            // Framework custom records are filtered out. Every remaining record deserialises to
            // one ODResults, and the first one that is not OK throws its own stored error, so no
            // export happens.
            RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
            while (newIterator.hasNext()) {
                Record record = newIterator.next();
                ODResults mapResult = ACSerializationUtils.readObject(ODResults.class, record);
                if (!mapResult.isOK()) {
                    mapResult.throwExecption();
                }
                if (finResult == null)
                    finResult = mapResult;
                else
                    finResult.merge(mapResult);
            }
            mrDone = true;
        }

        // Export runs only after all reducer records have been merged, so it sees the complete
        // finResult.
        if (mrDone) {
            export();                   // Export the mapreduce results
        }
    }

    private void export() {
        try {
            // One container named TCMAnalysis is built with the binary data mime type; the same
            // metadata is reused for each entry.
            MetaData metadata = new MetaData(
                    new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
            WritableContainer writableContainer =
                    context.getContainerService().buildContainer("TCMAnalysis", metadata);
            writableContainer.open();
            
            List<List<String>> targets = settings.getTargetTimeSeries();

            // j walks targetIDs and the settings' target list together; a target with no merged
            // result gets no entry.
            for (int j = 0; j < targetIDs.size(); j++) {
                List<String> targetTimeSeries = targets.get(j);
                FieldID fid = targetIDs.get(j);
                ODResult r = (finResult == null) ? null : finResult.get(fid);
                
                if (r != null) {
                    List<Integer> outliers = r.getOutliers();
                    List<Double> observedVals = r.getObservedVals();
                    List<Double> predictedVals = r.getPredictedVals();
                    List<Double> probabilities = r.getProbabilities();
                    
                    // The entry is named after the series FieldID plus ".json" and is written as
                    // UTF-8 text.
                    OutputStream os = writableContainer.createEntry(new ContainerEntry(fid.toString() + ".json", metadata));
                    Writer writer = new OutputStreamWriter(os, "UTF-8");
                    JsonWriter jsonWriter = new JsonWriter(writer, false);

                    // The document is shaped as {"outlierDetection": {"analysisSettings": {...},
                    // outlier time points, values}}.
                    jsonWriter.openObject();
        
                    jsonWriter.field("outlierDetection");
                    jsonWriter.openObject();
        
                    jsonWriter.field("analysisSettings");
                    jsonWriter.openObject();
        
                    jsonWriter.field("targetTimeSeries");
                    jsonWriter.openArray();
                    for (String ts : targetTimeSeries) {
                        jsonWriter.value(ts);
                    }
                    jsonWriter.closeArray();
        
                    TimeSettings timeSettings = settings.getTimeSettings();

                    // Non-standard time writes the start and end as integer arrays, while standard
                    // time writes them as two scalar fields.
                    if (!timeSettings.isStdTime()) {
                        List<Integer> nonStdStartTime = timeSettings.getNonStdStartTime();
                        jsonWriter.field("nonStdStartTime");
                        jsonWriter.openArray();
                        for (Integer i : nonStdStartTime) {
                            jsonWriter.value(i);
                        }
                        jsonWriter.closeArray();

                        List<Integer> nonStdEndTime = timeSettings.getNonStdEndTime();
                        jsonWriter.field("nonStdEndTime");
                        jsonWriter.openArray();
                        for (Integer i : nonStdEndTime) {
                            jsonWriter.value(i);
                        }
                        jsonWriter.closeArray();
                    } else {
                        jsonWriter.field("stdStartTime", timeSettings.getStdStartTime());
                        jsonWriter.field("stdEndTime", timeSettings.getStdEndTime());
                    }
                    jsonWriter.field("threshold", settings.getThreshold());
                    jsonWriter.field("isDataEncoded", settings.isDataEncoded());
                    jsonWriter.closeObject();
        
                    DateTimeConvertor dateTimeConvertor = timeSettings.getDateTimeConvertor();
                    // The cyclic encoder is built from the convertor's cyclic ranges so that
                    // outlier times can be split into cyclic components below.
                    CyclicsEncoder cyclicEncoder =
                    new CyclicsEncoder(dateTimeConvertor.getConvertorSettings().getCyclicRangeList());
        
                    // In standard time, each outlier index is mapped to a time value and written
                    // as a long. In non-standard time, each becomes a nested array of its decoded
                    // cyclic parts, cut to the first remainedCyclics values; for example, with 3
                    // decoded parts and remainedCyclics of 2, only the first two are written.
                    if (timeSettings.isStdTime()) {
                        jsonWriter.field("stdOutlierTimePoints");
                        jsonWriter.openArray();
                        for (Integer i : outliers) {
                            jsonWriter.value((long) dateTimeConvertor.mapIndex2Time(i));
                        }
                        jsonWriter.closeArray();
                    } else {
                        jsonWriter.field("nonStdOutlierTimePoints");
                            jsonWriter.openArray();
                            for (Integer i : outliers) {
                                double[] cyclicTime = Arrays.
                                copyOf(cyclicEncoder.decode(dateTimeConvertor.mapIndex2Time(i)),
                                        dateTimeConvertor.getConvertorSettings().getRemainedCyclics());
                                        jsonWriter.openArray();
                                        for (double d : cyclicTime) {
                                        jsonWriter.value((long) d);
                            }
                        jsonWriter.closeArray();
                    }
                    jsonWriter.closeArray();
                }
        
                // The observed values, predicted values and outlier probabilities follow as three
                // separate arrays.
                jsonWriter.field("observedValues");
                jsonWriter.openArray();
                for (Double i : observedVals) {
                    jsonWriter.value(i);
                }
                jsonWriter.closeArray();
        
                jsonWriter.field("predictedValues");
                jsonWriter.openArray();
                for (Double i : predictedVals) {
                    jsonWriter.value(i);
                }
                jsonWriter.closeArray();
        
                jsonWriter.field("outlierProbabilities");
                jsonWriter.openArray();
                for (Double i : probabilities) {
                    jsonWriter.value(i);
                }
                jsonWriter.closeArray();
        
                jsonWriter.closeObject();
                jsonWriter.closeObject();
                // The writer is flushed and closed and the entry stream closed, so the entry's
                // bytes are complete before the next entry or the container is closed.
                writer.flush();
                writer.close();
                os.close();
                }
            }
            // The container is closed before its readable view is published, so consumers of the
            // channel get finished content.
            writableContainer.close();
            outputContainers.add(writableContainer.asReadableContainer());
        } catch (Exception e) {
            // Any failure while writing, including I/O errors, is reported as XML_EXPORT_ERROR.
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {
                    // Each getContainerIterator call starts a new walk over outputContainers.
                    private Iterator<ReadableContainer> iter = outputContainers.iterator();
                    private int contIterCount = 0;
                    
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next() {
                        ++contIterCount;
                        return iter.next();
                    }
                    
                    @Override
                    public float getProgress() {
						// Progress is 0.0 before any container is taken, 0.1 after the first and
						// 1.0 from the second on; with a single output container it stays at 0.1.
						switch (contIterCount) {
						case 0:
							return 0.0f;
						case 1:
							return 0.1f;
						default:
							return 1.0f;
						}
                    }
                };
            }

            @Override
            public String getName() {
                return "TCM_OD_OutputContainerChannel";
            }
        };
    }

    @Override
    public void setDataModel(DataModel model) {
        dataModel = model;
    }

    @Override
    public void setContainers(ContainerChannel containers) {
        TCMXMLParser tcmParser = new TCMXMLParser();
        containerChannel = containers;

        // Containers are scanned only until the parser accepts one; any containers after that are
        // not read.
        ContainerIterator iter = containers.getContainerIterator();
        while (iter.hasNext()) {
            ReadableContainer inputContainer = iter.next();
            if (tcmParser.parse(inputContainer)) {
                break;
            }
        }
        
        pmmlContainer = tcmParser.getPmmlContainer();
        // Without a PMML container there are no models to score, so the run stops here.
        if (pmmlContainer == null) {
            log.error("The container of TCMXML is missing.");
            throw new ACException(ACMessages.PMML_NOT_EXISTING);
        }

        // These parsed parts are kept for init, which reads the stat XML, graph and TSDP output;
        // settings take T now.
        statXML = tcmParser.getStatXML();
        graph = tcmParser.getGraph();
        tsdpOutput = tcmParser.getTsdpOutput();
        settings.setT(statXML.getT());
    }
}
