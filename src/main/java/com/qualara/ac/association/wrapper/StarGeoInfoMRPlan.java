/*
 * Describes one map-reduce job for the star module. The map side runs the starMapper component and
 * the reduce side the starReducer component, each given the same Parameters and fed from the
 * "application" data connection. A GeoInfoMapperState set through setMappperState is serialized
 * into mapper shared data on mapSharedDataChannel; if it was never set, the field is still null
 * when that data is built. Only one reducer is requested.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.association.mapreduce.GeoInfoMapperState;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class StarGeoInfoMRPlan implements DataParallelPlan, MapperSharedData, JobDimension
{
	private static final Logger log = Logger.getLogger(StarGeoInfoMRPlan.class);
	
	private Parameters parameters = null;
	
	private GeoInfoMapperState mapState = null;
	
	public StarGeoInfoMRPlan(Parameters parameters)
	{
		this.parameters = parameters;
	}
	@Override
	public ExecutionStream getMapStream() 
	{
		log.debug("[star stargeomrplan] getMapStream()");
		// Double-brace initializer: an anonymous ExecutionStream subclass whose instance block
		// fills its fields. The inner StreamComponent must name the outer field as
		// StarGeoInfoMRPlan.this.parameters, because inside it parameters refers to its own field.
		return new ExecutionStream(){{
			
			components = new Components(new StreamComponent(){{
			
				id = "0";
				componentId = "starMapper";
				moduleId = "star";
				parameters = StarGeoInfoMRPlan.this.parameters;
				
			}});
			// Connects component "0" to the application input; this id must match the one set on
			// the component above.
			dataConnections = new DataConnections().connect("0", "application");
			containerConnections = new ContainerConnections();
		}};
	}

	@Override
	public ExecutionStream getReduceStream() 
	{
		log.debug("[star stargeomrplan] getReduceStream()");
		return new ExecutionStream(){{
			
			components = new Components(new StreamComponent(){{
			
				id = "0";
				componentId = "starReducer";
				moduleId = "star";
				parameters = StarGeoInfoMRPlan.this.parameters;
				
			}});
			dataConnections = new DataConnections().connect("0", "application");
			containerConnections = new ContainerConnections();
		}};
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() 
	{
		// Serializes whatever mapState holds at call time under mapSharedDataChannel, addressed to
		// the mapper named by getMapperTargetComponent.
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapState);
	}
	
	@Override
	public ComponentId getMapperTargetComponent() 
	{
		// Uses the same module and component ids as the mapper in getMapStream.
		return new ComponentId()
		{
			@Override
			public String getModuleId() 
			{
				return "star";
			}
			
			@Override
			public String getComponentId() 
			{
				return "starMapper";
			}
		};
	}

	@Override
	public Integer getNumMappersHint() 
	{
		return null;
	}


	@Override
	public Integer getNumReducersHint() 
	{
		// A single reducer is used.
		return 1;
	}

	public void setMappperState(GeoInfoMapperState mapState) {
		this.mapState = mapState;
	}	
	
}
