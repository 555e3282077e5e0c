/*
 * Plans one round of task parallel tree growing. It pops up to maxTreesARound trees from the
 * caller's stack and splits them into contiguous blocks, one block per map task. Only the first
 * mapper also gets copies of the in-model and newly reached trees for out of bag evaluation.
 * setProperties should run before the first call that builds instructions, because the
 * instructions are built once and cached; later calls to getMapperInstructions, getNumberOfTargets
 * and getNumMappersHint all see the same list. The job has mappers only.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

/**
 * Plan of a task parallel tree growing job: each mapper reads all the data and grows whole trees
 * taken from the director's stack, spread evenly over the map tasks; with the accuracy stop rule or
 * stepwise building at most stepSize trees a round. The first mapper also evaluates the newly
 * finished trees out of the bag. There is no reduce stage.
 */
public class SmartTreeGrowPlan implements TaskParallelPlan, MapperSharedData, MappersShareDataSource, JobAware,
		JobDimension {

	/**
	 * This property caps how many map tasks the trees are spread over.
	 */
	private static final String MAX_MAP_TASKS = "max.map.parallel.tasks";

	private final MutableParameters parameters;
	private final ACSerializable sharedData;
	private final Stack<RFTree> trees;
	private final List<RFTree> inModelTrees;
	private final List<RFTree> newReachedTrees;
	private final int maxTreesARound;
	/**
	 * The default is one task when the property is absent.
	 */
	private int mapTasks = 1;
	/**
	 * The cache is built on the first call to instructions().
	 */
	private List<SmartTreeGrowInstruction> instructions;

	public SmartTreeGrowPlan(MutableParameters parameters, ACSerializable sharedData, Stack<RFTree> trees,
			List<RFTree> inModelTrees, List<RFTree> newReachedTrees, List<ReadableContainer> containers,
			boolean useStopRuleForAccuracy, boolean stepwise, int stepSize, int numberOfBaseModels, long totalByte) {
		this.parameters = parameters;
		this.sharedData = sharedData;
		this.trees = trees;
		this.inModelTrees = inModelTrees;
		this.newReachedTrees = newReachedTrees;
		// With the accuracy stop rule or stepwise building, a round grows at most stepSize trees;
		// otherwise it may grow up to numberOfBaseModels.
		this.maxTreesARound = useStopRuleForAccuracy || stepwise ? stepSize : numberOfBaseModels;
	}

	@Override
	public void setProperties(Properties properties) {
		Object tasks = properties.get(MAX_MAP_TASKS);
		if (tasks != null) {
			// Values below one are raised to one.
			mapTasks = Math.max(1, Integer.parseInt(tasks.toString()));
		}
	}

	private List<SmartTreeGrowInstruction> instructions() {
		// The cache is needed because building pops trees off the shared stack; rebuilding would
		// take further trees for the same round.
		if (instructions != null) {
			return instructions;
		}
		List<RFTree> grow = new ArrayList<RFTree>();
		// Trees come off the top of the stack, and the caller's stack is emptied by as many trees
		// as are taken.
		while (!trees.isEmpty() && grow.size() < maxTreesARound) {
			grow.add(trees.pop());
		}
		// Evaluation is sent only when some trees have newly been reached.
		boolean evaluate = newReachedTrees != null && !newReachedTrees.isEmpty();
		List<RFTree> inModel = evaluate ? new ArrayList<RFTree>(inModelTrees) : null;
		List<RFTree> fresh = evaluate ? new ArrayList<RFTree>(newReachedTrees) : null;
		instructions = new ArrayList<SmartTreeGrowInstruction>();
		// The number of tasks never exceeds the number of trees and is at least one. Example: 5
		// trees and 4 tasks give per = 2, so the blocks are [0,2), [2,4), [4,5) and an empty
		// fourth block.
		int tasks = Math.max(1, Math.min(mapTasks, grow.size()));
		int per = (int) Math.ceil(grow.size() * 1.0 / tasks);
		for (int t = 0; t < tasks; t++) {
			List<RFTree> block = new ArrayList<RFTree>(grow.subList(Math.min(t * per, grow.size()),
					Math.min((t + 1) * per, grow.size())));
			// Empty blocks are dropped, so fewer instructions than tasks can result. The exception
			// is the first task when there is evaluation work: with zero trees it still gets one
			// instruction.
			if (block.isEmpty() && !(t == 0 && evaluate)) {
				continue;
			}
			// Only the first instruction carries the evaluation lists.
			instructions.add(new SmartTreeGrowInstruction(block, t == 0 ? inModel : null, t == 0 ? fresh : null));
		}
		return instructions;
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		return ComponentUtils.asInstructions("mapInstructions", instructions());
	}

	@Override
	public int getNumberOfTargets() {
		return instructions().size();
	}

	@Override
	public Integer getNumMappersHint() {
		return instructions().size();
	}

	@Override
	public Integer getNumReducersHint() {
		// There is no reduce stage; the mappers' results are the output.
		return 0;
	}

	@Override
	public ExecutionStream getMapStream() {
		// Every mapper runs the same srf_mapper component with the plan's parameters.
		Components components = new Components(new StreamComponent() {
			{
				id = "0";
				moduleId = "srf";
				componentId = "srf_mapper";
				parameters = SmartTreeGrowPlan.this.parameters;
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
		// Every mapper receives the same shared data through this channel.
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
