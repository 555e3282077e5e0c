/*
 * Routes the SDC engine's map-reduce work. createExecutionPlan picks the plan for the job type.
 * createMapOutput tells the job apart by the shared-data channel: with none it runs metadata
 * detection over the records, otherwise it merges fields using the shared variables and merge
 * result. createReduceOutput tells the job apart by the mapper channel's name: it either merges
 * the mappers' metadata results or passes records through the reduce iterator. Each call parses
 * fresh settings from the parameters and the variable list.
 */
package com.qualara.ac.sdc.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.sdc.base.SDCUtils;
import com.qualara.ac.sdc.computation.MetadataDetection;
import com.qualara.ac.sdc.mergefields.MapOutputRecordIterator;
import com.qualara.ac.sdc.mergefields.MergingSharedData;
import com.qualara.ac.sdc.mergefields.RedOutputRecordIterator;
import com.qualara.ac.sdc.settings.SDCJobType;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

/**
 * Builds the plans of the SDC jobs and the outputs of their map and reduce components. The
 * computing mappers get no shared data, so a mapper with shared data merges fields; the computing
 * reducers know their job by the name of the mapper channel.
 */
public class SDCMapReduceFactory {

	private static final String MAP_COMPUTING_CHANNEL = "mapCustomResultsChannel";
	private static final String RED_COMPUTING_CHANNEL = "redCustomResultsChannel";

	public static ExecutionPlan createExecutionPlan(SDCJobType jobType, MutableParameters parameters,
			SDCSettings settings, VarList varList, ACSerializable mapSharedData, ACSerializable redSharedData) {
		// UNKNOWN falls to the default branch and yields null rather than a plan.
		switch (jobType) {
		case COMPUTING:
			return new ComputingMRPlan(parameters, settings, varList, mapSharedData, redSharedData);
		case MERGING:
			return new MergingMRPlan(parameters, settings, varList, mapSharedData, redSharedData);
		default:
			return null;
		}
	}

	public static Traversable<? extends RecordChannel> createMapOutput(RecordChannel inputChannel,
			RecordChannel sharedDataChannel, MutableParameters parameters) {
		// A computing mapper has no shared data, so it builds its own variable list from the input
		// data model and the parameters.
		if (sharedDataChannel == null) {
			VarList varList = VarListHelper.createVarList(inputChannel.getDataModel(), parameters);
			MetadataDetection metadata = new MetadataDetection(settings(parameters, varList), varList);
			// The whole input is consumed here, before any output channel is returned.
			metadata.processRecords(inputChannel.getRecordIterator());
			return AFUtils.toTraversable(ComponentUtils.asRecordChannel(MAP_COMPUTING_CHANNEL, metadata));
		}
		MergingSharedData shared = ComponentUtils.readObject(MergingSharedData.class, sharedDataChannel);
		VarList varList = shared.getVarList();
		// The output data model is built from the input model and the shared merge result.
		DataModel dataModel = SDCUtils.createMergedDataModel(inputChannel.getDataModel(), shared.getMfResult());
		RecordIterator it = new MapOutputRecordIterator(inputChannel.getRecordIterator(),
				settings(parameters, varList), varList, shared.getMfResult());
		return AFUtils.toTraversable(channel("mapOutputRecordChannel", dataModel, it));
	}

	public static Traversable<? extends RecordChannel> createReduceOutput(RecordChannel inputChannel,
			RecordChannel sharedDataChannel, MutableParameters parameters) {
		// A channel with the computing mapper's name marks a computing reducer. Its shared data is
		// then read as a bare VarList, not as MergingSharedData.
		if (inputChannel.getName().equals(MAP_COMPUTING_CHANNEL)) {
			VarList varList = ComponentUtils.readObject(VarList.class, sharedDataChannel);
			MetadataDetection metadata = new MetadataDetection(settings(parameters, varList), varList);
			metadata.mergeMapperResults(inputChannel.getRecordIterator());
			return AFUtils.toTraversable(ComponentUtils.asRecordChannel(RED_COMPUTING_CHANNEL, metadata));
		}
		// A merging reducer uses only the variable list of the shared data, and its output keeps
		// the input data model.
		VarList varList = ComponentUtils.readObject(MergingSharedData.class, sharedDataChannel).getVarList();
		RecordIterator it = new RedOutputRecordIterator(inputChannel.getRecordIterator(),
				settings(parameters, varList), varList);
		return AFUtils.toTraversable(channel("redOutputRecordChannel", inputChannel.getDataModel(), it));
	}

	/**
	 * Settings are parsed anew on each call, so validation errors and duplicate-name warnings can
	 * also arise in map and reduce tasks.
	 */
	private static SDCSettings settings(MutableParameters parameters, VarList varList) {
		SDCSettings settings = new SDCSettings();
		settings.parseAndValidateParams(parameters, varList);
		return settings;
	}

	private static RecordChannel channel(final String name, final DataModel dataModel, final RecordIterator it) {
		// Every call to getRecordIterator on this channel returns the same iterator object.
		return new RecordChannel() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public RecordIterator getRecordIterator() {
				return it;
			}

			@Override
			public DataModel getDataModel() {
				return dataModel;
			}
		};
	}
}
