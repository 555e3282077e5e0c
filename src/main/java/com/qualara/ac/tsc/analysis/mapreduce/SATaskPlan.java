/*
 * Builds the task parallel, map-only plan for scenario analysis. getMapStream runs one sa_mapper
 * component of module tsc over the plan's container channel, and getMapperInstructions gives each
 * mapper the string ids of the targets it handles. The mapper count depends on maxMapCapacity,
 * which stays 1 until setProperties reads the job properties, so instructions built before that
 * call put every target on a single mapper.
 */
package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The second pass of scenario analysis, task parallel: the targets are dealt evenly to the map
 * slots, and each mapper forecasts its targets. There is no reduce stage.
 */
public class SATaskPlan implements TaskParallelPlan, MappersShareDataSource, JobAware {

	private final MutableParameters parameters;
	private final List<FieldID> targets;
	private final ContainerChannel containerChannel;
	/**
	 * Starts at 1 so that a plan without job properties still yields one mapper.
	 */
	private int maxMapCapacity = 1;

	public SATaskPlan(MutableParameters parameters, SASettings settings, List<FieldID> targets, ContainerChannel containerChannel) {
		this.parameters = parameters;
		this.targets = targets;
		this.containerChannel = containerChannel;
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "sa_mapper", "tsc", parameters)));
		// Connects the output of component "0" straight to the application, with no other
		// components in between.
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		builder.setApplicationInputContainers(new IdMapping<ContainerChannel>() {
			{
				// The anonymous IdMapping subclass uses an instance initializer to bind component
				// "0" to the container channel held by this plan.
				mapId("0", containerChannel);
			}
		});
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		// Returns null because this plan defines no reduce stream.
		return null;
	}

	@Override
	public int getNumberOfTargets() {
		return targets.size();
	}

	@Override
	public void setProperties(Properties props) {
		maxMapCapacity = new ACJobAware(props).getMaxMapCapacity();
	}

	/**
	 * Deals the targets round robin to at most as many mappers as there are map slots.
	 */
	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		// Clamps the mapper count to between 1 and the smaller of slots and targets. For example,
		// 4 slots and 10 targets give 4 mappers, and 2 slots and 0 targets give 1 mapper with an
		// empty list.
		int mappers = Math.max(1, Math.min(maxMapCapacity, targets.size()));
		List<MapInstruction> instructions = new ArrayList<MapInstruction>(mappers);
		for (int i = 0; i < mappers; i++) {
			instructions.add(new MapInstruction(new ArrayList<String>()));
		}
		for (int i = 0; i < targets.size(); i++) {
			// Target i goes to mapper i mod mappers. With 10 targets over 4 mappers, mappers 0 and
			// 1 get three targets (0, 4, 8 and 1, 5, 9) and mappers 2 and 3 get two.
			instructions.get(i % mappers).getEntryList().add(targets.get(i).toString());
		}
		// ComponentUtils packs the instruction lists under the name mapInstructions.
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}
}
