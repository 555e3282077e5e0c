/*
 * Describes one data parallel growing job to the director: a map stream and a reduce stream, each
 * holding a single srf component, the shared data both stages receive, and a reducer count hint.
 * The two streams differ only in component id. The capacity list is held by reference and read
 * each time the hint is requested, so entries put into it after construction, such as by the
 * environment plan, take effect.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.List;

/**
 * Plan of a data parallel tree growing job: mappers gather split statistics over their parts of the
 * data, and reducers grow each tree by one level. Both get the same shared data; the number of
 * reducers is the first entry of the director's capacity list.
 */
public class NormalTreeGrowPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension {

	private final MutableParameters parameters;
	private final NormalTreeGrowSharedData sharedData;
	private final List<Integer> maxReducerCap;

	public NormalTreeGrowPlan(MutableParameters parameters, NormalTreeGrowSharedData sharedData,
			List<Integer> maxReducerCap, List<ReadableContainer> containers) {
		this.parameters = parameters;
		this.sharedData = sharedData;
		this.maxReducerCap = maxReducerCap;
	}

	/**
	 * Each stream has one component with local id "0", connected to the "application" endpoint and
	 * given this plan's parameters.
	 */
	private ExecutionStream stream(final String component) {
		Components components = new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "srf";
				componentId = component;
				parameters = NormalTreeGrowPlan.this.parameters;
			}
		});
		return new ExecutionStream(components, new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream("srf_mapper");
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream("srf_reducer");
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// A missing or empty list gives 1; otherwise the first entry is raised to at least 1, so 0
		// becomes 1 and 4 stays 4.
		return maxReducerCap == null || maxReducerCap.isEmpty() ? 1 : Math.max(1, maxReducerCap.get(0));
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// Mappers and reducers receive the same shared data object, serialized under different
		// channel names.
		return SRFUtility.generateSharedData("mapSharedDataChannel", sharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return id("srf_mapper");
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		return SRFUtility.generateSharedData("redSharedDataChannel", sharedData);
	}

	@Override
	public ComponentId getReducerTargetComponent() {
		return id("srf_reducer");
	}

	/**
	 * Builds the target component identity in module srf for either stage from the given component
	 * id.
	 */
	private static ComponentId id(final String component) {
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return "srf";
			}

			@Override
			public String getComponentId() {
				return component;
			}
		};
	}
}
