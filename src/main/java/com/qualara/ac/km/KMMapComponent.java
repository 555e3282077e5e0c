/*
 * Runs the map side of one KM map-reduce job: it collects input channels and then builds its
 * output record channels. The framework must call init first. init stores the parameters, derives
 * the job type and moves the state from Loaded to Initialized. setInputData then sorts the
 * incoming channels. The first record of the channel named "mapSharedDataChannel" becomes the
 * serialized shared data. Any other channel supplies the data iterator, and its data model yields
 * the variable list and settings. getRecordChannels then passes all of this to an output factory
 * chosen by job type.
 */
package com.qualara.ac.km;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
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
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class KMMapComponent implements AnalyticComponent, Progressable, RecordProducer{

    private static final Logger log = Logger.getLogger(KMMapComponent.class);

    /**
     * Moves Loaded -> Initialized (init) -> Running (setInputData), or to Failed when reading
     * input throws, or to Canceled via cancel.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Reported through getProgress; setInputData raises it to 0.1 once every input channel has
     * been read.
     */
    private float progress = 0;
    private Parameters parameters;
    private VarList varList;
    private Settings settings = new Settings();
    private MapReduceJob jobType ;
    @SuppressWarnings("unused")
    private Map<String, ACSerializable> mapResults;
    /**
     * Iterator of the last non-shared-data channel seen in setInputData; a later data channel
     * replaces an earlier one.
     */
    RecordIterator dataIter = null;
    /**
     * Stays null if no channel named "mapSharedDataChannel" arrives; getRecordChannels then skips
     * reading DP shared data.
     */
    DataInput sharedData = null;

    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Both data-preparation rounds go to the DP factory with a time-points collector; every
        // other job type goes to the KM factory with the job type passed through.
        if (jobType == MapReduceJob.DATA_PREPARATION_ROUND0 || jobType == MapReduceJob.DATA_PREPARATION_ROUND1) {
            DPSharedData dpSharedData = null;
            if (sharedData != null) {
                try {
                    // A read failure is only logged, so dpSharedData stays null and the collector
                    // and map output are built with null DP shared data.
                    dpSharedData = ACSerializationUtils.readObjectDirect(DPSharedData.class, sharedData);
                } catch (ACException e) {
                    log.error("DPSharedData read object error: " + e);
                }
            }
            TimePointsCollector collector = KMMapReduceFactory.createCollector(parameters, settings, dpSharedData);
            return DPMapReduceFactory.createMapOutput(parameters, settings, varList, sharedData, dpSharedData, dataIter, collector);
        } else {
            return KMMapReduceFactory.createMapOutput(parameters, settings, varList, sharedData, dataIter, jobType);
        }
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "km_map", "KM map engine", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        parameters = paras;
        // The job type is fixed here, so init must precede getRecordChannels for the right factory
        // to be chosen.
        jobType = Utils.getJobType(parameters);
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // The body runs only from Initialized, and it leaves that state at once, so a second call
        // or a call before init does nothing.
        if(state == ACConstants.State.Initialized){
            state = ACConstants.State.Running;
            try {
                // Custom record channels are removed first, so only the shared-data channel and
                // data channels reach the name check below.
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                while(iter.hasNext()){
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel.getRecordIterator();
                    if ("mapSharedDataChannel".equals(name)) {
                        // Only the first record of the shared-data channel is read; it holds the
                        // whole serialized payload.
                        sharedData = ACSerializationUtils.createDataInput(recordIter.next());
                    } else {
                        dataIter = recordIter;
                        DataModel dataModel = recordChannel.getDataModel();
                        varList = VarListHelper.createVarList(dataModel, parameters);
                        // Settings are parsed here rather than in init because parsing needs the
                        // variable list built from the data model just above.
                        SettingParser.parse(settings, parameters, varList);
                        // Runs after the settings parse because it takes the parsed settings as
                        // input.
                        DPUtils.changeFieldsRoleToInput(varList, parameters, settings);
                    }
                }
                progress = 0.1f;
            }catch (ACException e){
                // An ACException is rethrown unchanged after marking the state; any other
                // exception is wrapped in an ACException with the unknown-error message.
                state = ACConstants.State.Failed;
                log.error("Error occurred:"+e+"Error message:"+e.getMessage(),e);
                throw e;
            }catch (Exception e) {
                state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR); // TODO Add reasonable i18n
            }
        }
    }

    @Override
    public void release() {

    }
}
