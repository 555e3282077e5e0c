/*
 * Plans a map-only score job that groups a list of entry names into per-mapper instructions. The
 * constructor takes the entry list and settings and reads the per-mapper model ceiling.
 * setProperties may then replace the parallel map capacity from job properties.
 * getMapperInstructions reads that capacity, so properties must be set before instructions are
 * built for them to count. Each mapper runs the single tcm_score_mapper component on the given
 * container channel and gets a fresh TCMScoreSharedData.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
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

import org.apache.log4j.Logger;

public class ReestimateMRPlan implements TaskParallelPlan, MapperSharedData, MappersShareDataSource, JobAware, JobDimension {

	private Logger log = Logger.getLogger(ReestimateMRPlan.class);

	private Parameters parameters = null;
	private TCMScoreSettings settings = null;
	protected Properties properties;
	/**
	 * Stays 1 unless setProperties finds max.map.parallel.tasks; it drives the per-mapper split in
	 * getMapperInstructions.
	 */
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;

	/**
	 * Upper bound on models per mapper; the constructor replaces this default with
	 * settings.getMapMaxReestimateModels().
	 */
	private int maxMapAbility = 200; // default
	private int minMapAbility = 50; // minimum number of models per mapper

	private List<String> entryNameList;

	private ContainerChannel containerChannel;
	
	public ReestimateMRPlan(Parameters parameters, TCMScoreSettings settings,
			List<String> entryNameList, ContainerChannel containerChannel) {
		this.parameters = parameters;
		this.settings = settings;
		this.entryNameList = entryNameList;
		this.containerChannel = containerChannel;
		maxMapAbility = settings.getMapMaxReestimateModels();
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		// The channel is registered under id "0", the same id as the only component, which
		// createMapDataConnections links to the application.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		return builder.build();
	}

	private Components createMapComponents() {
		return new Components(ComponentUtils.createStreamComponent("0",
				"tcm_score_mapper", "tcm", parameters));
	}

	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		result = result.connect("0", "application");
		return result;
	}

	@Override
	public ExecutionStream getReduceStream() {
		// No reduce stream is built; the plan defines map work only.
		return null;
	}

	/**
	 * The recommended number of mappers. Returns null.
	 */
	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	/**
	 * The recommended number of reducers. Returns null.
	 */
	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	/**
	 * Stores the job properties and reads the maximum number of parallel map
	 * and reduce tasks from them.
	 */
	@Override
	public void setProperties(Properties props) {
		log.debug("JobAware properties: " + props);
		properties = props;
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
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
		
		int modelsOfOneFile = settings.getOneTCMXMLModels();
		
		// The target number of models per mapper is the total models divided by one less than the
		// map capacity, or by the capacity itself when it is 1. For example, 10 entries of 20
		// models with capacity 5 gives 200 / 4 = 50.
		int entriesOfEachMapper = 0;
		if(maxMapCapacity == 1)
			entriesOfEachMapper = entryNameList.size() * modelsOfOneFile / maxMapCapacity;
		else
			entriesOfEachMapper = entryNameList.size() * modelsOfOneFile / (maxMapCapacity - 1);
		
		// The target is clamped to the range minMapAbility to maxMapAbility. The minimum check
		// runs last, so it wins if the configured maximum is below 50.
		if(entriesOfEachMapper > maxMapAbility)
			entriesOfEachMapper = maxMapAbility;
		if(entriesOfEachMapper < minMapAbility)
			entriesOfEachMapper = minMapAbility;
		int num = 0;
		MapInstruction mapInstruction = null;
		for(String name: entryNameList){

			if (!name.endsWith(".xml")) {
				name = name + ".xml";
			}
			
			if(log.isDebugEnabled())
				log.debug("---------entry name:" + name);

			// A new instruction starts whenever the running model count is 0, which happens for
			// the first entry and after each full mapper.
			if(num == 0){
				mapInstruction = new MapInstruction();
				instructions.add(mapInstruction);
			}

			// Each entry adds modelsOfOneFile to the count, and both branches below add the name;
			// only a full mapper resets the count. With a target of 50 and 20 models per file, the
			// count runs 20, 40, 60, so 10 entries split as 3, 3, 3 and 1.
			num = num + modelsOfOneFile;
			
			if(num >= entriesOfEachMapper){
				mapInstruction.addEntryName(name);
				num = 0;
			}else{
				mapInstruction.addEntryName(name);
			}
		}
		
		// The first instruction also carries the three shared entries. This needs entryNameList to
		// be non-empty, so that at least one instruction exists.
		MapInstruction mapInstruct = (MapInstruction) instructions.get(0);
		mapInstruct.addEntryName("StatXML.xml");
		mapInstruct.addEntryName("TCMGraph.json");
		mapInstruct.addEntryName("TSDPOutput.json");
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return TCMScoreUtils.generateSharedData(
				"mapSharedData", new TCMScoreSharedData());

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
				return "tcm_score_mapper";
			}
		};
	}

	@Override
	public int getNumberOfTargets() {
		return entryNameList.size();
	}

}
