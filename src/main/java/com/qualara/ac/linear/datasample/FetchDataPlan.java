/*
 * Describes a one-mapper-component, one-reducer job for the linear module and hands the framework
 * everything it needs to run it. The map and reduce streams each hold a single linear component
 * that receives this plan's parameters. The shared data given to the constructor is shipped to
 * mappers on the "mapSharedDataChannel" channel, which FilterRecords skips when it reads its
 * input. A placeholder instruction stream, a fixed count of one reducer and a capacity read from
 * job properties complete the plan. Results from the reducer side are merged by FetchDataReducer.
 */
package com.qualara.ac.linear.datasample;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.linear.base.DummySharedData;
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
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Linear Reduced Fetchdata plan.
 */
public class FetchDataPlan implements TaskParallelPlan, MapperSharedData,
        JobDimension, JobAware, MappersShareDataSource {

    private static Logger log = Logger.getLogger(FetchDataPlan.class);
    protected Parameters parameters;
    /**
     * Opaque payload supplied by the caller and sent unchanged to every mapper through
     * getMapperSharedData; it may be null.
     */
    protected ACSerializable mapSharedData = null;
    /**
     * Defaults to 1 and changes only when setProperties finds the "max.map.parallel.tasks"
     * property.
     */
    protected int maxMapCapacity = 1;

    /**
     * Keeps references to both arguments; the parameters are handed to each stream component when
     * the streams are built.
     */
    public FetchDataPlan(Parameters pars, ACSerializable mapSharedData) {

        this.parameters = pars;
        this.mapSharedData = mapSharedData;

    }

    @Override
    public ExecutionStream getMapStream() {
        if (log.isDebugEnabled()) {
            log.debug("getMapStream");
        }
        // Component "0" is wired straight to the application output, so mapper records leave the
        // map stream unaltered by any other component.
        return new ExecutionStream("MAP", new Components(
                new StreamComponent() {
                    {
                        id = "0";
                        componentId = "Linear_modelselect_mapper";
                        moduleId = "linear";
                        // The qualified this is needed because the anonymous StreamComponent has
                        // its own parameters field, which a bare name would refer to.
                        parameters = FetchDataPlan.this.parameters;
                    }
                }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        if (log.isDebugEnabled()) {
            log.debug("getReduceStream");
        }
        return new ExecutionStream("REDUCE", new Components(
                new StreamComponent() {
                    {
                        id = "0";
                        componentId = "linear_reducer";
                        moduleId = "linear";
                        parameters = FetchDataPlan.this.parameters;
                    }
                }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public void setProperties(Properties props) {
        if (log.isDebugEnabled()) {
            log.debug("JobAware properties: " + props);
        }
        // A null property set, or one without the key, leaves maxMapCapacity at its previous
        // value, which is 1 unless set before.
        if (props != null) {
            Integer value = ACMapReduceUtils.getIntProperty(
                    "max.map.parallel.tasks", props);
            if (value != null) {
                maxMapCapacity = value;
            }
            if (log.isDebugEnabled()) {
                log.debug("Max map capacity: " + maxMapCapacity);
            }
        }

    }

    /**
     * Returns exactly one instruction, a serialized DummySharedData(0) under the name
     * "mapInstructions", so the mappers get a single placeholder instruction.
     */
    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        ArrayList<InputStream> instructions = new ArrayList<InputStream>(1);
        instructions.add(ComponentUtils.asInputStream(new DummySharedData(0)));
        return new Tuple2<String, Collection<InputStream>>("mapInstructions",
                instructions);
    }

    @Override
    public Integer getNumMappersHint() {
        // let the platform decide
        return null;
    }

    /**
     * One reducer means every mapper result is merged in a single place before finalization.
     */
    @Override
    public Integer getNumReducersHint() {
        return 1;
    }

    public int getMaxMapCapacity() {
        return maxMapCapacity;
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return ACMapReduceUtils.generateSharedData(
                "mapSharedDataChannel", mapSharedData);

    }

    /**
     * Names the same module and component as the map stream so the framework targets the mapper
     * declared in getMapStream.
     */
    @Override
    public ComponentId getMapperTargetComponent() {
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "linear";
            }
            @Override
            public String getComponentId() {
                return "Linear_modelselect_mapper";
            }
        };
    }

    @Override
    public int getNumberOfTargets() {
        return 1;
    }
    
}
