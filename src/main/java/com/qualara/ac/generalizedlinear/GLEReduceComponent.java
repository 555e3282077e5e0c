/*
 * Combines the partial results that the map side of a generalized linear job produced, and hands
 * the combined object on as this component's single output channel. `init` stores the parameters.
 * `setInputData` then runs `runReduer`, which finds the mapper output channel and passes each
 * record to `getMapResult`. `getMapResult` deserializes the record into the result class for the
 * configured job type, and `runReduer` merges it into the first record's object. `getMapResult`
 * also sets `isModelSelect`, which `runReduer` reads straight after to choose the merge type.
 * `getRecordChannels` later reads the finished `reducerResult`.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.estimation.EstimationMRResult;
import com.qualara.ac.generalizedlinear.initialvalue.InitialValueLargePMRResult;
import com.qualara.ac.generalizedlinear.initialvalue.InitialValueMRResult;
import com.qualara.ac.generalizedlinear.innerscore.InnerScoreMRResult;
import com.qualara.ac.generalizedlinear.linear.LinearRegMRResult;
import com.qualara.ac.generalizedlinear.modelpreparation.FindLUForTweedie;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectFetchDataMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectMRResult;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncMRResult;
import com.qualara.ac.generalizedlinear.modelselection.sample.PreSampleMRResult;
import com.qualara.ac.generalizedlinear.postestimation.PostDeviancePearsonResult;
import com.qualara.ac.generalizedlinear.postestimation.PostEstimationResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.listeners.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parallel Generalized Linear Engine (GLE) 's Reduce Component.
 * First, the Reduce would get the mapper's input, then combine
 * the mapper status which are got from the Map component. Finally, output the job's result.
 *
 */
public class GLEReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

    /** Log4j logger */
    private static final Logger log = Logger.getLogger(GLEReduceComponent.class);

    /**
     * Holds at most one entry, key "1", mapped to the merged result. It is null before reducing
     * and also when no usable mapper record arrived; in that case `getRecordChannels` yields no
     * channel.
     */
    private Map<String, ACSerializable> reducerResult = null;

    /**
     * Built in `init`. It must be set before `setInputData`, because `runReduer` and
     * `getMapResult` read the "jobType" and "intercept" parameters from it.
     */
    private Parameters parameters = null;
    GLESettings settings = null;
    /**
     * Moves from Loaded to Initialized in `init`, then to Running and on to Finished or Failed in
     * `setInputData`; `cancel` sets Canceled.
     */
    private ACConstants.State state = ACConstants.State.Loaded;

    // Used to indicate the component cancel or not
    private CancelInfo cancelInfo = new CancelInfo();

    // Used to pass out the progress of the AC
    ProgressListener progressListener = null;
    // The progress of the AC
    private float progress = 0.0f;

    /**
     * Rewritten by every `getMapResult` call and true only for the three model-selection job
     * types. The job type comes from the parameters, so the flag is the same for every record in
     * one run.
     */
    private boolean isModelSelect = false;

    /**
     * If this runs while a reduce is in progress, the Running check at the end of `setInputData`
     * keeps the state Canceled instead of turning it into Finished.
     */
    public void cancel() {
        this.cancelInfo.setCancel();
        this.state = ACConstants.State.Canceled;
    }

    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.debug("Enter getRecordChannels");
        // The returned traversal gives at most one channel, named "redResultsChannel", which wraps
        // `reducerResult`. `hasNext` turns false after the first `next` call or whenever
        // `reducerResult` is null.
        return new Traversable<RecordChannel>() {
            // Used to check if this channel support iterate, support only once
            // currently
            boolean hasNext = true;

            public boolean hasNext() {
                // This is checked on each `hasNext` call, so a null result reports no channel even
                // before `next` has been called.
                if (GLEReduceComponent.this.reducerResult == null) {
                    hasNext = false;
                }
                return hasNext;
            }

            public RecordChannel next() {
                hasNext = false;
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                        "redResultsChannel", reducerResult);
            }
        };
    }

    public float getProgress() {
        return this.progress;
    }


    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("generalizedLinear",
                "generalizedLinear_reducer",
                "reducer component of generalized linear engine",
                GLESupportedParameters.getSupportedParameters());
    }

    public void init(ComponentContext arg0, Parameters newParameters) {
        log.debug("Enter init");
        this.state = ACConstants.State.Initialized;
        parameters = new Parameters(newParameters);
    }

    public void release() {

    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {

    }

    public void setInputData(TraversableBuilder<RecordChannel> inputs) {

        log.debug("Enter setInputData");

        // Only a component that has been initialized and has not yet run is reduced. A second
        // call, or a call before `init`, does nothing.
        if (this.state == ACConstants.State.Initialized) {
            this.state = ACConstants.State.Running;
            try {
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputs);
                // If a non-ACException escapes, it is wrapped and the state is set to Failed.
                runReduer(iter);
            } catch (ACException e) {
                // An `ACException` marks the component Failed, is logged, and is rethrown
                // unchanged, so its own message reaches the caller.
                this.state = ACConstants.State.Failed;
                log.error("Error occurred:" + e);
                throw e;
            } catch (Exception e) {
                this.state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            // Finished is set only if nothing changed the state during the run, so a cancel made
            // while reducing stays visible as Canceled.
            if (this.state == ACConstants.State.Running) {
                this.state = ACConstants.State.Finished;
            }
        }
    }

    private void runReduer(Traversable<RecordChannel> iter) {
        String jobName = "";
        // The job name defaults to "" when the parameter or its value is missing, and that empty
        // name is then handed to `MapReduceJob.fromString`.
        Parameter jobParam = parameters.getParameter("jobType");
        if (jobParam != null && jobParam.getValue() != null)
            jobName = ((StringParamValue) jobParam.getValue()).getValue();
        MapReduceJob jobType = MapReduceJob.fromString(jobName);

        RecordIterator mapperResultsIter = null;

        // Get the mapper inputs
        while (iter.hasNext()) {
            RecordChannel ch = iter.next();
            String name = ch.getName();
            if (log.isDebugEnabled()) {
                log.debug("Current channel name: " + name);
            }
            RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(ch
                    .getRecordIterator());

            // The shared-data channel is skipped. Any other channel becomes the mapper results
            // source, and if several such channels arrive, the last one seen is the one used.
            if (name.equals("redSharedDataChannel")) {
                // shared data is not used by the reducer
            } else {
                mapperResultsIter = it;
            }
        }

        ACSerializable result = null;

        // Handle the mapper status
        while (mapperResultsIter.hasNext()) {
            Record keyedRecord = mapperResultsIter.next();

            // The first map result is the one the others are merged into
            if (result == null) {
                result = getMapResult(keyedRecord);
                continue;
            }

            // With mapper records A, B and C, `result` is set from A, then A merges B and then C,
            // so the single object built from A carries all three.
            ACSerializable mapResult = getMapResult(keyedRecord);

            // combine the mapper status
            if (isModelSelect) {
                ((ModelSelectMRResult) result).merge((ModelSelectMRResult) mapResult);
            } else {
                ((GLEMRResult) result).merge((GLEMRResult) mapResult);
            }
        }

        // get the result from the mapper status
        if (result != null) {
            // NOTE: In post-estimation, we need do the calculation in reducer
            if (jobType == MapReduceJob.POST_ESTIMATION) {
                ((GLEMRResult)result).computeAfterMR();
            }
            // The map form with the key "1" is what
            // `RecordChannelHelper.generateCustomRecordChannelMultiChunks` receives in
            // `getRecordChannels`. For POST_ESTIMATION, `computeAfterMR` has already run on the
            // merged result before it is stored here.
            reducerResult = new HashMap<String, ACSerializable>();
            reducerResult.put("1", result);
        } else {
            // Reached when there were no mapper records or when every record was read as null. The
            // output traversal then reports no channel.
            reducerResult = null;
        }

    }

    private ACSerializable getMapResult(Record keyedRecord) {
        ACSerializable result = null;
        String jobName = "";
        // Reset on each call so that only the model-selection cases below can leave the flag true.
        isModelSelect = false;
        Parameter jobParam = parameters.getParameter("jobType");
        if (jobParam != null && jobParam.getValue() != null)
            jobName = ((StringParamValue) jobParam.getValue()).getValue();

        // Defaults to false when the parameter or its value is missing. It is used only to pick
        // the result class for COMPUTE_INITIAL_VALUE_LARGEP.
        boolean hasIntercept = false;
        Parameter interceptParam = parameters.getParameter("intercept");
        if (interceptParam != null && interceptParam.getValue() != null)
            hasIntercept = ((BoolParamValue) interceptParam.getValue()).getValue();

        if(log.isDebugEnabled()){
            log.debug("Enter getMapResult jobtype:"+jobName);
        }
        MapReduceJob jobType = MapReduceJob.fromString(jobName);

        // Each job type chooses the class the record is deserialized into. MODEL_PREPARATION and
        // ADMM_MODEL_PREPARATION share `ModelPreMRResult`, and ESTIMATION and ADMM_COMPUTE_HESSIAN
        // share `EstimationMRResult`.
        switch(jobType){
            case MODEL_PREPARATION:
            case ADMM_MODEL_PREPARATION:
                result = (ModelPreMRResult) ACSerializationUtils.readObject(ModelPreMRResult.class, keyedRecord);
                break;
            case COMPUTE_INITIAL_VALUE:
                result = (InitialValueMRResult) ACSerializationUtils.readObject(InitialValueMRResult.class, keyedRecord);
                break;
            case COMPUTE_INITIAL_VALUE_LARGEP:
                // With an intercept, the large-p job reads the same `InitialValueMRResult` as
                // COMPUTE_INITIAL_VALUE. Without one, it reads `InitialValueLargePMRResult`.
                if(hasIntercept)
                    result = (InitialValueMRResult) ACSerializationUtils.readObject(InitialValueMRResult.class, keyedRecord);
                else
                    result = (InitialValueLargePMRResult) ACSerializationUtils.readObject(InitialValueLargePMRResult.class, keyedRecord);
                break;
            case LINEAR_REGRESSION:
                result = (LinearRegMRResult) ACSerializationUtils.readObject(LinearRegMRResult.class, keyedRecord);
                break;
            case ESTIMATION:
            case ADMM_COMPUTE_HESSIAN:
                result = (EstimationMRResult) ACSerializationUtils.readObject(EstimationMRResult.class, keyedRecord);
                break;
            case POST_ESTIMATION:
                result = (PostEstimationResult) ACSerializationUtils.readObject(PostEstimationResult.class, keyedRecord);
                break;
            case POST_DEVIANCE_PEARSON:
                result = (PostDeviancePearsonResult) ACSerializationUtils.readObject(PostDeviancePearsonResult.class, keyedRecord);
                break;
            case INNER_SCORE:
                result = (InnerScoreMRResult) ACSerializationUtils.readObject(InnerScoreMRResult.class, keyedRecord);
                break;
            // The three model-selection cases set the flag, so `runReduer` merges their results
            // through `ModelSelectMRResult`; every other case is merged through `GLEMRResult`.
            case MODELSELECTION_PRESAMPLE:
                result = (PreSampleMRResult) ACSerializationUtils.readObject(PreSampleMRResult.class, keyedRecord);
                isModelSelect = true;
                break;
            case MODELSELECTION_FETCHDATA_WITHOUTSAMPLE:
                result = (ModelSelectFetchDataMRResult) ACSerializationUtils.readObject(ModelSelectFetchDataMRResult.class, keyedRecord);
                isModelSelect = true;
                break;
            case MODELSELECTION_SELECTION:
                result = (DistLinkFuncMRResult) ACSerializationUtils.readObject(DistLinkFuncMRResult.class, keyedRecord);
                isModelSelect = true;
                break;
            case FINDLU_FOR_TWEEDIE:
                result = (FindLUForTweedie) ACSerializationUtils.readObject(FindLUForTweedie.class, keyedRecord);
                break;

            // A job type not listed here returns null. `runReduer` then treats each record as the
            // first one, its result stays null, and no output channel is produced.
            default:
                break;
        }
        return result;
    }
}
