/*
 * Directs a two-pass run: first count the input records, then sample so that about samplingCount
 * records remain. setDataModel must come before init, because init reads the model's record counts
 * when the record-count parameter is true. A known count sets samplingRatio straight away and
 * skips the count pass. Otherwise getExecutionPlan returns the aggregate count plan, and
 * postAnalyze reads its result and fixes the ratio. The next getExecutionPlan returns the map-only
 * sampling plan and marks the run finished. samplingRatio being null is the shared signal that a
 * count is still needed.
 */
package com.qualara.ac.countAndSample;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostOperationsAssist;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.IntVal;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 *
 * The count and sample director will produce an execution plan that first
 * performs a record count and then uses the results to compute a sampling
 * ratio such that approximately {samplingCount} records are selected for
 * analysis in the following plan.
 *
 * The initial plan runs the Aggregate component with the "count" function
 * on the input dataset to obtain a count for the entire input dataset.
 *
 * The second plan creates a sampling plan where the sampling
 * ratio is calculated as samplingCount/(count of records from previous
 * plan).
 *
 */
public class CountAndSamplePlanDirector implements IterativeExecutionDirector, DataModelConsumer, PostOperationsAssist {
    private static final Logger log = Logger.getLogger(CountAndSamplePlanDirector.class);

    /**
     * Parameter names, which must match what init reads and what the descriptor declares.
     */
    protected static final String SAMPLING_COUNT = "samplingCount";
    protected static final String RANDOM_SEED = "randomSeed";
    protected static final String USE_RECORD_COUNTS_IF_AVAILABLE = "useRecordCountsIfAvailable";

    /**
     * Set when the sampling plan is handed out; finished() and canPiggyback() both report it.
     */
    private boolean samplingIsComplete = false;

    private Long seed = null;
    private Long samplingCount = null;
    /**
     * Null until a record count is known, from either the data model or the count pass.
     */
    private Double samplingRatio = null;

    private DataModel dataModel;



    @Override
    public DirectorDescriptor getDescriptor() {
        return new DirectorDescriptor() {

            @Override
            public String getDescription() {
                return "Count and sample director";
            }

            @Override
            public String getVendor() {
                return "ibm";
            }

            @Override
            public String getCopyright() {
                return null;
            }

            @Override
            public String getVersion() {
                return "0.1";
            }

            @Override
            public Parameters getSupportedParameters() {
                // init casts samplingCount and randomSeed to IntParamValue and the record-count
                // flag to BoolParamValue, so the declared types must stay in step with it.
                return new Parameters(
                        new ExpectParam(
                                SAMPLING_COUNT,
                                new ExpectIntParam() {{ minValue = 0L; greaterThanOrEquals = false; }},
                                false),
                        new ExpectParam(
                                RANDOM_SEED,
                                new ExpectIntParam(),
                                false),
                        new ExpectParam(
                                USE_RECORD_COUNTS_IF_AVAILABLE,
                                new ExpectBoolParam(false),
                                true));
            }

            @Override
            public String getDirectorId() {
                return "director";
            }

            @Override
            public String getModuleId() {
                return "countAndSample";
            }
        };
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        Parameter samplingCountParam = parameters.getParameter(SAMPLING_COUNT);
        // Both values are read without null checks, so both parameters must be supplied.
        samplingCount = ((IntParamValue)samplingCountParam.getValue()).getValue();

        Parameter randomSeedParam = parameters.getParameter(RANDOM_SEED);
        seed = ((IntParamValue)randomSeedParam.getValue()).getValue();

        Parameter useRecordCountsParam = parameters.getParameter(USE_RECORD_COUNTS_IF_AVAILABLE);
        // The flag may be absent or hold no value. In that case samplingRatio stays null and the
        // count pass runs.
        if (useRecordCountsParam != null && useRecordCountsParam.getValue() != null) {
            boolean useRecordCounts = ((BoolParamValue)useRecordCountsParam.getValue()).getValue();
            if (useRecordCounts) {
                log.debug("Checking for record count information in the datamodel");
                // Only a non-negative unweighted count is used. longValue truncates it, so 99.7
                // becomes 99.
                if (dataModel.getRecordCounts() != null &&
                        dataModel.getRecordCounts().getUnweightedCounts() != null &&
                        dataModel.getRecordCounts().getUnweightedCounts() >= 0.0) {
                    log.debug("Found RecordCount with value: " + dataModel.getRecordCounts().getUnweightedCounts().longValue());
                    computeSamplingRatio(dataModel.getRecordCounts().getUnweightedCounts().longValue());
                }
            }
        }
    }



    @Override
    public ExecutionPlan getExecutionPlan() {
        // No ratio yet means the records must be counted first.
        if (samplingRatio == null) {
            return makeAggregatePlan();
        }

        // The flag is set before the plan is returned, so finished() is true as soon as the
        // sampling plan has been issued.
        samplingIsComplete = true;
        return makeSamplingPlan();
    }

    private DelegateExecutionPlan makeAggregatePlan() {
        // Delegates to the aggregate module with a single count output; postAnalyze reads that
        // count. It declares no input containers.
        DelegateExecutionPlan aggregatePlan = new DelegateExecutionPlan() {

            @Override
            public String getModuleId() {
                return  "aggregate";
            }

            @Override
            public String getDirectorId() {
                return "director";
            }

            @Override
            public Parameters getParameters() {
                return new Parameters(
                        new Parameter("output", new ListParamValue(new ParamValue[] {
                                new StructParamValue(Parameter.makeStringParam("function", "count"))
                        }))
                );
            }

            @Override
            public ContainerChannel getInputContainers() {
                return null;
            }

        };

        return aggregatePlan;
    }

    private ExecutionPlan makeSamplingPlan() {

        // Map-only plan: each map stream runs the samplingModel component with the computed ratio
        // and seed, and connects its output to the application. There is no reduce stream.
        DataParallelPlan samplingPlan = new DataParallelPlan() {

            @Override
            public ExecutionStream getMapStream() {
                return new ExecutionStream(
                        new Components(new StreamComponent() {{
                            id = "0";
                            componentId = "samplingModel";
                            moduleId = "samplingComponent";
                            parameters = new Parameters(
                                    new Parameter("samplingRatio", new RealParamValue(samplingRatio)),
                                    new Parameter("randomSeed", new IntParamValue(seed))
                            );
                        }}),
                        new DataConnections().connect("0", "application"),
                        null);
            }

            @Override
            public ExecutionStream getReduceStream() {
                return null;
            }

        };

        return samplingPlan;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        // Acts only after the count pass. When the ratio came from the data model, or after the
        // sampling pass, the results pass through unchanged.
        if (samplingRatio == null) {
            long recordCount;
            Iterator<DirectorExecutionResults.Result> resultsIterator = previousResults.iterator();
            if (resultsIterator.hasNext()) {
                RecordIterator iterator = resultsIterator.next().asRecordChannel().getRecordIterator();
                if (iterator.hasNext()) {
                    // The count is the first field of the first record of the first result, cast
                    // to IntVal. A missing result or an empty result counts as 0.
                    recordCount = ((IntVal)iterator.next().getField(0)).getVal();
                } else {
                    recordCount = 0;
                }
            } else {
                recordCount = 0;
            }
            computeSamplingRatio(recordCount);
        }
        return previousResults;
    }

    private void computeSamplingRatio(long recordCount) {
        // Examples: a count of 1000 with samplingCount 250 gives 0.25; samplingCount 2000 caps the
        // ratio at 1.0; a count of 0 gives 0.0.
        if (recordCount > 0 && samplingCount < recordCount) {
            samplingRatio = (double)samplingCount / (double)recordCount;
            log.debug("Sampling Ratio = " + samplingCount + " / " + recordCount + " = " + samplingRatio);
        } else if (recordCount > 0) {
            samplingRatio = 1.0d;
            log.debug("Sampling Ratio = 1.0 (samplingCount = " + samplingCount + ", count = " + recordCount);
        } else {
            samplingRatio = 0.0d;
            log.debug("Sampling Ratio = 0.0 (samplingCount = " + samplingCount + ", count = " + recordCount);
        }
    }

    @Override
    public boolean finished() {
        return samplingIsComplete;
    }

    @Override
    public int getNumIterationsHint() {
        // Two iterations, count then sample. When the count comes from the data model, only the
        // sampling plan is issued.
        return 2;
    }

    @Override
    public boolean canPiggyback() {
        // Allowed only once the sampling plan has been issued, matching finished().
        return samplingIsComplete;
    }
}
