/*
 * Describes a one-stage map-reduce job for generalized linear model selection. Every map task runs
 * the generalizedLinear_modelselect_mapper component, and one reduce task runs
 * generalizedLinear_reducer, both with the parameters given to the constructor. The object passed
 * in as mapSharedData goes to the mappers through getMapperSharedData, and
 * getMapperTargetComponent names that same mapper so that it receives the object. setProperties
 * can change the parallel map and reduce task limits from job properties; otherwise both stay at
 * 1.
 */
package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.generalizedlinear.base.GLEPlan;
import com.qualara.ac.generalizedlinear.base.GLEUtility;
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

public class PreSamplePlan implements DataParallelPlan, MapperSharedData, JobDimension, JobAware{
	private static Logger log = Logger.getLogger(GLEPlan.class);
	protected Properties properties;
	protected int maxMapCapacity = 1;      //max number of simultaneous map task in this user's thread
	protected int maxReduceCapacity = 1;   //max number of simultaneous reduce tasks in this user's thread 
	protected Parameters parameters = null;

	protected ACSerializable mapSharedData = null;
	
	/**
	 * Both arguments are stored by reference and handed out on every stream or shared-data
	 * request, so later changes to them are seen by this plan.
	 */
	public PreSamplePlan(MutableParameters pars,ACSerializable mapSharedData) {
		this.parameters = pars;
		
		this.mapSharedData = mapSharedData;
	}

	@Override
	public ExecutionStream getMapStream() {
		log.debug("getMapStream");

		return new ExecutionStream("MAP", new Components(
				new StreamComponent() {{
					// DataConnections refers to this id; the single component's output goes
					// straight to the application.
					id = "0"; 
					componentId="generalizedLinear_modelselect_mapper";
					moduleId = "generalizedLinear";
					// PreSamplePlan.this is needed because this initializer runs inside an
					// anonymous StreamComponent, whose own parameters field shadows the plan's
					// field.
					parameters = PreSamplePlan.this.parameters; 
				}}),
				new DataConnections()
				.connect("0", "application"),
				null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");

		return new ExecutionStream("REDUCE", new Components(
				new StreamComponent() {{
					id = "0"; 
					componentId = "generalizedLinear_reducer";
					moduleId = "generalizedLinear";
					parameters = PreSamplePlan.this.parameters;
				}}),
				new DataConnections()
				.connect("0", "application"),
				null);
	}

	@Override
	public Integer getNumMappersHint() {
		// A null hint states no mapper count.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// A single reducer means all mapper output is combined in one reduce task.
		return 1;  
	}

	@Override
	public void setProperties(Properties arg0) {
		if(log.isDebugEnabled()) log.debug("JobAware properties: " + arg0);
		
		// The properties are stored even when null; in that case both capacities keep their
		// current values, which are 1 unless set before.
		this.properties = arg0;
        if (null != properties) {
            Integer value ;
            //MAX MAP CAPACITY
            value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks",  properties);
            // A null result from getIntProperty leaves the previous map limit in place.
            if (null != value) {
                maxMapCapacity = value.intValue();
            }
            
            //MAX REDUCE CAPACITY
            value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks",  properties);
            // The same rule applies to the reduce limit.
            if (null != value) {
                maxReduceCapacity = value.intValue();
            }
            
            if (log.isDebugEnabled()) {
            	log.debug("Max map capacity: " + this.maxMapCapacity);
            	log.debug("Max reduce capacity: " + this.maxReduceCapacity);
            }
        }
	}

	/**
	 * @return the max number of simultaneous map tasks for this user's query.
	 */
	public int getMaxMapCapacity() {
		return this.maxMapCapacity;
	}

	/**
	 * @return the max number of simultaneous reduce tasks for this user's query.
	 */
	public int getMaxReduceCapacity() {
		return this.maxReduceCapacity;
	}

	/**
	 * @return example: ("channel1", theDataInputStream)
	 */
	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// GLEUtility pairs mapSharedData with the fixed channel name mapSharedDataChannel.
		return  GLEUtility.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	/**
	 * @return the component that should see {@link #getMapperSharedData()}
	 */
	@Override
	public ComponentId getMapperTargetComponent() {
		// These module and component ids must match the mapper declared in getMapStream. If one is
		// renamed there, change it here too, so that the shared data reaches that component.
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
}
