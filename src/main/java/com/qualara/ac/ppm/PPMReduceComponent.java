/*
 * Runs the reduce step of a map-reduce job inside the analytic framework. init reads the job type,
 * setInputData pulls mapper output and optional shared data from the input channels and reduces
 * them, and getRecordChannels hands the stored results back as one channel. Calls must come in
 * that order: setInputData does nothing unless init has set the state to Initialized, and the
 * results map stays null until a reduce finishes. Fit-regression jobs are merged here directly,
 * while every other job type goes through a reducer built by the factory.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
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

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * implement of AC's reduce component
 * 
 * 
 */
@SuppressWarnings("all")
public class PPMReduceComponent implements AnalyticComponent, Progressable, RecordProducer {
    private static final Logger log = Logger.getLogger(PPMReduceComponent.class);

    /**
     * Moves from Loaded to Initialized in init, then to Running and finally Finished or Failed in
     * setInputData; cancel sets Canceled.
     */
    private State state = State.Loaded;
    /**
     * Set to 0.1 once the input channels are sorted and to 1.0 after a successful reduce.
     */
    private float progress = 0.0f;
    private String jobName;
    private Parameters parameters;
    /**
     * Null until setInputData completes; getRecordChannels reads it at the moment its channel is
     * requested.
     */
    private Map<String, ACSerializable> redResults;

    /**
     * Only records the state, so a later setInputData call does nothing because it requires
     * Initialized.
     */
    public void cancel() {
        log.info("cancel");
        this.state = State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Yields exactly one channel: the first next() flips hasNext to false, and the channel
        // wraps whatever redResults holds at that call.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", redResults);
            }
        };
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("ppm", "ppm_reducer", "reducer component of PPM engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        this.parameters = paras;
        ParamParser parser = ParamParser.getParser(parameters);
        // The jobType parameter selects the reduce logic later in setInputData.
        this.jobName = parser.getString("jobType");

        this.state = State.Initialized;
        log.debug("jobName: " + jobName);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // container not supported;
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Makes the reduce run once per init; a repeated call sees Running, Finished or Failed and
        // returns without work.
        if (this.state == State.Initialized) {
            this.state = State.Running;

            try {
                RecordIterator mapperResultsIter = null;
                DataInput sharedData = null;

                // Custom channels are removed first, and each remaining channel is sorted by its
                // name.
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel.getRecordIterator();
                    if ("redSharedDataChannel".equals(name)) {
                        // Only the first record of the shared-data channel is read and turned into
                        // a DataInput.
                        sharedData = PPMUtils.createDataInput(recordIter.next());
                    } else { // mapperResult
                        // Every channel not named as shared data counts as mapper output, so with
                        // several such channels the last one seen wins.
                        mapperResultsIter = recordIter;
                    }
                }

                this.progress = 0.1f;

                // call the basic functionality
                if (MapReduceJob.fromString(jobName) == MapReduceJob.FIT_REGRESSION) {
                    // This path skips the factory and ignores the shared data.
                    this.redResults = runFitRegression(mapperResultsIter);
                } else {
                    Reducer reducer = PPMMapReduceFactory.createReducer(jobName);

                    // sharedData stays null when no shared-data channel arrived.
                    reducer.initReducer(this.parameters, null, sharedData);
                    reducer.mergeMapperResults(mapperResultsIter);

                    this.redResults = reducer.getReduceResults();
                }

            } catch (ACException e) {
                this.state = State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                // The state is marked Failed before rethrowing, so later setInputData calls do
                // nothing.
                throw e;
            } catch (Exception e) {
                this.state = State.Failed;
                log.error("Set input data error: " + e);
                // Any other exception is wrapped with the generic unknown-error message so callers
                // only see ACException.
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }

            // Reached only when no exception was thrown.
            this.progress = 1.0f;
            this.state = State.Finished;
        }

    }

    // special implement of fitting regression procedure
    // should return only 1 content for fitting regression
    protected Map<String, ACSerializable> runFitRegression(RecordIterator reducerResultsIter) {
        FitRegressionResult finalResult = null;
        // The argument is the mapper-output iterator; custom records are stripped before the
        // values are decoded.
        RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResultsIter);

        while (newIterator.hasNext()) {
            Record record = newIterator.next();
            FitRegressionResult mapResult = ACSerializationUtils.readObject(FitRegressionResult.class, record);
            // The first decoded result becomes the accumulator and later ones merge into it: for
            // records A, B and C the result is A after A.merge(B) and A.merge(C).
            if (finalResult == null) {
                finalResult = mapResult;
            } else {
                finalResult.merge(mapResult);
            }
        }

        Map<String, ACSerializable> reducerResult = new HashMap<String, ACSerializable>();
        // With no records the map stays empty rather than holding a null under "1".
        if (finalResult != null) {
            reducerResult.put("1", finalResult);
        }

        return reducerResult;
    }

    /**
     * No resources are held here, so nothing is released.
     */
    @Override
    public void release() {
        // generally this method is empty.
    }
}
