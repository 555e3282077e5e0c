/*
 * Describes the same two-stage range job as RangeMultiSourcePlan, but with the stream name fixed
 * to "stemdp" and no source list. The map stream runs range_mapper and the reduce stream runs
 * range_reducer, each with the raw parameters and with component "0" wired to "application". The
 * parser argument is accepted but not kept, and setProperties only stores what it is given.
 */
package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

public class RangePlan implements DataParallelPlan, JobDimension, JobAware {

    private Parameters rawParameters = null;
    Properties properties = null;

    public RangePlan(StemdpParamParser parser, Parameters pars) {
        rawParameters = pars;
    }

    @Override
    public ExecutionStream getMapStream() {
        // The stream name is the literal "stemdp" here, unlike RangeMultiSourcePlan, which asks
        // the parser for it.
        return new ExecutionStream(
                "stemdp",
                new Components(new StreamComponent() {

                    {
                        // Must match the "0" used in connect below.
                        id = "0";
                        // key of the component within the module
                        componentId = "range_mapper";
                        moduleId = "stemdp";
                        parameters = rawParameters;
                    }
                }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return new ExecutionStream(
                "stemdp",
                new Components(new StreamComponent() {

                    {
                        id = "0";
                        // key of the component within the module
                        componentId = "range_reducer";
                        moduleId = "stemdp";
                        parameters = rawParameters;
                    }
                }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public void setProperties(Properties props) {
        this.properties = props;
    }

    @Override
    public Integer getNumMappersHint() {
        // Null leaves the number of mappers to the framework.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // One reducer, so that all map outputs are merged into a single range result.
        return 1;
    }
}
