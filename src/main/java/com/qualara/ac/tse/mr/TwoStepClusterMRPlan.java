/*
 * Plans a two-step clustering job. In each map task the tse_mapper output feeds a twostep_mapper
 * configured from the separate cluster parameters, and that component's output goes to the
 * application; the reduce stream runs only a twostep_reducer. Optional shared data for each phase
 * is wrapped as a record channel and supplied as application input under id 0, and the reducer
 * count is derived from the block total and the reduce capacity.
 */
package com.qualara.ac.tse.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.PropertiesParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;

import java.util.ArrayList;
import java.util.List;

public class TwoStepClusterMRPlan extends TSEPlan {
	private Parameters ceParams;
	private ACSerializable mapSharedData;
	private ACSerializable redSharedData; 

	public TwoStepClusterMRPlan(MutableParameters parameters, TSESettings settings, MutableParameters clusterParams, ACSerializable mapSharedData, ACSerializable redSharedData) {
		super(parameters, settings);
		this.ceParams = clusterParams;
		this.redSharedData = redSharedData;
		this.mapSharedData = mapSharedData;
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		// Without shared data the map stream gets no application input data at all.
		if(mapSharedData != null) {
			IdMapping<TraversableBuilder<RecordChannel>> sharedData = 
					new IdMapping<TraversableBuilder<RecordChannel>>("0", 
							AFUtils.toTraversableBuilder(
									ComponentUtils.asRecordChannel("sharedDataChannel", mapSharedData)));
			builder.setApplicationInputData(sharedData);
		}
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createReduceComponents());
		builder.setDataConnections(createReduceDataConnections());
		if(redSharedData != null) {
			IdMapping<TraversableBuilder<RecordChannel>> sharedData = 
					new IdMapping<TraversableBuilder<RecordChannel>>("0",
							AFUtils.toTraversableBuilder(
									ComponentUtils.asRecordChannel("redSharedDataChannel", redSharedData)));
			builder.setApplicationInputData(sharedData);
			builder.setApplicationInputData(sharedData);
		}
		return builder.build();
	}	
	
	private Components createMapComponents() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
		streamComponentList.add(
				ComponentUtils.createStreamComponent("0", "tse_mapper", "tse", params));
		streamComponentList.add(
				ComponentUtils.createStreamComponent("1", "twostep_mapper", "cluster", ceParams, true));
		return new Components(streamComponentList);		
	}
	
	private DataConnections createMapDataConnections() {
		DataConnections connections = new DataConnections();
		// Component 0 feeds component 1, so the tse_mapper output passes through the cluster
		// component before reaching the application.
		connections = connections.connect("0", "1");
		connections = connections.connect("1", "application");
		return connections;
	}
	
	private Components createReduceComponents() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(1);
		streamComponentList.add(
				ComponentUtils.createStreamComponent("0", "twostep_reducer", "cluster", ceParams));
		return new Components(streamComponentList);		
	}
	
	private DataConnections createReduceDataConnections() {
		DataConnections connections = new DataConnections();
		connections = connections.connect("0", "application");
		return connections;
	}
	
	@Override
	public Integer getNumReducersHint() {
		// Without properties the base class hint, null, is used; with properties, this branch
		// returns null unless both counts read as positive.
		if(props != null) {
			Integer result = null;
			PropertiesParser parser = new PropertiesParser(props);
			// A missing entry reads as -1, which fails the positivity test below.
			int maxRedCapacity = parser.getInt("max.reduce.parallel.tasks", -1);
			int totalBlocks = parser.getInt("total.blocks", -1);
			if(maxRedCapacity > 0 && totalBlocks > 0) {
			    // The product is taken in double after 1.0 *, so totalBlocks * s cannot overflow
			    // int.
			    long s = 3;
				int MaxDataPointsCFHAC = 50000;
				int MaxDataPointsMatrixHAC = 5000;
				int MinSubClusters = 500;
				// at most 10 reducers, and no more than the reduce capacity allows
				result = (int)Math.ceil(Math.min(1.0 * totalBlocks * s / MaxDataPointsCFHAC, 10));
				// Worked example: 100000 blocks give 100000 * 3 / 50000 = 6, under the cap of 10,
				// so 6; with a capacity of 4 the result drops to 4. Because of the ceiling, even 1
				// block yields 1 reducer, as 0.00006 rounds up.
				result = Math.min(result, maxRedCapacity);
			}
			return result;
		}
		
		return super.getNumReducersHint();
	}
}
