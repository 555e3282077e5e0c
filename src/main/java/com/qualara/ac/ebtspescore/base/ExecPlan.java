/*
 * Describes a scoring run as a data-parallel plan with one map stream and one reduce stream. Each
 * stream is a single ebtspe component fed from the same input container. The plan also supplies
 * the primary and secondary sort fields and the data shared with the reducers. The map stream runs
 * score_mapper and the reduce stream runs score_reducer, which getReducerTargetComponent also
 * names as the receiver of the shared data.
 */
package com.qualara.ac.ebtspescore.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.mr.OutputFactory;
import com.qualara.ac.ebtspescore.mr.RedSharedData;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Set;

/**
 * The plan of a scoring: score_mapper keeps the records that hold the model's fields, the records
 * are grouped by entity and sorted by time, and score_reducer matches each entity's latest events
 * with the patterns. Both read the pattern model from the input container.
 */
public class ExecPlan implements DataParallelPlan, SortSpec, ReducerSharedData
{
	private Parameters parameters;
	private Setting setting;
	private VarList varList;
	private ContainerChannel inputContainer;
	private RedSharedData redSharedData;

	public ExecPlan(Parameters parameters, Setting setting, VarList varList, ContainerChannel inputContainer,
			RedSharedData redSharedData)
	{
		this.parameters = parameters;
		this.setting = setting;
		this.varList = varList;
		this.inputContainer = inputContainer;
		this.redSharedData = redSharedData;
	}

	private ExecutionStream stream(String componentId)
	{
		// Builds a one-component stream: component "0" of the given ID gets the plan's parameters
		// and its output is connected to "application". The input container is mapped to the same
		// ID "0", so both streams read the same container.
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", componentId, "ebtspe",
				parameters)));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		builder.setApplicationInputContainers(new IdMapping<ContainerChannel>()
		{
			{
				// Runs in the instance initializer of the anonymous IdMapping, so the mapping
				// exists as soon as the object is created.
				mapId("0", inputContainer);
			}
		});
		return builder.build();
	}

	@Override
	public ExecutionStream getMapStream()
	{
		return stream("score_mapper");
	}

	@Override
	public ExecutionStream getReduceStream()
	{
		return stream("score_reducer");
	}

	@Override
	public Set<Tuple2<String, Direction>> getSortingFields()
	{
		// Both sort specifications come from OutputFactory, built from the same variable list and
		// setting.
		return OutputFactory.getSortingFields(varList, setting);
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields()
	{
		return OutputFactory.getSecondSortingFields(varList, setting);
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData()
	{
		// Serializes redSharedData under the channel name "redSharedDataChannel"; the reducer must
		// read the same name.
		return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
	}

	@Override
	public ComponentId getReducerTargetComponent()
	{
		// Module "ebtspe" and component "score_reducer" must match what getReduceStream builds for
		// the shared data to reach that component.
		return new ComponentId()
		{
			@Override
			public String getModuleId()
			{
				return "ebtspe";
			}

			@Override
			public String getComponentId()
			{
				return "score_reducer";
			}
		};
	}
}
