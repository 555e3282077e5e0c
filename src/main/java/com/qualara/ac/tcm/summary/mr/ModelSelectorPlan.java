package com.qualara.ac.tcm.summary.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ModelSelectorPlan ModelSelectorPlan is model selector mapper plan
 *
 */
public class ModelSelectorPlan implements TaskParallelPlan, JobAware, JobDimension {
    private static final Logger log = Logger.getLogger(ModelSelectorPlan.class);
    /**
     * handled properties
     */
    protected Properties properties;
    /**
     * Parameter for selector mapper
     */
    private Parameters parameters = null;

    /**
     * Maximum number of map tasks
     */
    protected int maxMapCapacity = 1;

    /**
     * Maximum number of reduce tasks
     */
    protected int maxReduceCapacity = 1;
    /**
     * Maximum number of models which selector mapper can handle
     */
    private int maxMapSelectAbility = 1000;
    /**
     * Minimum number of models handled by each selector mapper
     */
    private int minMapSelectAbility = 200;

    /**
     * Setting for model selector component
     */
    private SummarySetting setting = null;
    
    
    /**
     * Container channel contain all gman container
     */
    private ContainerChannel containerChannel;
    
    /**
     * All models
     */
    private List<String> modelList = null;
    
    /**
     * constructor of ModelSelectorPlan
     *
     * @param parameters
     *            -Parameter for selector mapper
     * @param setting
     *            -Setting for model selector component
     * @param modelList -All models name list
     * @param containerChannel - Container channel contain all gman container
     */
    public ModelSelectorPlan(Parameters parameters, SummarySetting setting, ContainerChannel containerChannel, List<String> modelList) {
        this.parameters = parameters;
        this.setting = setting;
        this.containerChannel = containerChannel;
        this.modelList = modelList;
        
        // The lower bound of models per mapper comes from the setting; the upper bound stays at
        // its default of 1000.
        minMapSelectAbility = this.setting.getMinMapSelectModels();
    }

    /**
     * As part of TaskParallelPlan interface. Map stream.
     */
    @Override
    public ExecutionStream getMapStream() {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(createMapComponents());
        builder.setDataConnections(createMapDataConnections());
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            {
                mapId("0", containerChannel);
            }
        };
        builder.setApplicationInputContainers(contMap);
        builder.setApplicationInputData(null);
        return builder.build();
    }

    /**
     * Reduce is not needed for mapper plan, return null
     */
    @Override
    public ExecutionStream getReduceStream() {
        return null;
    }

    /**
     * hint is not needed for mapper plan, return null
     */
    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    /**
     * hint is not needed for mapper plan, return null
     */
    @Override
    public Integer getNumReducersHint() {
        return null;
    }

    /**
     * Set properties. From JobDimension interface.
     */
    @Override
    public void setProperties(Properties props) {
        this.properties = props;
        if (this.properties != null) {
            Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks",
                    properties);
            if (value != null) {
                // Properties override the default capacity of 1 only when the key is present;
                // otherwise the default stays.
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

    /**
     * Get the initial input data for the mapper part of the job. From
     * TaskParallelPlan interface.
     */
    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
        int entriesOfEachMapper = 0;
        // With more than one map slot, the models are split over capacity minus 1 mappers.
        // Example: 5 slots and 2000 models give 2000/4 = 500 per mapper. A capacity of 0 would
        // divide by minus 1 and give a negative count, which the minimum clamp then raises.
        if(maxMapCapacity == 1) {
            entriesOfEachMapper = modelList.size()/maxMapCapacity;
        } else {
            entriesOfEachMapper = modelList.size()/(maxMapCapacity -1);
        }
        
        // The upper clamp is applied before the lower one, so if the minimum from the setting is
        // above 1000, the minimum wins.
        if(entriesOfEachMapper > maxMapSelectAbility) {
            entriesOfEachMapper = maxMapSelectAbility;
        }
        if(entriesOfEachMapper < minMapSelectAbility) {
            entriesOfEachMapper = minMapSelectAbility;
        }

        log.debug("Each mapper targets:" + entriesOfEachMapper);
        //Number of sub model read in this mapper
        int num = 0;
        MapInstruction mapInstruction = null;
        // The list is cut into consecutive chunks of entriesOfEachMapper names. The last
        // instruction may hold fewer names, e.g. 450 models in chunks of 200 give 200, 200 and 50.
        // An empty model list gives no instructions.
        for(String name : modelList) {
            if(num == 0) {
                mapInstruction = new MapInstruction();
                instructions.add(mapInstruction);
            }
            num ++;
            // When the count reaches the chunk size, the current name is still added to the
            // current instruction; resetting num to 0 makes the next name start a new instruction.
            if(num >= entriesOfEachMapper) {
                mapInstruction.addEntryName(name);
                
                //Clear the number
                num = 0;
            } else {
                mapInstruction.addEntryName(name);
            }
        }
               
        return ComponentUtils.asInstructions("mapInstructions", instructions);
    }

    /**
     * Get number of all targets
     *
     * @return number of all targets
     */
    @Override
    public int getNumberOfTargets() {
        int num = 0;

        // A null model list counts as zero targets. getMapperInstructions does not guard against
        // null in the same way.
        if (modelList != null)
            num += modelList.size();

        return num;
    }

    /**
     * Creates the components.
     */
    private Components createMapComponents() {
        return new Components(ComponentUtils.createStreamComponent("0", "summary_mapper", "tcm", parameters));
    }

    /**
     * Create data connections
     */
    private DataConnections createMapDataConnections() {
        DataConnections result = new DataConnections();
        result = result.connect("0", "application");
        return result;
    }
}
