/*
 * Abstract base for model-selection map-reduce plans whose subclasses decide how work is split
 * into mapper instructions. It wires the generalized linear model-selection mapper and the
 * generalized linear reducer with the caller's parameters. It also sends one shared object to
 * every mapper, asks for one reducer and reads the parallel map limit from job properties. Three
 * flags fixed at construction decide whether the job reads sampled data and which earlier
 * iteration it reads from. When useSample is false, readDataFromInputs returns null and
 * readDataFromIterations returns -1. Otherwise both pick iteration 0 or 1 from tgtIsCat and, for
 * the sources only, hasCaseCount.
 */
package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.base.GLEPlan;
import com.qualara.ac.generalizedlinear.base.GLEUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * <br>
 * <b>Description:</b> Map reduce plan for model select
 * 
 */
public abstract class ModelSelectPlan implements TaskParallelPlan, MapperSharedData, JobDimension,

        JobAware, IterationDataPointer, MappersShareDataSource {
    private static Logger log = Logger.getLogger(GLEPlan.class);

    protected Parameters parameters;

    protected ACSerializable mapSharedData = null;

    protected int maxMapCapacity = 1;

    /**
     * When false, neither read method selects an earlier iteration.
     */
    private boolean useSample = false;

    /**
     * True selects iteration 1 in both read methods.
     */
    private boolean tgtIsCat = false;

    /**
     * Used only for non-categorical targets in readDataFromInputs, where true selects iteration 0.
     */
    private boolean hasCaseCount = false;

    public ModelSelectPlan(MutableParameters pars, VarList varList,
            ACSerializable mapSharedData,
            boolean useSample, boolean tgtIsCat, boolean hasCaseCount) {
        parameters = pars;
        this.mapSharedData = mapSharedData;
        this.useSample = useSample;
        this.tgtIsCat = tgtIsCat;
        this.hasCaseCount = hasCaseCount;

    }

    @Override
    public ExecutionStream getMapStream() {
        log.debug("getMapStream");
        return new ExecutionStream("MAP", new Components(
                new StreamComponent() {
                    {
                        id = "0";
                        componentId = "generalizedLinear_modelselect_mapper";
                        moduleId = "generalizedLinear";
                        parameters = ModelSelectPlan.this.parameters;
                    }
                }), new DataConnections().connect("0", "application"), null);
    }

    @Override
    public ExecutionStream getReduceStream() {
        log.debug("getReduceStream");
        return new ExecutionStream("REDUCE", new Components(
                new StreamComponent() {
                    {
                        id = "0";
                        componentId = "generalizedLinear_reducer";
                        moduleId = "generalizedLinear";
                        parameters = ModelSelectPlan.this.parameters;
                    }
                }), new DataConnections()
                .connect("0", "application"), null);

    }

    /**
     * Leaves maxMapCapacity unchanged when props is null or the lookup yields null. Subclasses
     * read the field when they split work across mappers.
     */
    @Override
    public void setProperties(Properties props) {
        if (log.isDebugEnabled())
            log.debug("JobAware properties: " + props);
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

    /**
     * Subclasses build the serialized work items here. DistLinkFuncSelectPlan, for example,
     * spreads its combinations over at most maxMapCapacity mappers.
     */
    @Override
    public abstract Tuple2<String, Collection<InputStream>> getMapperInstructions();

    @Override
    public Integer getNumMappersHint() {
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

        // Sends mapSharedData to the mappers on the channel named mapSharedDataChannel.
        return GLEUtility.generateSharedData("mapSharedDataChannel",
                mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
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
    public Source[] readDataFromInputs() {

        // With no sampling, no source is declared and the caller receives null rather than an
        // empty array.
        if (!useSample) {
            return null;
        }

        // Always one source. For a categorical target it returns 1. Otherwise it returns 0 when a
        // case count is present and 1 when not, so useSample=true, tgtIsCat=false,
        // hasCaseCount=true gives get() == 0.
        Source[] res = new Source[1];
        if (tgtIsCat) {
            res[0] = new IterationSource() {

                @Override
                public int get() {
                    return 1;
                }

            };
        }
        else {
            res[0] = new IterationSource() {

                @Override
                public int get() {
                    return hasCaseCount ? 0 : 1;
                }

            };
        }

        return res;
    }

    /**
     * Returns a one-element array: {-1} with no sampling, {1} for a categorical target and {0}
     * otherwise. hasCaseCount plays no part here, so with tgtIsCat=false and hasCaseCount=false,
     * readDataFromInputs gives 1 while this gives 0.
     */
    public int[] readDataFromIterations() {
        int[] res = new int[1];
        res[0] = -1;
        if (!useSample) {
            return res;
        }

        res[0] = 0;
        if (tgtIsCat) {
            res[0] = 1;
        }

        return res;
    }
}
