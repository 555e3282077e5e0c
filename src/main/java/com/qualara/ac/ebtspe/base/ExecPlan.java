/*
 * Describes one ebtspe map-reduce job to the analytic framework. Each phase runs a one-component
 * stream: ebtspe_mapper on the map side and ebtspe_reducer on the reduce side. Sort keys come from
 * OutputFactory for the setting and variable list. mapData and reduceData are serialized onto
 * separate shared-data channels aimed at those same components. The reducer count depends on which
 * job the setting marks as current. Every answer is derived from the values passed to the
 * constructor.
 */
package com.qualara.ac.ebtspe.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The plan of one job: ebtspe_mapper cuts the records to the job's layout, the map output is
 * grouped and sorted as the job needs (all records together for the time discretization, by
 * event type for the value discretization, by entity for pattern mining and data output), and
 * ebtspe_reducer computes the job's result.
 */
public class ExecPlan implements DataParallelPlan, SortSpec, MapperSharedData, ReducerSharedData,
		JobDimension, JobAware
{
	private Parameters parameters;
	private Setting setting;
	private VarList varList;
	private JobShareData mapData;
	private JobShareData reduceData;
	private List<Integer> maxReducerCapability;
	private Properties properties = null;

	public ExecPlan(Parameters parameters, Setting setting, VarList varList, JobShareData mapData,
			JobShareData reduceData, List<Integer> maxReducerCapability)
	{
		this.parameters = new Parameters(parameters);
		this.setting = setting;
		this.varList = varList;
		this.mapData = mapData;
		this.reduceData = reduceData;
		this.maxReducerCapability = maxReducerCapability;
	}

	/**
	 * Builds a stream with a single component, id "0", running the given component of module
	 * ebtspe, with its output connected to "application"; the component's fields are set in an
	 * instance initializer of an anonymous subclass.
	 */
	private ExecutionStream stream(final String cid)
	{
		return new ExecutionStream(new Components(new StreamComponent()
		{
			{
				id = "0";
				componentId = cid;
				moduleId = "ebtspe";
				// The outer qualifier is needed because inside the anonymous class the bare name
				// parameters refers to the component's own field.
				parameters = ExecPlan.this.parameters;
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getMapStream()
	{
		return stream("ebtspe_mapper");
	}

	@Override
	public ExecutionStream getReduceStream()
	{
		return stream("ebtspe_reducer");
	}

	@Override
	public Set<Tuple2<String, Direction>> getSortingFields()
	{
		return OutputFactory.getSortingFields(setting, varList);
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields()
	{
		return OutputFactory.getSecondarySortingFields(setting, varList);
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData()
	{
		// The mapper side uses the channel name mapSharedDataChannel and the reducer side uses
		// redSharedDataChannel, so each phase receives its own JobShareData.
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapData);
	}

	@Override
	public ComponentId getMapperTargetComponent()
	{
		// These target ids match the component ids in getMapStream and getReduceStream, so the
		// shared data reaches the component that runs in that phase.
		return componentId("ebtspe_mapper");
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData()
	{
		return ACMapReduceUtils.generateSharedData("redSharedDataChannel", reduceData);
	}

	@Override
	public ComponentId getReducerTargetComponent()
	{
		return componentId("ebtspe_reducer");
	}

	private static ComponentId componentId(final String id)
	{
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
				return id;
			}
		};
	}

	@Override
	public Integer getNumMappersHint()
	{
		// Null gives no hint, so the number of mappers is left to the framework.
		return null;
	}

	@Override
	public Integer getNumReducersHint()
	{
		// The time discretization sees all records at once.
		if (setting.getCurrentJob().isTimeDiscretJob())
		{
			return 1;
		}
		// Otherwise the first entry is used; for example, [8, 4] gives 8 reducers, and an empty
		// list gives null, meaning no hint.
		return maxReducerCapability.isEmpty() ? null : maxReducerCapability.get(0);
	}

	@Override
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}
}
