/*
 * Describes one data-parallel job as two single-component streams in module "tree", one for the
 * map step and one for the reduce step, each given the same analytic parameters. The serialized
 * map data is sent to the map component and the variable list to the reduce component, each under
 * its own shared-data channel name. The reduce-task count hint comes from the key count given to
 * the constructor.
 */
package com.qualara.ac.tree.chaid.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * One CHAID level: tree:chaid_mapper gets the tree as shared data and sums each leaf's crosstabs,
 * tree:chaid_reducer gets the variable list and merges the categories of each crosstab.
 */
public class Plan implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension {

    private static final String MODULE = "tree";
    private static final String MAPPER = "chaid_mapper";
    private static final String REDUCER = "chaid_reducer";

    private final Parameters parameters;
    private final ACSerializable mapData;
    private final VarList varList;
    private final int keyCount;

    /**
     * All four values are only stored here and read later by the stream, hint and shared-data
     * getters; a key count of zero or less gives no reducer hint.
     */
    public Plan(Parameters parameters, ACSerializable mapData, VarList varList, int keyCount) {
        this.parameters = parameters;
        this.mapData = mapData;
        this.varList = varList;
        this.keyCount = keyCount;
    }

    /**
     * Builds a stream with one component, id "0", whose output is connected to "application". The
     * anonymous subclass sets inherited fields in an instance initializer, so Plan.this.parameters
     * is needed to reach the plan's field, which the inherited field named parameters hides.
     */
    private ExecutionStream stream(final String comp) {
        return new ExecutionStream(new Components(new StreamComponent() {
            {
                id = "0";
                componentId = comp;
                moduleId = MODULE;
                parameters = Plan.this.parameters;
            }
        }), new DataConnections().connect("0", "application"), null);
    }

    /**
     * Pairs module "tree" with the given component name, using the same constants as stream(), so
     * the shared-data target matches the component each stream runs.
     */
    private static ComponentId id(final String componentId) {
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return MODULE;
            }

            @Override
            public String getComponentId() {
                return componentId;
            }
        };
    }

    @Override
    public ExecutionStream getMapStream() {
        return stream(MAPPER);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return stream(REDUCER);
    }

    @Override
    public Integer getNumMappersHint() {
        // Gives no hint for the number of map tasks.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // at most one reduce task a key: a crosstab is merged in one piece
        return keyCount > 0 ? keyCount : null;
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // The mapper and reducer channels have different names, so each side's shared data travels
        // under its own key.
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        return id(MAPPER);
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", varList);
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        return id(REDUCER);
    }
}
