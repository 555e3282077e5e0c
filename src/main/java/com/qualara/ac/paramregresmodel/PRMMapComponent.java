/*
 * Runs the mapper side of each parametric regression round. init reads the job name to decide the
 * round type. setInputData sorts the incoming channels by name into shared data, ADMM state, job
 * instructions, cached records and the data itself. getRecordChannels then builds the map output
 * for that job: data preparation rounds go to the data preparation factory, the reported
 * log-likelihood round to its own mapper, and every other job to the general PRM mapper. The calls
 * must come in the order init, setInputData, getRecordChannels, since each one reads fields that
 * the previous one fills.
 */
package com.qualara.ac.paramregresmodel;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.estimation.ADMMMapperHelper;
import com.qualara.ac.paramregresmodel.estimation.ADMMResult;
import com.qualara.ac.paramregresmodel.mr.PRMMapReduceFactory;
import com.qualara.ac.paramregresmodel.repLL.DistParamCombList;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.ac.paramregresmodel.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;

import org.apache.log4j.Logger;

/**
 * PRMMapComponent
 *
 */
public class PRMMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {
    private static final Logger log = Logger.getLogger(PRMMapComponent.class);

    /**
     * setInputData works only while this is Initialized and then moves it to Running, so input is
     * taken once per init.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Set to 0.1 once input has been read; no other code here changes it.
     */
    private float progress = 0;
    private Parameters parameters;
    private VarList varList;
    private PRMSettings settings = null;
    /**
     * Stays UNKNOWN until init parses the jobName parameter.
     */
    private MapReduceJob jobType = MapReduceJob.UNKNOWN;
    /**
     * Stays null when no data channel arrives, and is passed on as it is.
     */
    RecordIterator dataIter = null; // for compute reduction result
    /**
     * Decoded from the first record of the shared data channel; stays null if that channel is
     * absent.
     */
    DataInput sharedData = null; // for compute reduction result
    /**
     * Filled from the ADMM result channel; otherwise it is passed on empty.
     */
    ADMMResult admmResult = new ADMMResult();// for admmMap
    private boolean isNoDataMode = false;
    /**
     * Read only for the COMP_REPORTLL job.
     */
    private DistParamCombList distParamCombList = null;
    private RecordChannel dataRecordChannel = null;
    /**
     * For estimation rounds this comes from the cache channel; otherwise a new empty instance is
     * created at the end of setInputData.
     */
    private CachedRecords cachedRecords ;

    @Override
    public void cancel() {
        log.info("cancel");
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.info("PRMMapComponent: getRecordChannels: " + jobType);
        // Data preparation rounds build their map output even in no-data mode, unlike the other
        // two branches.
        if (jobType == MapReduceJob.DATA_PREP || jobType == MapReduceJob.DATA_PREP_SUMMARY) {
            // call DP's map
            DPSharedData dpSharedData = null;
            if (sharedData != null) {
                try {
                    // A decoding failure is swallowed, which leaves dpSharedData null for both the
                    // collector and the mapper.
                    dpSharedData = ACSerializationUtils.readObjectDirect(DPSharedData.class, sharedData);
                } catch (ACException ignored) {

                }
            }

            TimePointsCollector collector = PRMMapReduceFactory.createCollector(parameters, settings,
                    dpSharedData);

            return DPMapReduceFactory.createMapOutput(parameters, settings, varList, sharedData, dpSharedData,
                    dataIter, collector);
        } else if (jobType == MapReduceJob.COMP_REPORTLL) {
            if (isNoDataMode) {
                // In no-data mode an empty set of channels is returned and no records are read.
                return ComponentUtils.getEmptyChannelIter();
            }
            // This mapper reads from the whole record channel rather than from dataIter.
            return PRMMapReduceFactory.createRepLLMapOutput(this.dataRecordChannel, parameters, varList, sharedData,
                    distParamCombList);
        } else {
            // This branch covers every remaining job, UNKNOWN included.
            if (this.isNoDataMode) {
                return ComponentUtils.getEmptyChannelIter();
            }
            // not RepLL job
            return PRMMapReduceFactory.createMapOutput(dataIter, parameters, varList, sharedData, jobType, admmResult,
                    distParamCombList, cachedRecords);
        }
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "prm_map", "PRM mapper", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        log.info("init");
        this.isNoDataMode = context.isNoDataMode();
        this.parameters = new MutableParameters(paras);
        // The jobName parameter selects which mapper getRecordChannels builds later.
        jobType = MapReduceJob.fromString(ParamParser.getParser(this.parameters).getString("jobName"));
        String subjectIDField = ParamParser.getParser(this.parameters).getString("subjectField");

        if (jobType != MapReduceJob.DATA_PREP_SUMMARY && jobType != MapReduceJob.DATA_PREP) {
            // other jobs read the prepared subject data, so remap the time, end and status fields
            if (subjectIDField != null && !subjectIDField.isEmpty()) {
                // The cast holds because parameters was just built as a MutableParameters.
                MutableParameters mParas = (MutableParameters) this.parameters;
                mParas.setParameter(Parameter.makeStringParam("beginField", "time"));
                mParas.setParameter(Parameter.makeStringParam("endField", "fake_endTime"));
                mParas.setParameter(Parameter.makeStringParam("statusField", "status"));
                mParas.removeParameter("intervalField");
                mParas.removeParameter("freqField");
                mParas.removeParameter("truncationField");
                mParas.removeParameter("strataFields");
                mParas.removeParameter("groupFields");
                // remove definedStatus and add the new one
                mParas.removeParameter("definedStatus");
                // The user's status definition is replaced by the one PRMUtility builds.
                mParas.setParameter(PRMUtility.makeDefinedStatusParameter());
            }
        }
        // Starts empty; setInputData fills it from the data model when parsing applies.
        settings = new PRMSettings();
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.info("PRMMapComponent: setInputData");

        // A repeated call finds the state Running and does nothing.
        if (state == ACConstants.State.Initialized) {
            DataModel dataModel;
            state = ACConstants.State.Running;
            try {
                // Custom channels are filtered out first; each remaining channel is handled by its
                // name, and any name not recognised is treated as the data channel.
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                boolean isCached = false;
                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel.getRecordIterator();
                    if ("mapSharedDataChannel".equals(name)) {
                        // Only the first record of this channel is used.
                        sharedData = ACSerializationUtils.createDataInput(recordIter.next());
                    } else if (name.equals("ToClientRecordChannel")) {
                        ADMMMapperHelper.extractResultFromADMMMapper(recordIter, admmResult);
                    } else if (name.equals("mapInstructions")) {
                        // jobName is read again from the parameters and falls back to an empty
                        // string when missing, so only a COMP_REPORTLL round reads the parameter
                        // combinations.
                        final Parameter param = parameters.getParameter("jobName");
                        String jobName = "";
                        if (param != null && param.getValue() != null){
                            jobName =((StringParamValue) param.getValue()).getValue();
                        }
                        if(jobName.equals(MapReduceJob.COMP_REPORTLL.toString())){
                            // get distParamCombList
                            distParamCombList = ComponentUtils.readObject(DistParamCombList.class, recordChannel);
                        }
                    } else if(name.equals("cacheChannel")){
                        // Only estimation rounds use the cache, and once cachedRecords is set any
                        // later cache channel is ignored.
                        if(jobType == MapReduceJob.ESTIMATION && cachedRecords == null){
                            Record record = null;// should be only one record here which contains all the data cached
                            log.info("receive cached data");
                            if(recordIter.hasNext()) {
                                record = recordIter.next();
                                // The first field of that single record holds the whole cache
                                // object.
                                cachedRecords = (CachedRecords) record.getField(0).getUnderlyingValue();
                                isCached = true;
                            }
                        }
                    } else {
                        // If several data channels arrive, the last one wins for the iterator, the
                        // channel and the variable list.
                        dataIter = recordIter;
                        dataRecordChannel = recordChannel;
                        dataModel = recordChannel.getDataModel();
                        varList = VarListHelper.createVarList(dataModel, parameters);
                        // Settings are parsed only for data preparation rounds or non-recurrent
                        // data; otherwise they keep the defaults of a fresh PRMSettings.
                        if (!DPUtils.isRecurrent(parameters) || jobType == MapReduceJob.DATA_PREP
                                || jobType == MapReduceJob.DATA_PREP_SUMMARY) {
                            SettingParser.parse(settings, parameters, varList);
                        }
                    }
                }
                progress = (float) 0.1;
                // The mapper always gets a cache object, which is empty when none was received.
                if (!isCached) {
                    cachedRecords = new CachedRecords();
                }
                log.info("PRMMapComponent: setInputData end");
            } catch (ACException e) {
                // A failure marks the component as Failed before it is rethrown.
                state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                // Other exceptions are rethrown wrapped as an unknown error, after the state is
                // set to Failed.
                state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    public void release() {

    }
}
