/*
 * Sets the map and reduce streams and target components of a DataParallePlan for scenario
 * analysis. The map stage runs sa_data_parallel_mapper and the reduce stage runs sa_reducer, both
 * from module tsc, and both read the same container channel. The ids passed to stream and to id
 * must match for each stage; changing only one side makes the stream and the reported target
 * component name different components.
 */
package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.mapreduce.DataParallePlan;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;

import java.util.List;

/**
 * The first pass of scenario analysis: the data parallel mappers find the last valid point of
 * the targets and the reducer passes it on. It is the score plan run by the scenario analysis map
 * and reduce components.
 */
public class SearchLastValidTimePlan extends DataParallePlan {

	/**
	 * Kept here as well as handed to the superclass because stream needs both to build each stage.
	 */
	private final MutableParameters parameters;
	private final ContainerChannel containerChannel;

	public SearchLastValidTimePlan(MutableParameters parameters, SASettings settings, ContainerChannel containerChannel,
			List<FieldID> targets, VarList inputVarList, ContainerParser conParser) {
		super(parameters, settings, containerChannel, targets, inputVarList, conParser);
		this.parameters = parameters;
		this.containerChannel = containerChannel;
	}

	@Override
	public ExecutionStream getMapStream() {
		return stream("sa_data_parallel_mapper");
	}

	@Override
	public ExecutionStream getReduceStream() {
		return stream("sa_reducer");
	}

	/**
	 * Builds a one-component stream with id "0" whose output goes to the application and whose
	 * input container is this plan's channel. The same builder steps serve both map and reduce,
	 * and only the component id differs.
	 */
	private ExecutionStream stream(String componentId) {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", componentId, "tsc", parameters)));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		builder.setApplicationInputContainers(new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		});
		return builder.build();
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return id("sa_data_parallel_mapper");
	}

	@Override
	public ComponentId getReducerTargetComponent() {
		return id("sa_reducer");
	}

	/**
	 * Returns an anonymous ComponentId with the fixed module tsc. The parameter is final so that
	 * the anonymous class can capture it.
	 */
	private static ComponentId id(final String componentId) {
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return "tsc";
			}

			@Override
			public String getComponentId() {
				return componentId;
			}
		};
	}
}
