/*
 * Describes a one-component job: a tse_mapper in the map stream and a tse_reducer in the reduce
 * stream, each built from the shared params and wired straight to the application, with a reducer
 * count sized from the block total.
 */
package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.PropertiesParser;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;

public class FeatsPrepMRPlan extends TSEPlan {
	
	public FeatsPrepMRPlan(MutableParameters params, TSESettings settings) {
		super(params, settings);
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(
				ComponentUtils.createStreamComponent("0", "tse_mapper", "tse", params))
		);
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(
				ComponentUtils.createStreamComponent("0", "tse_reducer", "tse", params))
		);
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		return builder.build();
	}
	
	@Override
	public Integer getNumReducersHint() {
		Integer result = null;
		if(props != null) {
			PropertiesParser propParser = new PropertiesParser(props);
			// Null when the property is absent, in which case no hint is given and null is
			// returned, as it also is when no properties were set.
			Integer totalBlocks = propParser.getInt("total.blocks", null);
			// For 2500 blocks this yields 2 + 1 = 3 reducers; for 3000 it yields exactly 3.
			if(totalBlocks != null) {
				// one reducer per started group of 1000 blocks
				result = totalBlocks / 1000 + (totalBlocks % 1000 == 0 ? 0 : 1); 
			}
		}
		return result;
	}
}
