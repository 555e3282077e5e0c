/*
 * Describes how the generalized linear module runs in a data-parallel job. The map stream runs the
 * generalizedLinear_mapper component and the reduce stream runs generalizedLinear_reducer, both
 * with the same parameters. Exactly one reducer is requested, and no mapper count is suggested.
 * The object given as map shared data is serialized for the mapper component. Job properties can
 * raise or lower the map and reduce capacity limits, which otherwise stay at 1.
 */
package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A plan governs the distributed execution of an algorithm.
 * It defines the map and reduce executions.
 */
public class GLEPlan implements DataParallelPlan, MapperSharedData, JobDimension, JobAware {
	private static Logger log = Logger.getLogger(GLEPlan.class);
	protected Properties properties;
	/**
	 * Both capacities default to 1 and are overwritten only when setProperties finds the matching
	 * key.
	 */
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;

	protected Parameters parameters;
	protected ACSerializable mapSharedData = null;
	
	/**
	 * The variable list is accepted but not kept; only the parameters and the shared data are
	 * stored.
	 */
	public GLEPlan(MutableParameters pars, VarList varList, ACSerializable mapSharedData) {
		this.parameters = pars;
		this.mapSharedData = mapSharedData;
	}

	@Override
	public ExecutionStream getMapStream() {
		log.debug("getMapStream");
		// A single component with id "0" is wired to the "application" endpoint; the reduce stream
		// below has the same shape.
		return new ExecutionStream(
			"MAP",
			new Components(new StreamComponent() { {
				id = "0";
				componentId = "generalizedLinear_mapper";
				moduleId = "generalizedLinear";
				parameters = GLEPlan.this.parameters;
			} }
		), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");
		return new ExecutionStream(
			"REDUCE",
			new Components(new StreamComponent() { {
				id = "0";
				componentId = "generalizedLinear_reducer";
				moduleId = "generalizedLinear";
				parameters = GLEPlan.this.parameters;
			} }
		), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public Integer getNumMappersHint() {
		// Returning null gives no hint on the mapper count.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// A single reducer means all map output is combined in one reduce task.
		return 1;
	}

	@Override
	public void setProperties(Properties props) {
		if(log.isDebugEnabled()) {
		    log.debug("JobAware properties: " + props);
		}
		// Properties are stored even when null; in that case the capacities keep their current
		// values.
		properties = props;
		if (properties != null) {
			Integer i = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", properties);
			if (i != null) maxMapCapacity = i;
			i = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
			if (i != null) maxReduceCapacity = i;
			if(log.isDebugEnabled()) {
			    log.debug("Max map capacity: " + maxMapCapacity);
			    log.debug("Max reduce capacity: " + maxReduceCapacity);
			}
		}
	}

	public int getMaxMapCapacity() {
		return maxMapCapacity;
	}

	public int getMaxReduceCapacity() {
		return maxReduceCapacity;
	}

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // Serializes the shared data under the channel name "mapSharedDataChannel" for the
        // component named by getMapperTargetComponent.
        return GLEUtility.generateSharedData("mapSharedDataChannel", mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        // The module and component ids must match those used in getMapStream so the shared data
        // reaches the mapper that runs.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "generalizedLinear";
            }
            @Override
            public String getComponentId() {
                return "generalizedLinear_mapper";
            }
        };
    }
	
}
