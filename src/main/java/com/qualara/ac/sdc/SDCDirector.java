/*
 * Drives the sdc engine as an iterative director that runs one or two map-reduce jobs and then
 * exports containers. init parses settings; if any categorical fields lack values it plans a
 * COMPUTING job and then a MERGING job, otherwise only MERGING. Each round calls getExecutionPlan,
 * which advances curMRJob, then postAnalyze, which digests reducer results, collects containers
 * and advances jobType. finished and getContainerChannel end the run by exporting the var list and
 * merged-field result into the gathered containers.
 */
package com.qualara.ac.sdc;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.sdc.base.SDCMessageService;
import com.qualara.ac.sdc.base.SDCUtils;
import com.qualara.ac.sdc.computation.MetadataDetection;
import com.qualara.ac.sdc.mergefields.MergingSharedData;
import com.qualara.ac.sdc.mr.SDCMapReduceFactory;
import com.qualara.ac.sdc.output.MergedFieldsResult;
import com.qualara.ac.sdc.output.SDCOutput;
import com.qualara.ac.sdc.settings.SDCJobType;
import com.qualara.ac.sdc.settings.SDCSettings;
import com.qualara.ac.sdc.settings.SDCSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostOperationsAssist;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SDCDirector implements IterativeExecutionDirector, DataModelConsumer, 
        PostOperationsAssist, ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(SDCDirector.class);
    /**
     * Each job's start and end are logged here, and the whole log is written out once finished
     * returns true.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog(); 
    
	private MutableParameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private DirectorContext context = null;
	private SDCSettings settings;
	/**
	 * curMRJob counts plans handed out and numOfMRJobs is the planned total; together with jobType
	 * they decide when the run is finished.
	 */
	private int numOfMRJobs = 0;
	private int curMRJob = 0;
	private SDCJobType jobType = SDCJobType.UNKNOWN;
	private MetadataDetection metadata;
	/**
	 * Filled in init when no metadata job is needed, otherwise after the COMPUTING job's results
	 * are digested; MERGING shared data and the final export both read it.
	 */
	private MergedFieldsResult mfResult;
	
	/**
	 * Gathers containers across every iteration, so the final export sees the containers of all
	 * jobs.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>(1);

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor(
				"sdc",
				"sdc",
				"iterative director component of sdc engine",
				SDCSupportedParameters.getSupportedParameters());
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// Counting happens here rather than in postAnalyze, so finished compares plans already
		// issued against numOfMRJobs.
		acLog.startMRJob(jobType.toString());
		curMRJob++;
		return SDCMapReduceFactory.createExecutionPlan(
				jobType, 
				parameters, 
				settings, 
				varList, 
				createMapSharedData(jobType),
				createRedSharedData(jobType));
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		// Builds the var list from the data model stored by setDataModel, so that call must come
		// before init.
		varList = VarListHelper.createVarList(dataModel, parameters);
		this.parameters = new MutableParameters(parameters);
		// Sets isSupportListField to false on the mutable copy, leaving the caller's Parameters
		// object alone.
		this.parameters.setParameter(Parameter.makeBoolParam("isSupportListField", false));
		this.context = context;

		SDCMessageService.getIntance().setMessageService(context.getMessageService());
		
		settings = new SDCSettings();
		settings.parseAndValidateParams(this.parameters, varList);
		// Example: two categorical fields without values give numOfMRJobs 2 and a COMPUTING first
		// job; after it postAnalyze switches to MERGING and curMRJob is 1, so a second plan
		// follows, and after that jobType becomes null and the run ends.
		if (settings.getNonValCatIndexList().size() > 0) {
			// Metadata: fetch categorical fields' set
			numOfMRJobs = 2;
			curMRJob = 0;
			jobType = SDCJobType.COMPUTING;
		} else {
			// No metadata
			mfResult = SDCUtils.computeMergedFields(settings, varList);
			numOfMRJobs = 1;
			curMRJob = 0;
			jobType = SDCJobType.MERGING;
		}
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
		acLog.endOfMRComputation();
		DirectorExecutionResults.Result outputRecords = null;
		for (DirectorExecutionResults.Result result : previousResults) {
			if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
				RecordChannel rc = result.asRecordChannel();
				if (rc != null) {
					// The reducer's custom-results channel feeds digestMRResult; any other data
					// channel is kept as the output records, and if there are several, the last
					// one wins.
					if (rc.getName().equals("redCustomResultsChannel")) {
						digestMRResult(jobType, rc);
					} else {
						outputRecords = result;
					}
				}
			} else if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
				ContainerIterator containers = result.asContainerChannel().getContainerIterator();
				while (containers.hasNext()) {
					outputContainers.add(containers.next());
				}
			}
		}
		// Digesting above still uses the job type that just ran, so the switch to the next type
		// has to wait until here.
		jobType = nextJobType();
		acLog.endOfContoller();
		if (outputRecords != null) {
			return new DirectorExecutionResults(outputRecords);
		}
		// Returns null when the job produced no data channel other than the reducer's custom
		// results.
		return null;
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
        if(this.dataModel == null) {
            log.error("Input datamodel object is null");
        }	
	}

	@Override
	public boolean finished() {
		// A null jobType also ends the run, which happens after MERGING or when nextJobType meets
		// a type it does not handle.
		boolean isFinished = (curMRJob >= numOfMRJobs) || (jobType == null);
		if (isFinished) {
			acLog.dumpLogInfo();
		}
		return isFinished;
	}

	@Override
	public int getNumIterationsHint() {
		return numOfMRJobs;
	}

	@Override
	public boolean canPiggyback() {
		return (curMRJob >= numOfMRJobs) || (jobType == null);
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Before the run finishes this returns null; afterwards each call exports again and wraps
		// the gathered containers.
		if (finished()) {
			SDCOutput.export(context.getContainerService(), varList, mfResult, outputContainers);
			return SDCUtils.createContainerChannel(outputContainers, "outputContainerChannel");
		}
		return null;
	}

	/**
	 * parse mr results according to job type
	 * 
	 * @param jobType
	 * @param outputChannel
	 */
	private void digestMRResult(SDCJobType jobType, RecordChannel outputChannel) {
		// Only COMPUTING output is digested; MERGING results reach this method but are ignored.
		if (jobType.equals(SDCJobType.COMPUTING)) {
			metadata = new MetadataDetection(settings,
					varList);
			metadata.mergeReducerResults(outputChannel.getRecordIterator());
			updateVarList(metadata);
			// Merged fields are computed again once the encoders are in place, because they depend
			// on the updated var list.
			mfResult = SDCUtils.computeMergedFields(settings, varList);
		}
	}

	/**
	 * update varList on the metadata(categorical values) found by mr job
	 * 
	 * @param metadata
	 */
	private void updateVarList(MetadataDetection metadata) {
			List<Integer> noValCatIndexList = settings
					.getNonValCatIndexList();
			for (int i = 0; i < noValCatIndexList.size(); i++) {
				// Relies on position i of the detected category values lining up with position i
				// of the non-valued categorical index list.
				Encoder encoder = metadata.getCatValues().get(i);
				varList.getVar(noValCatIndexList.get(i)).setEncoder(encoder);
			}
			// The data model is rebuilt only when some encoder changed; otherwise the original
			// object is kept.
			if (!noValCatIndexList.isEmpty()) {
				dataModel = refreshDataModel(dataModel);
			}
	}
	
	/**
	 * update input datamodel object for new label for categorical data
	 * @param inDataModel
	 * @return
	 */
	private DataModel refreshDataModel(DataModel inDataModel) {
		// Copies the indexes into a set so that each field's membership check costs constant time.
		final Set<Integer> noValCatIndexList = new HashSet<Integer>(settings
				.getNonValCatIndexList());
		DataModel outputDataModel = new DataModel() {
			{
				this.fieldFormats = inDataModel.getFieldFormats();
				this.fieldGroups = inDataModel.getFieldGroups();
				this.recordCounts = inDataModel.getRecordCounts();
				this.dataSummaries = inDataModel.getDataSummaries();
				this.graphBuilder = inDataModel.getMetaGraphBuilder();
				final Fields inFields = inDataModel.getFields();
				// Example: with four input fields and index set {2}, fields 0, 1 and 3 are reused
				// as they are and field 2 is rebuilt from the var list with its new encoder.
				this.fields = new Fields() {
					{
						for (int i = 0; i < inFields.getNumberOfFields(); i++) {
							if (noValCatIndexList.contains(i)) {
								addField(VarListHelper.createField(SDCDirector.this.varList
										.getVar(i)));
							} else {
								addField(inFields.getField(i));
							}
						}
					}
				};
			}
		};
		return outputDataModel;
	}
	
	private SDCJobType nextJobType() {
		SDCJobType result = null;
		// COMPUTING is always followed by MERGING; MERGING and any other type lead to null, which
		// finished treats as done.
		switch (jobType) {
		case COMPUTING : result = SDCJobType.MERGING; break; 
		case MERGING: result = null; break;
		default: break;
		}
		return result;
	}

	private ACSerializable createMapSharedData(SDCJobType jobType) {
		ACSerializable result = null;
		switch (jobType) {
		// The COMPUTING mapper gets no shared data; only its reducer receives the var list.
		case COMPUTING: result = null; break;
		case MERGING: result = new MergingSharedData(varList, mfResult); break;
		default: break;
		}
		return result;
	}
	
	private ACSerializable createRedSharedData(SDCJobType jobType) {
		ACSerializable result = null;
		switch (jobType) {
		case COMPUTING: result = varList; break;
		// Both sides of the MERGING job get a MergingSharedData built from the var list and the
		// merged-field result.
		case MERGING: result = new MergingSharedData(varList, mfResult); break;
		default: break;
		}
		return result;
	}
}
