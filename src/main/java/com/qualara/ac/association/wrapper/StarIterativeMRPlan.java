/*
 * Plans one map-reduce pass of the star module, running starMapper and starReducer with shared
 * Parameters. An ARMapperState and an ARReducerState go to them as shared data on two separate
 * channels. The reducer count is the requested numOfReducers capped by the reduce capacity read in
 * setProperties, which also writes that capacity into the Parameters as ReduceTaskCapacity. That
 * write casts parameters to MutableParameters, so any other Parameters type fails there with a
 * ClassCastException. Callers set the states and the requested count through the setters before
 * the framework asks for hints and shared data.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.association.mapreduce.ARMapperState;
import com.qualara.ac.association.mapreduce.ARReducerState;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class StarIterativeMRPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension, JobAware
{
	private static final Logger log = Logger.getLogger(StarIterativeMRPlan.class);
	
	private Parameters parameters = null;
	
	private ARMapperState mapState = null;
	private ARReducerState redState = null;
	
	/**
	 * How many reducers the plan will try to use
	 */
	private int numOfReducers = 1;
	
	/**
	 * Job properties as last passed to setProperties, returned unchanged by getProperties.
	 */
	private Properties properties = null;
	
	/**
	 * The actual reduce capacity.
	 */
	private int maxReduceCapacity = 1;
	
	public StarIterativeMRPlan(Parameters parameters)
	{
		this.parameters = parameters;
	}
	@Override
	public ExecutionStream getMapStream() 
	{
		log.debug("[star starmrplan] getMapStream()");
		return new ExecutionStream(){{
			
			components = new Components(new StreamComponent(){{
			
				id = "0";
				componentId = "starMapper";
				moduleId = "star";
				parameters = StarIterativeMRPlan.this.parameters;
				
			}});
			dataConnections = new DataConnections().connect("0", "application");
			containerConnections = new ContainerConnections();
		}};
	}

	@Override
	public ExecutionStream getReduceStream() 
	{
		log.debug("[star starmrplan] getReduceStream()");
		return new ExecutionStream(){{
			
			components = new Components(new StreamComponent(){{
			
				id = "0";
				componentId = "starReducer";
				moduleId = "star";
				parameters = StarIterativeMRPlan.this.parameters;
				
			}});
			dataConnections = new DataConnections().connect("0", "application");
			containerConnections = new ContainerConnections();
		}};
	}

	@Override
	public void setProperties(Properties props) 
	{
		properties  = props;
		// Get an actual number of container capacity, so that the reduce
		// job can use all the connected containers.
		Integer value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
		// When the property is absent, the capacity keeps its previous value, which is 1 unless an
		// earlier call changed it.
		if ( value != null ) {
			maxReduceCapacity = value;
		}
		log.debug("Max reduce capacity: " + maxReduceCapacity);
		// Pass the capacity on to the runtime parameters.
		((MutableParameters)parameters).setParameter(Parameter.makeIntParam("ReduceTaskCapacity", maxReduceCapacity));
	}
	
	@Override
	public Integer getNumMappersHint() 
	{
		return null;
	}


	@Override
	public Integer getNumReducersHint() 
	{
		// The requested number of reducers, limited by the reduce capacity.
		int numOfReducers = Math.min(maxReduceCapacity, this.numOfReducers);
		// The local numOfReducers shadows the field. For example, a request of 4 with capacity 3
		// gives 3. With no max.reduce.parallel.tasks property the capacity stays 1, so one reducer
		// is used whatever was requested.
		return new Integer(numOfReducers);
	}
	
	@Override
	public Tuple2<String, InputStream> getReducerSharedData() 
	{
		// Reducer state travels on redSharedDataChannel, separate from the mapper channel,
		// addressed to the component named by getReducerTargetComponent.
		return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redState);
	}
	
	@Override
	public ComponentId getReducerTargetComponent() 
	{
		// Returns the same module and component ids as the reducer in getReduceStream.
		return new ComponentId()
		{

			@Override
			public String getModuleId() {
				return "star";
			}

			@Override
			public String getComponentId() {
				return "starReducer";
			}
		};
	}
	
	
	@Override
	public Tuple2<String, InputStream> getMapperSharedData() 
	{
		// Serializes whatever mapState holds at call time; it is still null if setMappperState was
		// never called.
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapState);
	}
	
	@Override
	public ComponentId getMapperTargetComponent() 
	{
		return new ComponentId()
		{
			@Override
			public String getModuleId() 
			{
				return "star";
			}
			
			@Override
			public String getComponentId() {
				String id = "starMapper";
				return id;
			}
		};
	}

	public void setMappperState(ARMapperState mapState) {
		this.mapState = mapState;
	}
	
	public void setReducerState(ARReducerState redState) {
		this.redState = redState;
	}

	/**
	 * Stores only the requested count; getNumReducersHint may return less once the capacity is
	 * applied.
	 */
	public void setNumOfReducers(int num)
	{
		numOfReducers = num;
	}

	public Properties getProperties() {
		return properties;
	}
}
