/*
 * Builds a map-only job plan that runs one task parallel mapper component on the input container
 * channel and deals it the target indexes in batches. The constructor records the parameters and
 * adds the model type to them before getMapStream passes the same parameters object to the
 * component. setProperties reads the job's map capacity, which getMapperInstructions uses to size
 * the batches. Calling setProperties after getMapperInstructions has no effect on the instructions
 * already made.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * A map-only job of models with predictors: the task parallel mappers ("tsc:task_parallel_mapper")
 * each get the indexes of their targets (an IntArray) and read all series, since the predictors
 * of a target may be any of them.
 */
public class MultiTaskParallelPlan implements TaskParallelPlan, MappersShareDataSource, JobAware, JobDimension {

	private final Parameters parameters;
	private final ContainerChannel containerChannel;
	private final Settings settings;
	/**
	 * With the default of 1, the batch size works out to at least n, so every target lands in a
	 * single mapper.
	 */
	private int maxMapCapacity = 1;

	public MultiTaskParallelPlan(MutableParameters params, ContainerChannel cc, Settings settings) {
		this.parameters = params;
		this.containerChannel = cc;
		this.settings = settings;
		// The model type must be in params before getMapStream, since the mapper component is
		// created from this same parameters object.
		SettingUtils.addModelType2Param(settings, params);
	}

	@Override
	public ExecutionStream getMapStream() {
		List<StreamComponent> components = new ArrayList<StreamComponent>(1);
		components.add(ComponentUtils.createStreamComponent("0", "task_parallel_mapper", "tsc", parameters));
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(components));
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		// The instance initializer binds component "0", wired to "application" just above, to the
		// plan's container channel.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public void setProperties(Properties props) {
		maxMapCapacity = new ACJobAware(props).getMaxMapCapacity();
	}

	/**
	 * Deals the targets to the mappers, at least minModelsPerJobs a mapper; one more mapper with
	 * no targets passes the input series on when the output asks for them.
	 */
	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		int n = settings.getGlobalTargetList().size();
		// The batch size is the larger of the per-mapper minimum and the count needed to fit the
		// capacity. For example, with n=10, capacity 4 and a minimum of 2: (10+3)/4=3, so b=3 and
		// the batches are [0,1,2], [3,4,5], [6,7,8] and [9].
		int b = Math.max(Math.max(settings.getMinModelsPerJobs(), 1), (n + maxMapCapacity - 1) / Math.max(maxMapCapacity, 1));
		List<IntArray> instructions = new ArrayList<IntArray>();
		for (int begin = 0; begin < n; begin += b) {
			// The last batch takes only the remainder, here n-begin=1.
			IntArray a = new IntArray(Math.min(b, n - begin));
			for (int j = begin; j < Math.min(begin + b, n); j++) {
				a.add(j);
			}
			instructions.add(a);
		}
		if (settings.getScoreSettings().isOutputInputData() || settings.getScoreSettings().isOutUsedData()) {
			instructions.add(new IntArray());
		}
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}

	@Override
	public int getNumberOfTargets() {
		return settings.getGlobalTargetList().size();
	}
}
