/*
 * Drives the PPM engine as a fixed chain of map-reduce jobs, one per iteration of the framework
 * loop. Each iteration runs getExecutionPlan for the current job, then postAnalyze with the
 * reducer output. postAnalyze feeds that output to the Controller through consumeReduderResults
 * and moves mrJob to the next job. init must succeed first, since it builds the Controller that
 * every later call uses and it sets the Initialized state that postAnalyze checks. After
 * POST_ESTIMATION is consumed, the state becomes Finished, the controller exports, and finished()
 * reports true.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.BlockArrayInputStream;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.ac.ppm.base.PPMMessageService;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.Controller;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.ac.ppm.settings.SettingParser;
import com.qualara.ac.ppm.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PPMIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {

    /**
     * Used as the iteration hint and also as a flag. It is 8 for the base chain (missing
     * detecting, fit regression, fit AR, estimate covariance, refit AR, refit regression,
     * training, post estimation) and becomes 9 when a MODEL_TEST job is added to that chain.
     */
    private int totalMRjobs = 8;
    private static final Logger log = Logger.getLogger(PPMIterativeExecutionDirector.class);
    private ACMRJobsLog acLog = new ACMRJobsLog();
    private ACConstants.State state = ACConstants.State.Loaded;
    private DirectorContext context;
    private DataModel dataModel;
    private Controller controller;
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	/**
	 * The job whose plan is issued next and whose reducer output postAnalyze consumes next; the
	 * chain always starts with missing-value detection.
	 */
	private MapReduceJob mrJob = MapReduceJob.MISSING_DETECTING;

    @Override
    public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("ppm", "ppm", "iterative director component of PPM engine", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parametersInput, DirectorContext contextInput) {
        context = contextInput;
        MutableParameters parameters = new MutableParameters(parametersInput);
        try {
            PPMMessageService.getIntance().setMessageService(context.getMessageService());
            // dataModel comes from setDataModel, so that call has to come before init for the var
            // list to be built from a real model.
            VarList varList = VarListHelper.createVarList(dataModel, parameters);
            SettingParser settingParser = new SettingParser(varList, parameters, true);
            PPMSettings settings = settingParser.parse();
            controller = new Controller(context.getContainerService(), outputContainers,
                    context.getApplicationInfo(), dataModel, settings, varList, parameters);
            state = State.Initialized;
        } catch (ACException e) {
            state = State.Failed;
            log.error("Error occured while initializing: " + e);
            throw e;
        } catch (Exception ex) {
            state = State.Failed;
            log.error("Unknown error occured while initializing: " + ex);
            throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        acLog.startMRJob(mrJob.toString());
        // Records the current job name in the controller parameters under "jobType"; the mapper
        // component reads a parameter of this name to choose its job.
        controller.getParameters().setParameter(Parameter.makeStringParam("jobType", mrJob.toString()));
        ExecutionPlan result = controller.getExecutionPlan(mrJob);
        return result;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        try {
            // Also catches the Finished state, so any call after POST_ESTIMATION returns null and
            // does no further work.
            if (state != State.Initialized) {
                return null;
            }
            RecordIterator reducerResultIterator = null;
            Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
            // Only the first result is read; any further results are ignored. With no result at
            // all, the director fails with RECORD_CHANNEL_ERROR.
            if (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                reducerResultIterator = result.asRecordChannel().getRecordIterator();
                acLog.endOfMRComputation();
                // Runs before the switch because consumeReduderResults branches on the job that
                // just finished, not on the next one.
                consumeReduderResults(reducerResultIterator);
                acLog.endOfContoller();

                switch (mrJob) {
                case MISSING_DETECTING: // missing values handling
                    mrJob = MapReduceJob.FIT_REGRESSION;
                    break;
                case FIT_REGRESSION: // mr to fit regression model
                    // Decided here, right after the regression fit has been consumed, so the 9-job
                    // count is already in place when REFIT_REGRESSION checks it.
                    if (controller.isModelTestJob()) {
                        totalMRjobs = 9;
                    }
                    mrJob = MapReduceJob.FIT_AR_MODEL;
                    break;
                case FIT_AR_MODEL:
                    mrJob = MapReduceJob.ESTIMATE_COVARIANCE;
                    break;
                case ESTIMATE_COVARIANCE:
                    mrJob = MapReduceJob.REFIT_AR_MODEL;
                    break;
                case REFIT_AR_MODEL:
                    mrJob = MapReduceJob.REFIT_REGRESSION;
                    break;
                case REFIT_REGRESSION:
                    if (totalMRjobs == 9) {
                        mrJob = MapReduceJob.MODEL_TEST;
                        break;
                    }
                    mrJob = MapReduceJob.TRAINING_INST;
                    break;
                case MODEL_TEST:
                    mrJob = MapReduceJob.TRAINING_INST;
                    break;
                case TRAINING_INST:
                    mrJob = MapReduceJob.POST_ESTIMATION;
                    break;
                // POST_ESTIMATION lands here and mrJob stays unchanged; the state was already set
                // to Finished during consumption.
                default:
                    break;
                }
            } else {
                state = State.Failed;
                log.error("no reducer result in postAnalyze()");
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
            return previousResults;
        } catch (ACException e) {
            state = State.Failed;
            log.error("Error occured while post analyzing: " + e);
            throw e;
        } catch (Exception ex) {
            state = State.Failed;
            log.error("Unknown error occured while post analyzing: " + ex);
            throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public ContainerChannel getContainerChannel() {
        return PPMUtils.createOutContainerChannel(outputContainers);
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
        if (this.dataModel == null) {
            log.info("Input datamodel object is null");
        }
    }

    @Override
    public boolean finished() {
        // The job log is dumped on every finished() call that sees the Finished state, not just on
        // the first one.
        if (state == State.Finished) {
            acLog.dumpLogInfo();
        }
        return state == State.Finished;
    }

    @Override
    public int getNumIterationsHint() {
        return totalMRjobs;
    }

    /**
     * Turns the reducer records for the current job into one finalizer result and passes it to the
     * controller. The method takes one of three routes: fit regression merges through PPMUtils,
     * model test deserializes the result by hand, and every other job uses a finalizer from the
     * factory. When the job is POST_ESTIMATION, it also ends the run.
     */
    private void consumeReduderResults(RecordIterator iter) throws IOException {
        ACSerializable finalizerResult = null;
        if (mrJob == MapReduceJob.FIT_REGRESSION) {
            finalizerResult = PPMUtils.mergeFitRegResults(iter);
            controller.consumeFinalizerResult(mrJob, finalizerResult);
        } else if (mrJob == MapReduceJob.MODEL_TEST) {
            // The result object is built from the map shared data and its effect indices, and is
            // then filled in from the bytes the reducer produced.
            ModelTestTypeIIISharedData sd = (ModelTestTypeIIISharedData) controller.getMapSharedData(mrJob);
            finalizerResult = new ModelTestTypeIIIMRResult(sd, new ModelEffectsTypeIIIList(controller
                    .getEffectIndex(sd.getModelEffect())));

            // Get result from the first record of record iter.
            RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iter);
            // Only the first record is read, so the whole serialized result has to fit in that one
            // record's fields.
            Record keyedRecord = newIterator.next();
            int numFields = keyedRecord.getNumFields();
            ArrayList<byte[]> buffers = new ArrayList<byte[]>(numFields);
            for (int i = 0; i < numFields; i++) {
                DataVal dataVal = keyedRecord.getField(i);
                // Non-opaque fields are skipped, and the byte arrays of the opaque fields are
                // joined in field order to form one stream.
                if (dataVal.getDataType() == DataType.OPAQUE) {
                    ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
                    buffers.add(byteBuff.array());
                }
            }

            DataVal val = keyedRecord.getField(0);
            // Checked after the buffers are collected; a record whose first field is not opaque is
            // rejected with SERIALIZATION_ERROR.
            if (DataType.OPAQUE != val.getDataType()) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
            }
            BlockArrayInputStream inStream = new BlockArrayInputStream(buffers);
            DataInput dataInput = new DataInputStream(inStream);
            finalizerResult.readObject(dataInput);
            controller.consumeFinalizerResult(mrJob, finalizerResult);
        } else {
            Finalizer finalizer = PPMMapReduceFactory.createFinalizer(mrJob.toString());
            // The finalizer is set up with the controller's parameters and var list, and null is
            // passed as its third argument.
            finalizer.initFinalizer(controller.getParameters(), controller.getVarList(), null);

            finalizer.mergeReducerResults(iter);
            controller.consumeFinalizerResult(mrJob, finalizer.getFinalizerResult());
        }
        // Export comes only after the last job's result has been consumed, and Finished makes
        // postAnalyze return null from here on.
        if (mrJob == MapReduceJob.POST_ESTIMATION) {
            state = State.Finished;
            controller.export();
        }
    }
}
