/*
 * Describes one map-reduce pass of the tcm worker. The map and reduce sides each run one component
 * of module "tcm" in a stream built the same way. Mappers get the given mapper input as shared
 * data and reducers get the variable list, each on its own channel. One reducer is asked for, and
 * when a container channel is given it is passed to both sides as the application's input
 * container.
 */
package com.qualara.ac.tcm.modeling.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * One pass of the TCM worker: the mappers (tcm:worker_mapper) get the model state as shared data
 * and read the series, one reducer (tcm:worker_reducer) gets the variables as shared data and runs
 * the pass. Both get the input containers.
 */
public class WorkerExecutionPlan implements DataParallelPlan, JobDimension, MapperSharedData, ReducerSharedData {

	private static final String MODULE = "tcm";
	private static final String MAPPER = "worker_mapper";
	private static final String REDUCER = "worker_reducer";

	private final Parameters parameters;
	private final ACSerializable mapperInput;
	private final VarList varList;
	private final ContainerChannel containerChannel;

	/**
	 * The settings argument is not kept.
	 */
	public WorkerExecutionPlan(Parameters parameters, ACSerializable mapperInput, VarList varList,
			ContainerChannel containerChannel, Settings setting) {
		this.parameters = parameters;
		this.mapperInput = mapperInput;
		this.varList = varList;
		this.containerChannel = containerChannel;
	}

	/**
	 * Builds a one-component stream. The component gets id "0", runs under the given component
	 * name with the plan's parameters, and its data is connected to "application".
	 */
	private ExecutionStream stream(String componentId) {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", componentId, MODULE, parameters)));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		// With no channel, the stream gets no input container mapping at all.
		if (containerChannel != null) {
			builder.setApplicationInputContainers(new IdMapping<ContainerChannel>() {
				{
					// Maps the channel to component id "0", the same id the component is created
					// under.
					mapId("0", containerChannel);
				}
			});
		}
		return builder.build();
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream(MAPPER);
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream(REDUCER);
	}

	@Override
	public Integer getNumMappersHint() {
		// No hint, so the number of mappers is left to the framework.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// one reducer joins the series of all mappers
		return 1;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// The mapper input is passed as shared data on the channel "mapSharedDataChannel", to the
		// component that getMapperTargetComponent names.
		return ComponentUtils.asSharedData("mapSharedDataChannel", mapperInput);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return id(MAPPER);
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		// The reducers get the variable list on a separate channel from the mappers,
		// "redSharedDataChannel".
		return ComponentUtils.asSharedData("redSharedDataChannel", varList);
	}

	@Override
	public ComponentId getReducerTargetComponent() {
		return id(REDUCER);
	}

	/**
	 * Builds a component id in module "tcm". getMapperTargetComponent and
	 * getReducerTargetComponent use it so the shared data reaches the same components that the
	 * streams run.
	 */
	private static ComponentId id(final String componentId) {
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return MODULE;
			}

			@Override
			public String getComponentId() {
				return componentId;
			}
		};
	}
}
