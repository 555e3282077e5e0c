/*
 * Plans a score job with both a map stage and a reduce stage over one container channel. The map
 * stream runs tcm_score_dataParallel_mapper and the reduce stream runs tcm_score_reducer, both
 * from module tcm. Each is wired as component "0" to the application, with the channel mapped
 * under the same id. setProperties records the job properties and the parallel map and reduce
 * limits. The hint and shared-data methods return null, so neither stage receives shared data.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TCMScoreDataParallePlan implements DataParallelPlan,
	MapperSharedData, ReducerSharedData,JobDimension,JobAware
	{
	
	protected Logger log = Logger.getLogger(TCMScoreDataParallePlan.class);
	protected Parameters parameters = null;
	protected Properties properties;
	protected ContainerChannel containerChannel;

	/**
	 * Both capacities default to 1 and are replaced only when ACMapReduceUtils.getIntProperty
	 * returns a value for the matching property.
	 */
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;
	
	public TCMScoreDataParallePlan(Parameters parameters,ContainerChannel containerChannel) {
		this.parameters = parameters;
		this.containerChannel = containerChannel;
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		// The channel is keyed "0" to match the id given to the mapper component in
		// createMapComponents.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		// No application input data is given to the map stage; only the container channel is
		// supplied as input.
		builder.setApplicationInputData(null);
		return builder.build();
	}

	private Components createMapComponents() {
		return new Components(ComponentUtils.createStreamComponent("0",
				"tcm_score_dataParallel_mapper", "tcm", parameters));
	}

	private DataConnections createMapDataConnections() {
        DataConnections result = new DataConnections();
        result = result.connect("0", "application");
        return result;
	}

	@Override
	public ExecutionStream getReduceStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createReducerComponents());
		builder.setDataConnections(createReduceDataConnections());
		// The reducer reads from the same container channel as the mapper, under the same id "0".
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		// Unlike the map stream, application input data is left unset here.
		return builder.build();
	}

	private Components createReducerComponents() {
		return new Components(ComponentUtils.createStreamComponent("0",
				"tcm_score_reducer", "tcm", parameters));
	}

	private DataConnections createReduceDataConnections() {
		DataConnections connections = new DataConnections();
		connections = connections.connect("0", "application");
		return connections;
	}

	/**
	 * Stores the job properties and reads the maximum number of parallel map
	 * and reduce tasks from them.
	 */
	@Override
	public void setProperties(Properties props) {
		log.debug("JobAware properties: " + props);
		properties = props;
		// A null props object is stored as is and leaves both capacities at their current values.
		if (properties != null) {
			Integer value = ACMapReduceUtils.getIntProperty(
					"max.map.parallel.tasks", properties);
			if (value != null) {
				maxMapCapacity = value;
			}
			log.debug("Max map capacity: " + maxMapCapacity);
			value = ACMapReduceUtils.getIntProperty(
					"max.reduce.parallel.tasks", properties);
			if (value != null) {
				maxReduceCapacity = value;
			}
			log.debug("Max reduce capacity: " + maxReduceCapacity);
		}
	}

	@Override
	public Integer getNumMappersHint() {
		// No mapper or reducer count is suggested; both hints are null.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		return null;
	}

	/**
	 * The ids returned here and in getMapperTargetComponent must match those passed to
	 * ComponentUtils.createStreamComponent for each stage.
	 */
	@Override
	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {

			@Override
			public String getModuleId() {
				return "tcm";
			}

			@Override
			public String getComponentId() {
				return "tcm_score_reducer";
			}
		};
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return null;
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {

			@Override
			public String getModuleId() {
				return "tcm";
			}

			@Override
			public String getComponentId() {
				return "tcm_score_dataParallel_mapper";
			}
		};
	}

}
