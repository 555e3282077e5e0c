package com.qualara.ac.srf.mr.env;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Plan of the environment job: the mappers count the categories and sum up the continuous fields,
 * with no reduce stage. It also fills the director's capacity list: the number of reduce tasks, and
 * 1 when the data fits into the task parallel memory (8 bytes a field of a case) so that each
 * mapper can grow whole trees, else 0.
 */
public class GetEnvPlan implements DataParallelPlan, MapperSharedData, JobAware {

	private static final String MAX_REDUCE_TASKS = "max.reduce.parallel.tasks";

	private final MutableParameters parameters;
	private final ACSerializable sharedData;
	private final List<Integer> maxReducerCap;

	public GetEnvPlan(MutableParameters parameters, ACSerializable sharedData, List<Integer> maxReducerCap,
			int taskParallelThreshold) {
		this.parameters = parameters;
		this.sharedData = sharedData;
		this.maxReducerCap = maxReducerCap;
		DataInformation info = ((GetEnvSharedData) sharedData).getDataInfo();
		long fields = info.getBinInfos().size() + info.getCatInfos().size() + 1;
		long bytes = fields * 8L * info.getTotalCase();
		maxReducerCap.clear();
		maxReducerCap.add(1);
		maxReducerCap.add(bytes <= taskParallelThreshold * 1024L * 1024L ? 1 : 0);
	}

	@Override
	public void setProperties(Properties properties) {
		Object tasks = properties.get(MAX_REDUCE_TASKS);
		if (tasks != null) {
			maxReducerCap.set(0, Integer.parseInt(tasks.toString()));
		}
	}

	@Override
	public ExecutionStream getMapStream() {
		Components components = new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "srf";
				componentId = "srf_mapper";
				parameters = GetEnvPlan.this.parameters;
			}
		});
		return new ExecutionStream(components, new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return SRFUtility.generateSharedData("mapSharedDataChannel", sharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return "srf";
			}

			@Override
			public String getComponentId() {
				return "srf_mapper";
			}
		};
	}
}
