/*
 * Describes the time-field range job as a map stream running "range_time_mapper" and a reduce
 * stream running "range_time_reducer". Both use the fixed stream name "stemdp" and the parameters
 * passed to the constructor. The plan asks for one reducer, gives no mapper hint, and keeps any
 * Properties handed to setProperties.
 */
package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

import java.util.Properties;

public class RangeTimeFieldPlan implements DataParallelPlan,JobDimension,JobAware {
	
	private Parameters rawParameters=null;
	Properties properties=null;
	
	public RangeTimeFieldPlan(StemdpParamParser parser, Parameters pars)
	{
		rawParameters=pars;
	}

	@Override
	public ExecutionStream getMapStream() {
		
		// The stream name is the literal "stemdp" here, unlike the multi-source plan, which asks
		// its parser for the name.
		return new ExecutionStream("stemdp",
				new Components(new StreamComponent() {
				 {
	                	id="0";
	                    componentId = "range_time_mapper";
	                    moduleId = "stemdp";
	                    // rawParameters is read from the enclosing plan inside the anonymous
	                    // component's instance initializer.
	                    parameters = rawParameters;
				 	}
				 }), new DataConnections().connect("0","application"), null);

	}

	@Override
	public ExecutionStream getReduceStream() {
	
		return new ExecutionStream("stemdp",
				new Components(new StreamComponent() {
				 {
	                	id="0";
	                    componentId = "range_time_reducer";
	                    moduleId = "stemdp";
	                    parameters = rawParameters;
				 	}
				 }), new DataConnections().connect("0","application"), null);
	}

	@Override
	public void setProperties(Properties props) {	
		// The job framework passes properties through JobAware, and they are stored as given, null
		// included.
		properties=props;	
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// A single reducer means one range_time_reducer merges all mapper outputs.
		return 1;
	}

}
