/*
 * Describes a map-only task-parallel job for the spatial temporal cluster estimation. Every mapper
 * runs the stc_parallel_mapper component, receives the same shared data and gets a subset of the
 * theta values. setProperties reads the map capacity, which caps both the number of instructions
 * built and the mapper hints. getMapperInstructions spreads the thetas round-robin over at most
 * that many EstimationInstruction objects. setProperties therefore has to run before it for a
 * configured capacity to apply.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.stc.utils.STCUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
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

import org.apache.log4j.Logger;

/**
 * Description: A plan class of the spatial temporal cluster algorithm.
 * Includes mappers only, no reducer.
 */
public class EstimationPlan implements TaskParallelPlan, MapperSharedData,
                JobDimension, JobAware, MappersShareDataSource {
    private static Logger log = Logger.getLogger(EstimationPlan.class);

    /**
     * Plan properties.
     */
    protected Properties properties;

    /**
     * Max map capacity (parallel tasks).
     */
    protected int maxMapCapacity = 1;

    /**
     * Max reduce capacity.
     */
    protected int maxReduceCapacity = 1;

    /**
     * algorithm parameters.
     */
    protected Parameters parameters;

    /**
     * Shared data in map operations.
     */
    protected ACSerializable mapSharedData = null;

    /**
     * Task list of theta.
     */
    private List<Double> thetaTasks = null;


    /**
     * Instruction list data.
     */
    private List<EstimationInstruction> instructions = null;

    /**
     * An constructor.
     * @param pars algorithm parameters
     * @param mapSharedData shared data for the mappers
     * @param argThetaTasks theta task list
     */
    public EstimationPlan(MutableParameters pars, ACSerializable mapSharedData,
            List<Double> argThetaTasks) {
        this.parameters = pars;
        // The stored object is later turned into the stream under "mapSharedDataChannel", which
        // every mapper receives.
        this.mapSharedData = mapSharedData;
        // The list is kept by reference, so getMapperInstructions and the hints read its size at
        // the time they are called.
        this.thetaTasks = argThetaTasks;
    }

    @Override
    public ExecutionStream getMapStream() {
        log.debug("getMapStream");

        // A single map component with id "0", carrying this plan's parameters and the same module
        // and component ids as getMapperTargetComponent, connected to "application".
        return new ExecutionStream("MAP",
            new Components(
                    new StreamComponent() {
                        {
                            this.id = "0";
                            this.componentId = "stc_parallel_mapper";
                            this.moduleId = "stc";
                            this.parameters = EstimationPlan.this.parameters;
                        }
                    }),
            new DataConnections().connect("0", "application"), null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        log.debug("getReduceStream");

        // Null means there is no reduce stage; getNumReducersHint also returns 0.
        return null;
    }



    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        // mapCount is the smaller of the theta count and the capacity, and theta i goes to
        // instruction i % mapCount. Five thetas with capacity 2 give instruction 0 thetas 0, 2 and
        // 4 and instruction 1 thetas 1 and 3. With no thetas the loop never runs, so a zero
        // mapCount is never divided by. With thetas and a capacity of 0, the modulo throws
        // ArithmeticException.
        int mapCount = thetaTasks.size();
        if (maxMapCapacity <= mapCount) {
            mapCount = maxMapCapacity;
        }

        this.instructions = new ArrayList<>();
        for (int i = 0; i < thetaTasks.size(); ++i) {
            int pos = i % mapCount;
            EstimationInstruction ins = null;
            // The first pass of the round robin creates the instructions in position order; later
            // passes reuse them.
            if (pos >= this.instructions.size()) {
                ins = new EstimationInstruction();
                this.instructions.add(ins);
            } else {
                ins = this.instructions.get(pos);
            }

            ins.addThetas(thetaTasks.get(i));
        }

        // Serialized under "mapInstructions", the channel name the map component sorts into its
        // instruction channel.
        return ComponentUtils.asInstructions("mapInstructions",
            this.instructions);
    }

    /**
     * Equals the instruction count from getMapperInstructions: the smaller of the theta count and
     * the capacity.
     */
    @Override
    public int getNumberOfTargets() {
        // Don't use more than specified by user.
        return thetaTasks.size() > maxMapCapacity ? maxMapCapacity : thetaTasks.size();
    }

    @Override
    public void setProperties(Properties props) {
        log.debug("JobAware properties: " + props);

        // Without properties, or without "max.map.parallel.tasks", the capacity stays at its
        // default of 1, which puts every theta into one instruction.
        if (props != null) {
            Integer value = ACMapReduceUtils.getIntProperty(
                "max.map.parallel.tasks", props);
            if (value != null) {
                maxMapCapacity = value;
            }

            log.debug("Max map capacity: " + maxMapCapacity);
        }
    }

    /**
     * Returns the same number as getNumberOfTargets.
     */
    @Override
    public Integer getNumMappersHint() {
        //TODO returns a number for how many mappers needed, no preference: null
        return thetaTasks.size() > maxMapCapacity ? maxMapCapacity : thetaTasks.size();
    }

    @Override
    public Integer getNumReducersHint() {
        //TODO returns a number for how many Reducers needed
        return 0;
    }


    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // The name matches the channel the map component keeps as shared data; STCUtility turns
        // the object into the stream.
        return STCUtility.generateSharedData("mapSharedDataChannel",
            mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // Same module and component ids as the map stream component and as
        // STCTaskParallelMapComponent's descriptor.
        return new ComponentId() {
            @Override public String getModuleId() {
                return "stc";
            }

            @Override public String getComponentId() {
                return "stc_parallel_mapper";
            }
        };
    }
}
