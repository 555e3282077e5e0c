/*
 * Plans a map-only job that runs sa_mapper over a list of target series relative to one root
 * series. getInstructions chunks the targets into AnalysisInstructions that each carry rootID and
 * caches them. getMapperInstructions serialises them as mapInstructions, and getMapStream wires
 * the mapper to the container channel with the plan's parameters. setProperties can change the map
 * capacity, so it must be called before the first getMapperInstructions call to affect the chunks.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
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

import org.apache.log4j.Logger;

public class SAPlan implements TaskParallelPlan, MappersShareDataSource, JobDimension, JobAware {

	private static Logger log = Logger.getLogger(SAPlan.class);
	
	protected MutableParameters parameters;
	
	private ContainerChannel containerChannel;

	private int maxMapCapacity = 1;
	private int maxMapAbility = 100;
	/**
	 * The floor of 1 lets small target lists split into chunks of a single target.
	 */
	private int minMapAbility = 1;

	private FieldID rootID;
	private List<FieldID> targetIDs;
	
	private SASettings settings;

	/**
	 * getNumberOfTargets scales by 100/TOEC = 10 per target.
	 */
	private int TOEC = 10;

	private List<ACSerializable> instructions;

	
	public SAPlan(Parameters params, ContainerChannel containerChannel,
			FieldID rootID, List<FieldID> targetIDs, SASettings settings) {
		this.parameters = new MutableParameters(params);
		this.containerChannel = containerChannel;
		
		this.rootID = rootID;
		this.targetIDs = targetIDs;
		
		this.settings = settings;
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
				this.componentId = "sa_mapper";
				this.moduleId = "tcm";
				// The mapper shares this plan's MutableParameters object rather than getting one
				// of its own.
				this.parameters = SAPlan.this.parameters;
			}
		}));
		builder.setDataConnections(new DataConnections().connect("0", "application"));

		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", SAPlan.this.containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);

		builder.setApplicationInputData(null);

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
		
		if (log.isDebugEnabled()) {
			log.debug("JobAware properties: " + props);
		}
		
		if (props != null) {
			// The value is read raw; an Integer is used as is and a String such as "8" is parsed.
			Object value = props.get("max.map.parallel.tasks");
			if (value != null && value instanceof Integer) {
				maxMapCapacity = (Integer)value;
			} else if (value instanceof String) {
				// A non-numeric String makes Integer.parseInt throw NumberFormatException, and a
				// value of any other type leaves the capacity unchanged.
				maxMapCapacity = Integer.parseInt((String) value);
			}
			log.debug("Max map capacity: " + maxMapCapacity);
		}
	}
	
	@Override
	public int getNumberOfTargets() {
		// Counts from the full target list, independent of how it is chunked.
		return targetIDs.size() * (100/ TOEC);
	}
	
	private List<ACSerializable> getInstructions() {
		
		if (instructions == null) {
			
			instructions = new ArrayList<ACSerializable>();
			
			// 12 targets with capacity 5 give 12/4 = 3 per chunk, so four instructions of three;
			// with capacity 1 all 12 stay in one chunk.
			int numPerMapper = maxMapCapacity <= 1 ? targetIDs.size() : targetIDs.size() / (maxMapCapacity - 1);
			if (numPerMapper > maxMapAbility) {
				numPerMapper = maxMapAbility;
			} else if (numPerMapper < minMapAbility) {
				numPerMapper = minMapAbility;
			}
			
			int n = 0;
			// This first instruction exists even when the target list is empty.
			AnalysisInstruction ins = new AnalysisInstruction(rootID);
			
			instructions.add(ins);
			for (FieldID targetID : targetIDs) {
				// A full instruction is left as is and a new one, also carrying rootID, takes the
				// next targets.
				if (n >= numPerMapper) {
					ins = new AnalysisInstruction(rootID);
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
}
