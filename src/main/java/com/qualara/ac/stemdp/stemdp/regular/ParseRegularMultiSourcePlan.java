/*
 * Describes the regular data job to the framework as a data-parallel plan. Both the map stream and
 * the reduce stream are one-component streams that differ only in component ID. The reducer hint
 * comes from the location count found by an earlier time range pass, and the sources given at
 * construction are the job's input.
 */
package com.qualara.ac.stemdp.stemdp.regular;

import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

/**
 * Plan of the regular data job: regular_mapper gives each record of the sources its time index,
 * keyed by its location, and regular_reducer orders the records of each location by time.
 */
public class ParseRegularMultiSourcePlan implements DataParallelPlan, JobDimension, IterationDataPointer {

	private final StemdpParamParser paramParser;
	protected Parameters rawParameters;
	private final Source[] sources;
	private final RangeTimeFieldResult rangeTimeResult;

	public ParseRegularMultiSourcePlan(StemdpParamParser parser, Parameters parameters, Source[] sources,
			RangeTimeFieldResult rangeTimeResult) {
		this.paramParser = parser;
		this.rawParameters = parameters;
		this.sources = sources;
		this.rangeTimeResult = rangeTimeResult;
	}

	/**
	 * Builds a stream named after the regular data stream setting. It holds a single stemdp
	 * component with ID "0" that receives the raw parameters, and its output is connected to
	 * "application".
	 */
	private ExecutionStream stream(final String component) {
		return new ExecutionStream(paramParser.getRegularDataStreamName(), new Components(new StreamComponent() {
			{
				id = "0";
				componentId = component;
				moduleId = "stemdp";
				parameters = rawParameters;
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream("regular_mapper");
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream("regular_reducer");
	}

	@Override
	public Integer getNumMappersHint() {
		// null gives no hint, so the framework decides the number of mappers.
		return null;
	}

	/**
	 * One reducer a location.
	 */
	@Override
	public Integer getNumReducersHint() {
		// Without a range result, no hint is given. Otherwise there is one reducer for each
		// distinct location and never fewer than one; for example, 5 keys give 5 reducers and 0
		// keys give 1.
		return rangeTimeResult == null ? null : Math.max(1, rangeTimeResult.getGeoKeySet().size());
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}
}
