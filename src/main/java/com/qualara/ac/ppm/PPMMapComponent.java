/*
 * Runs the map side of one PPM job in a single task. init stores the task id in the parameters.
 * setInputData splits the input channels into shared data and the data records, builds the var
 * list and settings from the data model, and reads the job name from "jobType". getRecordChannels
 * then produces the map output for that job. It computes fit regression itself in runFitRegression
 * and hands every other job to PPMMapReduceFactory. setInputData does work only once, from the
 * Initialized state.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.ac.ppm.settings.SettingParser;
import com.qualara.ac.ppm.settings.SupportedParameters;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PPMMapComponent implements AnalyticComponent, Progressable,
        RecordProducer, MultiDataPass {

    private static final Logger log = Logger.getLogger(PPMMapComponent.class);
    private State state = State.Loaded;
    private float progress = 0;
    private MutableParameters parameters;
    private VarList varList;
    private PPMSettings settings;
    private String jobName;
    /**
     * Defaults to 1 when the context has no "task.id" property; it also becomes the key of the
     * fit-regression mapper result.
     */
    private int taskId = 1;
    /**
     * Both fields are left null when no matching channel arrives, and getRecordChannels passes
     * them on as they are.
     */
    RecordIterator dataIter = null;
    DataInput sharedData = null;

    @Override
    public void cancel() {
        // After cancel, setInputData returns at once because the state is no longer Initialized.
        state = State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // The job name is read in setInputData, so that call must come before this one; any job
        // other than FIT_REGRESSION goes to the generic factory path.
        if (MapReduceJob.fromString(jobName) == MapReduceJob.FIT_REGRESSION) {
            return PPMMapReduceFactory.createFitRegMapOutput(runFitRegression(
                    sharedData, dataIter));
        }
        return PPMMapReduceFactory.createMapOutput(dataIter, sharedData,
                varList, parameters, MapReduceJob.fromString(jobName));
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("ppm", "ppm_mapper",
				"mapper component of PPM engine",
				SupportedParameters.getSupportedParameters());
	}

    @Override
    public void init(ComponentContext context, Parameters paras) {
        Integer idValue = context.getProperties().getInt("task.id");
        if (idValue != null) {
            taskId = idValue.intValue();
        }
        parameters = new MutableParameters(paras);
        // Copies the task id into the parameters under "taskID" so that code reading the
        // parameters can see it.
        parameters.setParameter(Parameter.makeIntParam("taskID", taskId));
        state = State.Initialized;
        log.debug("taskId: " + taskId);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> channels) {
        // A guard that makes setInputData run once: a second call, or a call before init or after
        // cancel, does nothing.
        if (state == State.Initialized) {
            state = State.Running;
        } else {
            return;
        }

        try {
            dataIter = null;
            sharedData = null;

            Traversable<RecordChannel> iter = AFUtils
                    .filterOutCustomRecordChannels(channels);
            while (iter.hasNext()) {
                RecordChannel recordChannel = iter.next();
                String name = recordChannel.getName();
                RecordIterator recordIter = recordChannel.getRecordIterator();
                // Only the first record of the shared-data channel is read; it becomes the
                // DataInput that the mapper results are built from.
                if ("mapSharedDataChannel".equals(name)) {
                    this.sharedData = PPMUtils.createDataInput(recordIter
                            .next());
                } else {
                    // Every other channel is taken as data; if there are several, the last one
                    // decides dataIter, varList and settings.
                    this.dataIter = recordIter;
                    DataModel dataModel = recordChannel.getDataModel();
                    this.varList = VarListHelper.createVarList(dataModel,
                            parameters);
                    SettingParser settingParser = new SettingParser(varList,
                            parameters);
                    this.settings = settingParser.parse();
                    // Location and time fields get the input role before any mapping runs on this
                    // var list.
                    PPMUtils
                            .changeLocationTimeFieldsRoleToInput(varList,
                                    settings);
                }
            }
            progress = 0.1F;
            ParamParser parser = ParamParser.getParser(this.parameters);
            // Read after the channel loop, from the parameters that the director's execution plan
            // supplied.
            this.jobName = parser.getString("jobType");
            log.debug("jobName: " + this.jobName);

        } catch (ACException ex) {
            this.state = State.Failed;
            log.error("Error occurred:" + ex + "Error message:"
                    + ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            this.state = State.Failed;
            log.error("Set input data error: " + ex);
            throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
        }
        // Reached only when the try block succeeds, since both catch paths throw.
        progress = 1.0F;
        state = State.Finished;
    }

    @Override
    public void release() {
    }

    /**
     * Builds one FitRegressionResult from the shared data and updates it with the records that
     * pass the var-list filter. It returns a single-entry map keyed by the task id as text, for
     * example "1" when the context gave no task id.
     */
    protected Map<String, ACSerializable> runFitRegression(
            DataInput sharedDataInput, RecordIterator recordIterator) {
        Map<String, ACSerializable> mapperResults = null;
        FitRegressionResult mapper = new FitRegressionResult(sharedDataInput);
        // Wraps the raw iterator so that the filter's counts of total and valid records can be
        // logged afterwards.
        FilterRecordIterator recIter = new FilterRecordIterator(recordIterator,
                this.varList);
        mapper.updateForIterator(recIter);

        mapperResults = new HashMap<String, ACSerializable>();
        mapperResults.put(String.valueOf(taskId), mapper);
        log.debug("fit regression mapper : setInputData()");
        log.debug("total records: " + recIter.getNTotalRecords());
        log.debug("valid records: " + recIter.getNValidRecords());
        return mapperResults;
    }
}
