/*
 * Plans a map-reduce root-cause job for one target series, spreading the target's candidate
 * predictors over mappers. getInstructions asks the TargetPredictorGraph for the target's
 * predictor indices up to oldestGeneration, turns each into a FieldID, chunks them and caches the
 * resulting AnalysisInstructions, each naming the target. getMapStream wires an rca_mapper to the
 * container channel and getReduceStream an rca_reducer, both sharing the plan's parameters.
 * setProperties sets the map and reduce capacities, so it must come before the first
 * getMapperInstructions or getNumReducersHint call, since either fixes the chunks.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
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
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class RCAPlan implements TaskParallelPlan, MappersShareDataSource, JobDimension, JobAware {

	private static Logger log = Logger.getLogger(RCAPlan.class);
	
	protected MutableParameters parameters;
	
	private ContainerChannel containerChannel;

	private int maxMapCapacity = 1;
	/**
	 * Caps the reducer hint; 1 by default.
	 */
	protected int maxReduceCapacity = 1;
	
	private int maxMapAbility = 100;// maximum series number that one mapper may process
	private int minMapAbility = 10;	// minimum series number that one mapper may process
	
	private FieldID target;
	private int oldestGeneration;
	
	/**
	 * Source of the candidate predictor series for target.
	 */
	private TargetPredictorGraph graph;

	/**
	 * Filled on first use and shared by getMapperInstructions and getNumReducersHint, so both see
	 * the same chunking.
	 */
	private List<ACSerializable> instructions;
	

	//number of rca targets that every one series may be predictor on, for calculating for completed percentage
	private int TOEC = 10;
	
	public RCAPlan(Parameters params, ContainerChannel containerChannel,
			TargetPredictorGraph graph, FieldID target, int oldestGeneration) {
		this.parameters = new MutableParameters(params);
		this.containerChannel = containerChannel;
		
		this.graph = graph;
		this.target = target;
		this.oldestGeneration = oldestGeneration;
	}
	
	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		return ComponentUtils.asInstructions("mapInstructions", getInstructions());
	}

	@Override
	public ExecutionStream getMapStream() {
		final ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(new StreamComponent() {
			{
				this.id = "0";
				this.componentId = "rca_mapper";
				this.moduleId = "tcm";
				this.parameters = RCAPlan.this.parameters;
			}
		}));
		builder.setDataConnections(new DataConnections().connect("0", "application"));

		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", RCAPlan.this.containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);

		builder.setApplicationInputData(null);
		builder.setName("MAPPER");

		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		// The reduce stage runs one rca_reducer connected to application, named REDUCER to pair
		// with the MAPPER stream.
		return new ExecutionStream("REDUCER", new Components(new StreamComponent() {
			{
				this.id = "0";
				this.componentId = "rca_reducer";
				this.moduleId = "tcm";
				this.parameters = RCAPlan.this.parameters;
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		
		// Instruction count is the number of mapper chunks, always at least one, so the square
		// root below is at least 1 before capping.
		int totalBlocks = getInstructions().size();

		// Truncated square root, capped by maxReduceCapacity: 20 instructions give sqrt 4.47, so
		// 4, then 1 under the default capacity.
		int result = (int)Math.sqrt(totalBlocks);
		
		if (result > maxReduceCapacity) {
			result = maxReduceCapacity;
		}
		
		log.debug("Reducers hint: " + result);
		return result;
	}

	@Override
	public void setProperties(Properties props) {
		
		if (log.isDebugEnabled()) {
			log.debug("JobAware properties: " + props);
		}
		
		if (props != null) {
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", props);
			if (value != null) {
				maxMapCapacity = value;
			}
			log.debug("Max map capacity: " + maxMapCapacity);
			
			// max.reduce.parallel.tasks is read the same way, and a missing key leaves its field
			// unchanged.
			value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", props);
			if (value != null) {
				maxReduceCapacity = value;
			}
			log.debug("Max reduce capacity: " + maxReduceCapacity);
		}

	}
	
	private List<ACSerializable> getInstructions() {
		
		if (instructions == null) {
			
			instructions = new ArrayList<ACSerializable>();
			
			Set<Integer> indexSet = graph.getPredictorIndexSet(target.toString(), oldestGeneration);
			// The HashSet drops duplicate FieldIDs and has no fixed iteration order, so which
			// series share a chunk can vary between runs.
			Set<FieldID> series = new HashSet<FieldID>(indexSet.size());
			for (Integer index : indexSet) {
				series.add(new FieldID(graph.getSeries(index.intValue())));
			}
			
			if (log.isDebugEnabled()) {
				log.debug("The candidate series " + series.size() + " : " + series);
			}
			
			// 45 predictors with map capacity 4 give 45/3 = 15 per chunk, so three instructions;
			// sizes are clamped to [10, 100].
			int numPerMapper = maxMapCapacity <= 1 ? series.size() : series.size() / (maxMapCapacity - 1);
			if (numPerMapper > maxMapAbility) {
				numPerMapper = maxMapAbility;
			} else if (numPerMapper < minMapAbility) {
				numPerMapper = minMapAbility;
			}
			
			int n = 0;
			// Every instruction carries the target with its chunk of predictors added as series,
			// and the first is added before the loop, so at least one exists.
			AnalysisInstruction ins = new AnalysisInstruction(target);
			
			instructions.add(ins);
			for (FieldID targetID : series) {
				if (n >= numPerMapper) {
					ins = new AnalysisInstruction(target);
					instructions.add(ins);
					n = 0;
				}
				n++;
				ins.addSeries(targetID);
			}
			
			log.debug("The needed mappers: " + instructions.size());
		}
		
		return instructions;
	}

	@Override
	public int getNumberOfTargets() {
		// Recomputes the predictor set from the graph instead of using the cached chunks, and
		// scales its size by 100/TOEC = 10.
		return graph.getPredictorIndexSet(target.toString(), oldestGeneration).size() * (100/TOEC);
	}
}
