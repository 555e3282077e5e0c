/*
 * Runs the reduce side of one KM map-reduce job, mirroring the map component with a different life
 * cycle. init copies the parameters into a mutable set. For the RECURRENT algorithm it adds an
 * "isRecurrent" flag, then parses the settings without a variable list. setInputData takes the
 * shared data from the channel named "redSharedDataChannel" and keeps the last other channel as
 * the data channel. When DPUtils.isRecurrent holds for the parameters, it also builds the variable
 * list and re-parses the settings. getRecordChannels hands the data channel itself, not just its
 * iterator, to a reduce factory picked by job type.
 */
package com.qualara.ac.km;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.km.base.Utils;
import com.qualara.ac.km.enums.MapReduceJob;
import com.qualara.ac.km.mr.KMMapReduceFactory;
import com.qualara.ac.km.settings.SettingParser;
import com.qualara.ac.km.settings.Settings;
import com.qualara.ac.km.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Logger;

public class KMReduceComponent implements AnalyticComponent, Progressable, RecordProducer{

    private static final Logger log = Logger.getLogger(KMReduceComponent.class);

    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0;
    private Parameters parameters;
    private MapReduceJob jobType;
    private AlgorithmType algType;
    DataInput sharedData = null;
    private Settings settings = new Settings();
    RecordIterator dataIter = null;
    /**
     * The whole channel, not only its iterator, is what the reduce factories receive.
     */
    RecordChannel dataChannel = null;
    /**
     * Left null unless the recurrent check in setInputData finds a channel with a data model, so
     * the factories may receive a null variable list.
     */
    private VarList varList = null;

    @SuppressWarnings("unused")
    private Map<String, ACSerializable> redResults;

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Routing matches the map side: data-preparation rounds use the DP reduce output with a
        // time-points collector, and all other jobs use the KM reduce output.
        if (jobType == MapReduceJob.DATA_PREPARATION_ROUND0 || jobType == MapReduceJob.DATA_PREPARATION_ROUND1) {
            DPSharedData dpSharedData = null;
            if (sharedData != null) {
                try {
                    // A read failure here is logged, as on the map side, and the job proceeds
                    // with null DP shared data.
                    dpSharedData = ACSerializationUtils.readObjectDirect(DPSharedData.class, sharedData);
                } catch (ACException e) {
                    log.error("DPSharedData read object error: " + e);
                }
            }
            TimePointsCollector collector = KMMapReduceFactory.createCollector(parameters, settings, dpSharedData);
            return DPMapReduceFactory.createReduceOutput(parameters, settings, varList, sharedData, dpSharedData, dataChannel, collector, null);
        } else {
            return KMMapReduceFactory.createReduceOutput(parameters, settings, varList, sharedData, dataChannel, jobType);
        }
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "km_reduce", "KM reduce engine", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        // The copy is needed because the cast below needs a MutableParameters to add a parameter.
        parameters = new MutableParameters(paras);
        jobType = Utils.getJobType(parameters);
        algType = Utils.getAlgorithmType(parameters);
        // For the RECURRENT algorithm, the parameters used for the rest of the component's life
        // gain isRecurrent = true.
        if (algType == AlgorithmType.RECURRENT) {
            ((MutableParameters)parameters).setParameter(Parameter.makeBoolParam("isRecurrent", true));
        }
        // This first parse has no variable list. For recurrent jobs, setInputData parses again
        // once a data model gives one.
        SettingParser.parse(settings, parameters, null);
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Only the first call after init does any work; the state leaves Initialized immediately.
        if(state == ACConstants.State.Initialized){
            state = ACConstants.State.Running;
            try {
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                while(iter.hasNext()){
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel.getRecordIterator();
                    if ("redSharedDataChannel".equals(name)) {
                        sharedData = ACSerializationUtils.createDataInput(recordIter.next());
                    } else {
                        // Each non-shared channel overwrites these two fields, so the last data
                        // channel iterated is the one kept.
                        dataChannel = recordChannel;
                        dataIter = recordIter;
                        // The null check builds the variable list once, from the first data
                        // channel whose data model is non-null.
                        if (DPUtils.isRecurrent(parameters) && varList == null) {
                            // A channel without a data model leaves varList null, so a later
                            // channel can still supply it.
                            if (recordChannel.getDataModel() != null) {
                                varList = VarListHelper.createVarList(recordChannel.getDataModel(), parameters);
                                SettingParser.parse(settings, parameters, varList);
                            }
                        }
                    }
                }
                progress = 0.1f;
            }catch (ACException e){
                state = ACConstants.State.Failed;
                log.error("Error occurred:"+e+"Error message:"+e.getMessage(),e);
                throw e;
            }catch (Exception e) {
                state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR); // TODO Add reasonable i18n
            }
            // Reached only if no exception was thrown, since both catch blocks rethrow.
            progress = 1f;
            // If the state is no longer Running, for example after cancel, it is left as it is
            // rather than set to Finished.
            if (state == ACConstants.State.Running) {
                state = ACConstants.State.Finished;
            }
        }
    }

    @Override
    public void release() {

    }
}
