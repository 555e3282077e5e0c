/*
 * Plans a map-only outlier-detection job over a list of target series. A constructor gathers the
 * parameters the mapper needs, and setProperties may raise the map capacity from the job
 * properties. getInstructions then splits the targets into chunks, one AnalysisInstruction per
 * mapper, and caches them. getMapStream wires a single od_mapper component to the container
 * channel, and getMapperInstructions serialises the cached chunks under the name mapInstructions.
 * The chunks are built only once, so setProperties must run before the first getMapperInstructions
 * call for its capacity to count.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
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

public class ODPlan implements TaskParallelPlan, MappersShareDataSource, JobDimension, JobAware {

	private static Logger log = Logger.getLogger(ODPlan.class);
	
	protected MutableParameters parameters;
	
	private ContainerChannel containerChannel;

	private List<FieldID> targetIDs;
	
	/**
	 * Parallel map tasks the job allows; the default of 1 puts every target in one chunk before
	 * clamping.
	 */
	private int maxMapCapacity = 1;
	/**
	 * Upper and lower bounds on how many targets one instruction holds.
	 */
	private int maxMapAbility = 100;
	private int minMapAbility = 10;

	/**
	 * getNumberOfTargets multiplies by 100/TOEC in integer arithmetic, so with 100 here the factor
	 * is 1.
	 */
	private int TOEC = 100;

	/**
	 * Null until getInstructions first builds it, then reused on every later call.
	 */
	private List<ACSerializable> instructions;
	
	public ODPlan(Parameters params, ContainerChannel containerChannel, boolean isStdTime, FieldID targetID) {
		this.containerChannel = containerChannel;
		
		// Only these values reach the mapper: isDataEncoded, maxLag, the chosen time window and
		// the threshold from the outlierDetection struct.
		List<Parameter> lstParams = new ArrayList<Parameter>();
		lstParams.add(params.getParameter("isDataEncoded"));
		lstParams.add(params.getParameter("maxLag"));
		StructParamValue paramValue = params.getValueOf("outlierDetection", StructParamValue.class);
		// isStdTime picks the std or nonStd window, and each bound is added only when the struct
		// holds it.
		if (isStdTime) {
			if (paramValue.get("stdStartTime") != null) {
				lstParams.add(paramValue.get("stdStartTime"));
			}
			if (paramValue.get("stdEndTime") != null) {
				lstParams.add(paramValue.get("stdEndTime"));
			}
		} else {
			if (paramValue.get("nonStdStartTime") != null) {
				lstParams.add(paramValue.get("nonStdStartTime"));
			}
			if (paramValue.get("nonStdEndTime") != null) {
				lstParams.add(paramValue.get("nonStdEndTime"));
			}
		}
		lstParams.add(paramValue.get("threshold"));
		this.parameters = new MutableParameters(lstParams);
		
		// Single-target form: the list holds just this one ID.
		this.targetIDs = new ArrayList<FieldID>(1);
		targetIDs.add(targetID);
	}
	
	public ODPlan(Parameters params, ContainerChannel containerChannel, List<FieldID> targetIDs) {
		this.containerChannel = containerChannel;
		this.targetIDs = targetIDs;
		this.parameters = new MutableParameters(params);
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
				this.componentId = "od_mapper";
				this.moduleId = "tcm";
				// The component gets the plan's own MutableParameters object, not a separate one,
				// so later changes to it show here too.
				this.parameters = ODPlan.this.parameters;
			}
		}));
		builder.setDataConnections(new DataConnections().connect("0", "application"));

		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				// Component id 0 reads from the channel given at construction; no separate
				// application input data is set below.
				mapId("0", ODPlan.this.containerChannel);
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
			// Only max.map.parallel.tasks is read; a missing value keeps the current capacity.
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", props);
			if (value != null) {
				maxMapCapacity = value;
			}
			log.debug("Max map capacity: " + maxMapCapacity);
		}
	}
	
	@Override
	public int getNumberOfTargets() {
		return targetIDs.size() * (100/ TOEC);
	}
	
	private List<ACSerializable> getInstructions() {
		
		if (instructions == null) {
			
			instructions = new ArrayList<ACSerializable>();
			
			// With capacity C above 1 the targets are spread over C-1 chunks: 250 targets and C =
			// 6 give 250/5 = 50 per chunk, so five instructions. The size is then clamped to [10,
			// 100], so 30 targets with C = 6 give 6, raised to 10, which makes three instructions.
			int numPerMapper = maxMapCapacity <= 1 ? targetIDs.size() : targetIDs.size() / (maxMapCapacity - 1);
			if (numPerMapper > maxMapAbility) {
				numPerMapper = maxMapAbility;
			} else if (numPerMapper < minMapAbility) {
				numPerMapper = minMapAbility;
			}
			
			int n = 0;
			// The first instruction is added before the loop, so an empty target list still yields
			// one instruction with no series.
			AnalysisInstruction ins = new AnalysisInstruction();
			
			instructions.add(ins);
			for (FieldID targetID : targetIDs) {
				// A new instruction starts once the current one holds numPerMapper targets, so
				// only the last may hold fewer.
				if (n >= numPerMapper) {
					ins = new AnalysisInstruction();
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
