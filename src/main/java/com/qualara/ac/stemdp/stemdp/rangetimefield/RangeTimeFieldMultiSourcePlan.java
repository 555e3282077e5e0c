/*
 * Builds a two-stage plan for the time-field range job over a fixed set of sources. The map stream
 * runs one "range_time_mapper" component and the reduce stream runs one "range_time_reducer"
 * component. Both take the raw parameters and a stream name from the parser. readDataFromInputs
 * returns the sources array given to the constructor, and the plan asks for a single reducer.
 */
package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

public class RangeTimeFieldMultiSourcePlan implements DataParallelPlan, JobDimension, IterationDataPointer {

	private StemdpParamParser paramParser;
    protected Parameters rawParameters;
    private Source[] sources;
    
    public RangeTimeFieldMultiSourcePlan(StemdpParamParser parser, Parameters parameters,Source[] sources) {
    	rawParameters=parameters;
        paramParser = parser;
        this.sources=sources;
        
    }

	@Override
	public ExecutionStream getMapStream() {
		// The map stream and the reduce stream use the same parser-supplied name.
		String streamName =  paramParser.getRegularDataStreamName();
		return new ExecutionStream(streamName,
				new Components(new StreamComponent() {
					 {
	                	// The instance initializer of the anonymous StreamComponent fills its
	                	// fields, and rawParameters is read from this plan when the stream is
	                	// built.
	                	id="0";
	                    componentId = "range_time_mapper";
	                    moduleId = "stemdp";
	                    parameters = rawParameters;
				 	}
				 }), new DataConnections().connect("0","application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		String streamName =  paramParser.getRegularDataStreamName();
		return new ExecutionStream(streamName,
				new Components(new StreamComponent() {
				{
                	id="0";
                    componentId = "range_time_reducer";
                    moduleId = "stemdp";
                    parameters = rawParameters;
			 	}
			 }), new DataConnections().connect("0","application"), null);
	}

	@Override
	public Integer getNumMappersHint() {
		// No mapper count is suggested.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// With one reducer hint, a single range_time_reducer gets every mapper output and merges
		// it into one result.
		return 1;
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}
}
