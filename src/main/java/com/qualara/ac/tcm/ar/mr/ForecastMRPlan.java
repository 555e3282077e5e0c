/*
 * Describes a map-only, task-parallel plan that spreads AR forecasting across mappers. Each mapper
 * runs the tcm/ar_mapper component on the shared container channel and receives a slice of the
 * entry names as its instructions. setProperties should be called before getMapperInstructions,
 * because the configured map capacity decides how the names are split. getReduceStream returns
 * null, so there is no reduce stage, and null is also returned for both the mapper and reducer
 * count hints.
 */
package com.qualara.ac.tcm.ar.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mr.MapInstruction;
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

public class ForecastMRPlan
	implements TaskParallelPlan, MapperSharedData, MappersShareDataSource, JobAware, JobDimension {
    
	private static final Logger log = Logger.getLogger(ForecastMRPlan.class);
	/** Properties. */
	protected Properties properties;
	/** Maximum map capacity. */
	protected int maxMapCapacity = 1;
	/** Maximum reduce capacity. */
	protected int maxReduceCapacity = 1;
	
	/**
	 * Upper bound on how many entry names a single MapInstruction may carry, whatever the capacity
	 * split gives.
	 */
	private int maxMapForecastAbility = 200;
	private Parameters parameters = null;  //algorithmic parameters for AR
	private ARSetting settings = null; //Mapper Settings 
    /**
     * Names of the series to forecast; each one ends up in exactly one MapInstruction.
     */
    private List<String> arEntryNameList;
    private ContainerChannel containerChannel;
    
    public ForecastMRPlan(Parameters parameters, 
    			  ARSetting settings,
    		      List<String> arEntryNameList,		      
    		      ContainerChannel containerChannel,
    		      ACSerializable mapSharedData
    		      ) {
    	this.parameters = parameters;
    	this.settings = settings;
    	this.arEntryNameList = arEntryNameList;
    	this.containerChannel = containerChannel;
    	this.settings.getMaxLag();
    }

    @Override
    public ExecutionStream getMapStream() {

        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(createMapComponents());
        builder.setDataConnections(createMapDataConnections());

        // Double-brace initialisation of an anonymous IdMapping that binds container id "0" to the
        // shared channel, matching the component id "0" from createMapComponents.
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
            mapId("0", containerChannel);
        }};
        builder.setApplicationInputContainers(contMap);
        // The map stream takes no application record input; mappers receive their data through
        // containers and instructions.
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
        properties = props;
        if (properties != null) {
            // A missing or non-integer property leaves the default capacity of 1 in place.
            Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", properties);
            if (value != null) {
                maxMapCapacity = value;
            }
            log.debug("Max map capacity: " + maxMapCapacity);

            value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
            if (value != null) {
                maxReduceCapacity = value;
            }
            log.debug("Max reduce capacity: " + maxReduceCapacity);
        }
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
    	// Published under "mapSharedData", which ARMapComponent.setInputData receives and
    	// deliberately ignores.
    	return TCMScoreUtils.generateSharedData("mapSharedData", new ARSharedData()); 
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
				return "ar_mapper";
			}
		};   	
    }

    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {    	
    	List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
    	
    	int entriesOfEachMapper = 0;
    	int num = 0;
    	MapInstruction mapInstruction = null;
    	// With a capacity of 1 all names fit one slice; otherwise the names are divided by
    	// capacity minus one. For example, 10 names with a capacity of 3 gives 10/2 = 5 per
    	// instruction.
    	if(maxMapCapacity ==1)
    		entriesOfEachMapper = arEntryNameList.size()/maxMapCapacity;
    	else 
    		entriesOfEachMapper = arEntryNameList.size()/(maxMapCapacity-1);
    	// For example, 1000 names with a capacity of 3 gives 500, which is cut to 200 here,
    	// producing five instructions instead of two.
    	if(entriesOfEachMapper>maxMapForecastAbility)
    		entriesOfEachMapper = maxMapForecastAbility;
    	
    	log.debug("Each mapper targets:"+entriesOfEachMapper);
    	// Walks the names in order: num counts names in the current instruction and is reset to 0
    	// when it reaches the limit, so the next name opens a new instruction. If the limit is 0,
    	// for instance 3 names with a capacity of 5, every name gets its own instruction.
    	for (String name : arEntryNameList) {    		
    		
    		if(num==0){    			
    			mapInstruction = new MapInstruction(); 
    			instructions.add(mapInstruction);
    		}
    		    		
    		if(++num >= entriesOfEachMapper) {
    			mapInstruction.addEntryName(name);
    			num  =0;
    		}
    		else {
    			mapInstruction.addEntryName(name);
    		} 		
    	}    	
    	// Serialised under "mapInstructions", the channel name that ARMapComponent looks for.
    	return ComponentUtils.asInstructions("mapInstructions", instructions);
    }
 
    @Override
	public int getNumberOfTargets() {
		int num = 0;
		// A null name list counts as zero targets.
		if (arEntryNameList != null)
			num += arEntryNameList.size();
		
		return num;		
	}

	private Components createMapComponents() {
        // Id "0" ties this component to the container mapping in getMapStream and the connection
        // in createMapDataConnections.
        return new Components(ComponentUtils.createStreamComponent("0", "ar_mapper", "tcm", parameters));
    }

    private DataConnections createMapDataConnections() {
        DataConnections result = new DataConnections();
        result = result.connect("0", "application");
        return result;
    }
}
