/*
 * Describes a data-parallel range job whose input is read from a given list of sources.
 * getMapStream and getReduceStream each build a one-component ExecutionStream, named by the
 * parser's regular data stream name. The map stream runs range_mapper and the reduce stream runs
 * range_reducer, both from module "stemdp" with the raw parameters, and each links component "0"
 * to "application". The hints leave the mapper count open and ask for a single reducer, and
 * readDataFromInputs hands back the sources as given.
 */
package com.qualara.ac.stemdp.stemdp.range;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

public class RangeMultiSourcePlan implements DataParallelPlan, JobDimension, IterationDataPointer {

    private StemdpParamParser paramParser;
    /**
     * Passed unchanged to the components of both streams.
     */
    protected Parameters rawParameters;
    private IterationDataPointer.Source[] sources;

    public RangeMultiSourcePlan(
            StemdpParamParser parser, Parameters parameters,
            IterationDataPointer.Source[] sources) {
        rawParameters = parameters;
        this.paramParser = parser;
        this.sources = sources;
    }

    @Override
    public ExecutionStream getMapStream() {
        // The stream name is fetched from the parser on each call rather than cached.
        String streamName = this.paramParser.getRegularDataStreamName();
        return new ExecutionStream(
                streamName,
                new Components(new StreamComponent() {

                    {
                        // Must match the "0" passed to connect below, which links this component
                        // to "application".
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
        String streamName = this.paramParser.getRegularDataStreamName();
        return new ExecutionStream(
                streamName,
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
    public Integer getNumMappersHint() {
        // Null gives no mapper count and leaves the choice to the framework.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // A single reducer fits RangeReduceComponent, which merges everything it receives into one
        // result.
        return 1;
    }

    @Override
    public IterationDataPointer.Source[] readDataFromInputs() {
        // Returns the array given to the constructor itself, not a copy.
        return this.sources;
    }

}
