/*
 * Builds the map and reduce execution streams for the SDC engine on a data-parallel framework.
 * Each stream has one component with id "0", sdc_mapper or sdc_reducer in the sdc family,
 * configured by the shared parameters, and its output is wired to the application. When shared
 * data was passed to the constructor, it is supplied to that stream as application input under id
 * "0" through a record channel named sharedDataChannel. A null value leaves the stream without it.
 * Subclasses add job sizing and their own property handling.
 */
package com.qualara.ac.sdc.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.PropertiesParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/*
 * Basic SDCPlan which provides the basic configuration of the components in the plan
 */
public class SDCPlan implements DataParallelPlan, JobAware {
	/**
	 * Parameters given to both the mapper and the reducer component when the streams are built.
	 */
	protected MutableParameters parameters;
	/**
	 * Settings read by the subclasses when sizing the job.
	 */
	protected SDCSettings settings;
	protected VarList varList;
	/**
	 * Optional data handed to the map stream; null means none is attached.
	 */
	protected ACSerializable mapSharedData;
	/**
	 * Optional data for the reduce stream, with null meaning none.
	 */
	protected ACSerializable redSharedData;
	// parser for the incoming properties from Job
	protected PropertiesParser propParser;
	
	public SDCPlan(MutableParameters parameters, SDCSettings settings, VarList varList, 
			ACSerializable mapSharedData, ACSerializable redSharedData) {
		this.parameters = parameters;
		this.settings = settings;
		this.varList = varList;
		this.mapSharedData = mapSharedData;
		this.redSharedData = redSharedData;
	}
	
	@Override
	public ExecutionStream getMapStream() {	
		// A new builder is made on every call, so each call returns a freshly built stream from
		// the current fields.
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		
		if (mapSharedData != null) {
			// Wraps the shared object as a record channel named sharedDataChannel and maps it to
			// id "0", the same id the component uses.
			IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>(
					"0", AFUtils.toTraversableBuilder(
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
		
		if (redSharedData != null) {
			IdMapping<TraversableBuilder<RecordChannel>> sharedData = new IdMapping<TraversableBuilder<RecordChannel>>(
					"0", AFUtils.toTraversableBuilder(
							ComponentUtils.asRecordChannel("sharedDataChannel", redSharedData)));
			builder.setApplicationInputData(sharedData);
			builder.setApplicationInputData(sharedData);
		}
		
		return builder.build();

	}

	@Override
	public void setProperties(Properties props) {
		// Only this base version assigns the propParser field declared here; both subclasses
		// override it.
		propParser = new PropertiesParser(props);
	}

	private Components createMapComponents() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);

		// map execution streamComponent
		streamComponentList.add(ComponentUtils.createStreamComponent("0",
				"sdc_mapper", "sdc", parameters));

		return new Components(streamComponentList);
	}

	private DataConnections createMapDataConnections() {

		DataConnections connections = new DataConnections();
		
		// Routes the output of component "0" to the application, and the DataConnections returned
		// by connect is the one kept.
		connections = connections.connect("0", "application");
		
		return connections;
	}

	private Components createReduceComponents() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);

		// reduce execution streamComponent
		streamComponentList.add(ComponentUtils.createStreamComponent("0",
				"sdc_reducer", "sdc", parameters));

		return new Components(streamComponentList);
	}

	private DataConnections createReduceDataConnections() {

		DataConnections connections = new DataConnections();
		
		connections = connections.connect("0", "application");

		return connections;
	}
	
	
}
