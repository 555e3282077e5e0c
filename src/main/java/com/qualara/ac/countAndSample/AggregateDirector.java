/*
 * Plans a two-stage record count: the map stream runs the count component in plain mode on each
 * data partition, and the reduce stream runs the same component with merge on, so the partition
 * counts are added into one record whose field 0 is the total. The director keeps no state: init
 * only logs and postAnalyze passes the results through unchanged.
 */
package com.qualara.ac.countAndSample;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import org.apache.log4j.Logger;

/**
 * The "aggregate" director that the count and sample director delegates its counting pass to. It
 * gives the "count" function only: a map/reduce plan whose mappers count their records and whose
 * reducer adds the counts up, giving one record whose field 0 is the record count.
 */
public class AggregateDirector implements ExecutionDirector {
    private static final Logger log = Logger.getLogger(AggregateDirector.class);

    /**
     * Names of the supported list parameter and of the member inside each of its structs.
     */
    protected static final String OUTPUT = "output";
    protected static final String FUNCTION = "function";

    @Override
    public DirectorDescriptor getDescriptor() {
        return new DirectorDescriptor() {

            @Override
            public String getDescription() {
                return "Aggregate director (count)";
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
                // Describes a list of output structs, each with a function string that takes
                // "count"; init does not read these parameters, so the plan always counts.
                return new Parameters(
                        new ExpectParam(OUTPUT, new ExpectListParam(new ExpectStructParam(
                                new ExpectParam(FUNCTION, new ExpectStringParam("count", "count"), false))), false));
            }

            @Override
            public String getDirectorId() {
                return "director";
            }

            @Override
            public String getModuleId() {
                // The same module id as AggregateCountComponent, the module that countStream names
                // for its component.
                return AggregateCountComponent.MODULE_ID;
            }
        };
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        log.debug("Init director : " + getClass().getName());
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Map and reduce both come from countStream and differ only in the merge flag, so the INT
        // field 0 of the map records is what the reduce side adds up.
        return new DataParallelPlan() {

            @Override
            public ExecutionStream getMapStream() {
                return countStream(false);
            }

            @Override
            public ExecutionStream getReduceStream() {
                return countStream(true);
            }
        };
    }

    /**
     * @param merge whether the stream adds up the counts of its input records, or counts them
     */
    private static ExecutionStream countStream(final boolean merge) {
        // A stream of one component with id "0", whose output is connected to "application" as the
        // stream's result; the third argument is left null.
        return new ExecutionStream(
                new Components(new StreamComponent() {{
                    id = "0";
                    componentId = AggregateCountComponent.COMPONENT_ID;
                    moduleId = AggregateCountComponent.MODULE_ID;
                    // The flag reaches the component as a BoolParamValue, which
                    // AggregateCountComponent.init reads back into its merge mode.
                    parameters = new Parameters(new Parameter(AggregateCountComponent.MERGE, new BoolParamValue(merge)));
                }}),
                new DataConnections().connect("0", "application"),
                null);
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        // The results are returned as they are; the reducer's single record already holds the
        // total count.
        return results;
    }
}
