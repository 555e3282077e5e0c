/*
 * Describes a one-round map-reduce job for model selection that fetches data. The map side runs
 * the generalized linear model-selection mapper and the reduce side a single generalized linear
 * reducer, and both receive the parameters given to the constructor. The framework learns the
 * job's shape through the plan interfaces. getMapStream and getReduceStream give the component
 * wiring, getMapperInstructions gives the work for each mapper, and getMapperSharedData sends the
 * shared object to every mapper on a named channel. setProperties can change the map capacity from
 * job properties before getMaxMapCapacity reads it.
 */
package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.generalizedlinear.base.DummySharedData;
import com.qualara.ac.generalizedlinear.base.GLEPlan;
import com.qualara.ac.generalizedlinear.base.GLEUtility;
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
 * 
 * <br>
 * <b>Description:</b> Map reduce plan for model select, used for fetching data
 * 
 */
public class ModelSelectFetchDataPlan implements TaskParallelPlan, MapperSharedData, JobDimension,

        JobAware, MappersShareDataSource {
    /**
     * Logs under the GLEPlan logger name, so this plan's debug output appears with that class's
     * entries.
     */
    private static Logger log = Logger.getLogger(GLEPlan.class);

    /**
     * The same object is handed to both the mapper and the reducer components.
     */
    protected Parameters parameters;

    /**
     * Sent to the mappers through getMapperSharedData.
     */
    protected ACSerializable mapSharedData = null;

    /**
     * Upper bound on parallel map tasks. It stays 1 unless setProperties finds a
     * max.map.parallel.tasks value.
     */
    protected int maxMapCapacity = 1;

    public ModelSelectFetchDataPlan(MutableParameters pars, ACSerializable mapSharedData) {
        parameters = pars;
        this.mapSharedData = mapSharedData;
    }

    @Override
    public ExecutionStream getMapStream() {
        log.debug("getMapStream");
        // Component id 0 is wired to the application endpoint, and it carries this plan's
        // parameters.
        return new ExecutionStream("MAP", new Components(
                new StreamComponent() {
                    {
                        id = "0";
                        componentId = "generalizedLinear_modelselect_mapper";
                        moduleId = "generalizedLinear";
                        parameters = ModelSelectFetchDataPlan.this.parameters;
                    }
                }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        log.debug("getReduceStream");
        // Wired the same way as the map stream but with the reducer component; getNumReducersHint
        // asks for one reducer.
        return new ExecutionStream("REDUCE", new Components(
                new StreamComponent() {
                    {
                        id = "0";
                        componentId = "generalizedLinear_reducer";
                        moduleId = "generalizedLinear";
                        parameters = ModelSelectFetchDataPlan.this.parameters;
                    }
                }), new DataConnections()
                .connect("0", "application"), null);
    }

    @Override
    public void setProperties(Properties props) {
        if (log.isDebugEnabled())
            log.debug("JobAware properties: " + props);
        // A null property set, or a null result from the lookup, leaves the capacity as it was.
        if (props != null) {
            Integer value;
            value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks",
                    props);
            if (value != null)
                maxMapCapacity = value;

            if (log.isDebugEnabled())
                log.debug("Max map capacity: " + maxMapCapacity);
        }
    }

    @Override
    public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
        // Exactly one instruction is produced, a serialized DummySharedData(0), so the list is
        // sized to 1.
        ArrayList<InputStream> instructions = new ArrayList<InputStream>(1);
        instructions.add(ComponentUtils.asInputStream(new DummySharedData(0)));
        return new Tuple2<String, Collection<InputStream>>("mapInstructions",
                instructions);
    }

    @Override
    public Integer getNumMappersHint() {
        // Gives no mapper count hint, unlike the reducer side.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        return 1;
    }

    public int getMaxMapCapacity() {
        return maxMapCapacity;
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {

        // Packs the shared object under the name mapSharedDataChannel; FilterRecords skips any
        // input channel with this name.
        return GLEUtility.generateSharedData("mapSharedDataChannel",
                mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // Names the same module and mapper component used in getMapStream.
        return new ComponentId() {

            @Override
            public String getModuleId() {
                return "generalizedLinear";
            }

            @Override
            public String getComponentId() {
                return "generalizedLinear_modelselect_mapper";
            }
        };
    }

    @Override
    public int getNumberOfTargets() {
        // One target, matching the single instruction built in getMapperInstructions.
        return 1;
    }
}
