package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

/**
 * Plan of the centroid job over the layout data: centroid_mapper gives each location its
 * coordinates, and one centroid_reducer writes the location records, their bounds and the table of
 * locations and coordinates.
 */
public class CentroidMultiSourcePlan implements DataParallelPlan, JobDimension, IterationDataPointer {

	protected Parameters rawParameters;
	private final Source[] sources;
	private final RangeTimeFieldResult rangeTimeResult;

	public CentroidMultiSourcePlan(Parameters parameters, Source[] sources, RangeTimeFieldResult rangeTimeResult) {
		this.rawParameters = parameters;
		this.sources = sources;
		this.rangeTimeResult = rangeTimeResult;
	}

	private ExecutionStream stream(final String component) {
		return new ExecutionStream("stemdp", new Components(new StreamComponent() {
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
		return stream("centroid_mapper");
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream("centroid_reducer");
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	/**
	 * One reducer, so the bounds of all locations meet.
	 */
	@Override
	public Integer getNumReducersHint() {
		return 1;
	}

	@Override
	public Source[] readDataFromInputs() {
		return sources;
	}
}
