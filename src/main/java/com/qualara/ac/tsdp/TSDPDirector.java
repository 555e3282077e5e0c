/*
 * Drives the TSDP engine as a two-phase iterative map/reduce run and then assembles its final
 * output containers. init parses and validates the parameters against the data model and input
 * container stored earlier, and for new-style transactional data it adds a RowCount metric. Each
 * getExecutionPlan/postAnalyze round runs one job, COMPUTING first and TRANSPOSE second;
 * postAnalyze folds the custom reducer results into metadata or series summaries and then moves
 * jobType on. Metadata from the first phase feeds the second phase's shared data. Once the run is
 * finished, getContainerChannel strips RowCount again, exports the results and returns the
 * collected containers.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tsdp.base.ParamsMerger;
import com.qualara.ac.tsdp.base.TSDPMessageService;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.computation.MetadataDetection;
import com.qualara.ac.tsdp.computation.MetadataDetectionBase;
import com.qualara.ac.tsdp.computation.MetadataDetectionV30;
import com.qualara.ac.tsdp.descriptives.SeriesSummaries;
import com.qualara.ac.tsdp.descriptives.SeriesSummariesBase;
import com.qualara.ac.tsdp.descriptives.SeriesSummariesV30;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.ac.tsdp.mr.MapReduceFactory;
import com.qualara.ac.tsdp.mr.TransposeSharedData;
import com.qualara.ac.tsdp.output.TSDPOutput;
import com.qualara.ac.tsdp.output.TSDPParamFilter;
import com.qualara.ac.tsdp.settings.MRJobType;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TSDPDirector implements IterativeExecutionDirector, DataModelConsumer, PostOperationsAssist, 
	ContainerProducerDirector, ContainerConsumerDirector {
	private static final Logger log = Logger.getLogger(TSDPDirector.class);
	
	/**
	 * Records the start and end of each job and each controller step; its collected information is
	 * dumped whenever finished() reports true.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();
	/**
	 * Set to 2 in init; together with curMRJobIndex it bounds the iterations in finished() and
	 * canPiggyback().
	 */
	private int numOfMRJobs = 1; // at least 1 iteration
	private int curMRJobIndex = 0; // current iteration
	private MutableParameters parameters;
	private TSDPSettings settings;
	private VarList varList;
	private MRJobType jobType;
	/**
	 * Filled by the COMPUTING digest; the TRANSPOSE shared data and the final export both read its
	 * time range.
	 */
	private MetadataDetectionBase metadata;
	private SeriesSummariesBase seriesSummaries;
	private DataModel dataModel = null;
	private ContainerService containerService;
	private ContainerChannel inputContainer;
	
	//outputs store all output containers into list before writing the all output into the last container to return
	List<ReadableContainer> outputs = new ArrayList<ReadableContainer>(1);
	
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tsdp", "tsdp", "iterative director component of TSDP engine", TSDPSupportedParameters.getSupportedParameters());
	}

	@SuppressWarnings("serial")
	@Override
	public void init(Parameters parameters, DirectorContext context) {
		containerService = context.getContainerService();
		TSDPMessageService.getIntance().setMessageService(context.getMessageService());
		// init reads the data model and input container that setDataModel and setContainers stored
		// before it ran.
		varList = VarListHelper.createVarList(dataModel, parameters);
		this.parameters = new MutableParameters(parameters);
		this.parameters.removeParameter("innerPeriodOffset");
		this.settings = new TSDPSettings();
		this.settings.parseAndValidateParams(parameters, varList, inputContainer);

		// For new-style transactional data a RowCount metric is appended last, and the variable
		// list and settings are rebuilt so that parsing sees it; getContainerChannel relies on
		// RowCount being the last metric when it removes it again.
		if (!this.settings.isOldDataQuality() && this.settings.isTransactional()) {
			// add RowCount in DataModel
			dataModel = TSDPUtils.createNewDataModel(dataModel);
			
			// add RowCount into metricFieldList param
			List<String> metricFieldList = settings.getMetricFieldNameList();
			List<ParamValue> metrics = new ArrayList<ParamValue>();
			for (String metric : metricFieldList) {
				metrics.add(new ExpectStringParam(metric));
			}
			metrics.add(new ExpectStringParam("RowCount"));
			this.parameters.setParameter(new Parameter("metricFieldList", new ListParamValue(metrics)));
			varList = VarListHelper.createVarList(dataModel, parameters);
			this.settings = new TSDPSettings();
			this.settings.parseAndValidateParams(this.parameters, varList, inputContainer);
		}

		// 1st phase: metadata detection; 2nd phase: series summaries
		this.numOfMRJobs = 2;
		// The first plan is COMPUTING; nextJobType advances the phase from here after each
		// postAnalyze.
		this.jobType = MRJobType.COMPUTING;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		log.debug("Current execution plan: " + jobType);
		acLog.startMRJob(jobType.toString());
		// The counter is raised before the plan is built, so after the second plan it reaches
		// numOfMRJobs and finished() turns true.
		curMRJobIndex++;
		// Shared data depends on the phase. COMPUTING sends no map data and gives the variable
		// list to the reducers; TRANSPOSE sends the detected time range and data model to both
		// sides.
		return MapReduceFactory.createExecutionPlan(jobType, parameters, settings, varList, inputContainer, createMapSharedData(jobType), createRedSharedData(jobType));
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
		acLog.endOfMRComputation();
		
		DirectorExecutionResults.Result outputRecords = null;
		// Data results named redCustomResultsChannel carry the reducers' custom output and are
		// digested into metadata or summaries. Any other data result is passed on as output, and
		// the last one seen wins. Container results are kept in outputs for the final export.
		for (DirectorExecutionResults.Result result : previousResults) {
			if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
				RecordChannel rc = result.asRecordChannel();
				if (rc != null) {
					if (rc.getName().equals("redCustomResultsChannel")) {
						digestMRResult(jobType, rc);
					} else {
						outputRecords = result;
					}
				}
			} else if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER){
				ContainerIterator containers = result.asContainerChannel().getContainerIterator();
				while (containers.hasNext()) {
					outputs.add(containers.next());
				}
			}
		}

		// Advances the phase after every round; after TRANSPOSE it becomes null, which also ends
		// the run.
		jobType = nextJobType();
		acLog.endOfContoller();
		if (outputRecords != null) {
			return new DirectorExecutionResults(outputRecords);
		} else {
			// null when this round produced no plain data channel.
			return null;
		}
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		inputContainer = containerChannel;
	}

	@Override
	public boolean finished() {
		// whether to go through all the iterations or be finished early
		boolean isFinished = (curMRJobIndex >= numOfMRJobs) || (jobType == null);
		if (isFinished ) {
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
		// Same condition as finished(), but without dumping the log.
		return (curMRJobIndex >= numOfMRJobs) || (jobType == null);
	}

	private void digestMRResult(MRJobType curJobType, RecordChannel outputChannel) {
		// COMPUTING picks the metadata detector that matches the data quality mode and merges all
		// reducer records into it. It then reencodes period times, attaches the dimension encoders
		// and builds date-time converters from the detected minimum and maximum time.
		if (curJobType == MRJobType.COMPUTING) {
			if (settings.isOldDataQuality()) {
				metadata = new MetadataDetectionV30(settings, varList);
			} else {
				metadata = new MetadataDetection(settings, varList);
			}
			metadata.mergeReducerResults(outputChannel.getRecordIterator());
			TSDPUtils.reencodePeriodTime(metadata.getTimeRange(), settings, parameters);
			updateVarList(metadata);
			settings.createDateTimeConvertors(metadata.getTimeRange().getMin(), metadata.getTimeRange().getMax());
			log.debug("Time range:" + metadata.getTimeRange());
		} else if (curJobType == MRJobType.TRANSPOSE) {
			if (settings.isOldDataQuality()) {
				seriesSummaries = new SeriesSummariesV30();
			} else {
				seriesSummaries = new SeriesSummaries();
			}
			RecordIterator it = outputChannel.getRecordIterator();
			while (it.hasNext()) {
				SeriesSummariesBase other = null;
				if (settings.isOldDataQuality()) {
					other = ComponentUtils.readObject(SeriesSummariesV30.class, it.next());
				} else {
					other = ComponentUtils.readObject(SeriesSummaries.class, it.next());
				}
				seriesSummaries.merge(other);
			}
			log.debug("Total number of time series:" + seriesSummaries.getSeriesCount());
			if (seriesSummaries.getSkippedCount() > 0) {
				TSDPMessageService.getIntance().sendWarningMessage(Messages.SKIP_TS_INFO, seriesSummaries.getSkippedCount());
			}
			log.debug("Number of skipped time series:" + seriesSummaries.getSkippedCount());

			if (settings.isOldDataQuality()) {
				if (seriesSummaries.getMeanIncompleteness() >= settings.getMissingValueHandlingThreshold()) {
					TSDPMessageService.getIntance().sendWarningMessage(Messages.DIM_SET_ERROR);
				}
			} else {
				// Share of missing or empty time units. Example: an average of 30 missing units
				// out of 100 gives 0.3, which is above 0.2, so a warning suggests other dimensions
				// when some exist and otherwise another output time interval.
				double u_n = seriesSummaries.getAvgMissEmptyTimeUnits().getGroupedValue() / seriesSummaries.getNumTimeUnits();
				if (u_n > 0.2) {
					if (settings.getDimFieldIndexList().size() > 0) {
						TSDPMessageService.getIntance().sendWarningMessage(Messages.USE_DIFF_DIM_FOR_MISSING_VALUE);
					} else {
						TSDPMessageService.getIntance().sendWarningMessage(Messages.USE_DIFF_OUTPUT_TIME_INTERVAL);
					}
				}
				
				// Share of time units built by aggregation. For transactional data, a value such
				// as 70 of 100, which is 0.7, falls below 0.8 and triggers the interval warning.
				double d_n = seriesSummaries.getAvgAggregatedTimeUnits().getGroupedValue() / seriesSummaries.getNumTimeUnits();
				if (settings.isTransactional()) {
					if (d_n < 0.8) {
						TSDPMessageService.getIntance().sendWarningMessage(Messages.USE_DIFF_OUTPUT_TIME_INTERVAL);
					}
				} else {
					// no need to check data aggregation
					if (d_n > 0.2) {
						// This warning fires only when more than 0.2 of the units were aggregated
						// and the input and output time intervals are equal.
						if (settings.getInputConvertorSettings().getTimeInterval().equals(settings.getOutputConvertorSettings().getTimeInterval())) {
							TSDPMessageService.getIntance().sendWarningMessage(Messages.USE_DIFF_DIM_FOR_DUPLICATE_TIME_POINTS);
						}
					}
				}
			}
			
			// A positive user-specified period that differs from the output converter's period is
			// reported together with both values.
			if (settings.getPeriodSpecified() > 0 && (settings.getPeriodSpecified() != settings.getOutputConvertor().getPeriod())) {
				TSDPMessageService.getIntance().sendWarningMessage(Messages.INCONSISTENT_PERIOD_VALUE, settings.getPeriodSpecified(), settings.getOutputConvertor().getPeriod());
			}
		}
	}

	private void updateVarList(MetadataDetectionBase metadata) {
		/*
		 * Attach the collected encoders to the dimension fields; abort when a
		 * dimension has no categories or too many of them.
		 */
		List<Integer> dimIndexNeedToCollect = settings.getDimIndexNeedToCollect();
		// dimIndexNeedToCollect and metadata.getDimValues() are parallel lists, so position i in
		// each refers to the same dimension. The name is found through the field index's position
		// in dimFieldIndexList; for example, indexes [3,5] with names [a,b] and field index 5 give
		// b.
		for (int i = 0; i < dimIndexNeedToCollect.size(); i++) {
			Encoder encoder = metadata.getDimValues().get(i);
			int index = dimIndexNeedToCollect.get(i);
			String dimName = settings.getDimFieldNameList().get(settings.getDimFieldIndexList().indexOf(index));
			if (encoder.getNumOfCategories() == 0) {
				throw new ACException(Messages.EMPTY_VALUES_FOR_CATEGORICAL_FIELD, dimName);
			}
			
			// Example: with a limit of 100, an encoder holding 101 categories aborts the run, and
			// so does one holding 0.
			if (encoder.getNumOfCategories() > settings.getMaxNOfDistinctValues()) {
				throw new ACException(Messages.CATEGORIES_EXCEED_LIMIT, dimName, settings.getMaxNOfDistinctValues());
			}
			
			varList.getVar(dimIndexNeedToCollect.get(i)).setEncoder(metadata.getDimValues().get(i));
		}
		
		//update dataModel because it will be used to generate plan
		if (!dimIndexNeedToCollect.isEmpty()) {
			// Skipped when no dimension was collected, which leaves the current data model in
			// place.
			dataModel = refreshDataModel(dataModel);
		}
	}

	private DataModel refreshDataModel(DataModel inDataModel) {
		final Set<Integer> dimIndexNeedToCollect = new HashSet<Integer>(settings.getDimIndexNeedToCollect());
		// Builds an anonymous DataModel that reuses the formats, groups, counts, summaries and
		// graph builder of the input. It copies every field unchanged except the collected
		// dimensions, whose fields are recreated from the updated variables so they carry the new
		// encoders.
		DataModel outputDataModel = new DataModel() {
			{
				fieldFormats = inDataModel.getFieldFormats();
				fieldGroups = inDataModel.getFieldGroups();
				recordCounts = inDataModel.getRecordCounts();
				dataSummaries = inDataModel.getDataSummaries();
				graphBuilder = inDataModel.getMetaGraphBuilder();

				Fields inFields = inDataModel.getFields();
				fields = new Fields() {
					{
						for (int i = 0; i < inFields.getNumberOfFields(); i++) {
							if (dimIndexNeedToCollect.contains(i)) {
								addField(VarListHelper.createField(varList.getVar(i)));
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

	private MRJobType nextJobType() {
		MRJobType result = null;
		
		// COMPUTING leads to TRANSPOSE, while TRANSPOSE or any other type yields null, which ends
		// the run.
		switch (jobType) {
		case COMPUTING:
			result = MRJobType.TRANSPOSE;
			break;
		case TRANSPOSE:
			result = null;
			break;
		default:
		}
		
		return result;
	}

	private ACSerializable createMapSharedData(MRJobType jobType) {
		ACSerializable result = null;
		
		switch (jobType) {
		case COMPUTING:
			result = null;
			break;
		case TRANSPOSE:
			// metadata must already be set by the COMPUTING digest, because its time range is read
			// here.
			result = new TransposeSharedData(metadata.getTimeRange(), dataModel);
			break;
		default:
		}
		
		return result;
	}
	
	private ACSerializable createRedSharedData(MRJobType jobType) {
		ACSerializable result = null;
		
		switch (jobType) {
		case COMPUTING:
			// COMPUTING reducers receive the variable list itself as shared data.
			result = varList;
			break;
		case TRANSPOSE:
			result = new TransposeSharedData(metadata.getTimeRange(), dataModel);
			break;
		default:
		}
		
		return result;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Nothing is exported until the last phase is done; until then the caller gets null.
		if (finished()) {
			// A missing or empty summary, as when no TRANSPOSE digest ran or it found no series,
			// only produces a warning, and the export still proceeds.
			if (seriesSummaries == null || seriesSummaries.getSeriesCount() == 0) {
				TSDPMessageService.getIntance().sendWarningMessage(Messages.EMPTY_METRIC_VALUES);
			}
			
			ParamsMerger paramMerger = new ParamsMerger();
			paramMerger.mergeParams(parameters, varList, inputContainer);
			MutableParameters params = paramMerger.getMergedParams();

			//remove RowCount in dataModel and varList because it will be used in chart and JSON
			//metricFieldList contain RowCount here, need to remove it
			if (!settings.isOldDataQuality() && settings.isTransactional()) {
				dataModel = TSDPUtils.restoreDataModel(dataModel);

				List<String> metricFieldList = settings.getMetricFieldNameList();
				List<ParamValue> metrics = new ArrayList<ParamValue>();
				// Copies every metric except the last, which is the RowCount appended in init; for
				// example, sales, qty, RowCount becomes sales, qty.
				for (int i = 0; i < metricFieldList.size() - 1; i++) {
					metrics.add(new ExpectStringParam(metricFieldList.get(i)));
				}
				params.setParameter(new Parameter("metricFieldList", new ListParamValue(metrics)));
				varList = VarListHelper.createVarList(dataModel, params);
			}
			
			TSDPParamFilter filter = new TSDPParamFilter();
			// The channel returned below iterates over outputs as the list stands after the
			// export.
			TSDPOutput.export(containerService, dataModel, settings, params, filter, varList, metadata, seriesSummaries, outputs);
			
			return asContainerChannel(outputs, "outputContainerChannel");
		} else {
			return null;
		}
	}

	private ContainerChannel asContainerChannel(List<ReadableContainer> outputs, final String name) {
		// Each getContainerIterator call starts a fresh iterator over the list, and progress is
		// always reported as complete.
		return new ContainerChannel() {
			
			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					final Iterator<ReadableContainer> itc = outputs.iterator();

					@Override
					public float getProgress() {
						return 1.0f;
					}

					@Override
					public ReadableContainer next() {
						return itc.next();
					}

					@Override
					public boolean hasNext() {
						return itc.hasNext();
					}
				};
			}
			
			@Override
			public String getName() {
				return name;
			}
		};
	}
}
