/*
 * Drives descriptive statistics as a series of map-reduce jobs, one per iteration. After
 * setDataModel and init, the framework repeatedly asks getExecutionPlan for a plan, passes the job
 * output to postAnalyze, and calls finished, which advances mrJobIter and reports whether to stop.
 * postAnalyze runs the matching finalizer, stores the merged result in deResults and decides
 * through stop whether another data descriptive pass is needed, while dsResult carries shared data
 * from one pass into the next plan. Once the state reaches Finished, getContainerChannel writes
 * deResults out as containers.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.descriptives.base.DEMessageService;
import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.basicdatasummary.BasicDataSummaryRedResult;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.descriptives.datadescriptive.ExactOrdStatsHelper;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.mapred.DEMapReduceFactory;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.settings.DESupportedParameters;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DescriptivesIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {
	
	private static final Logger log = Logger.getLogger(DescriptivesIterativeExecutionDirector.class);

	private MutableParameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private DirectorContext context = null;
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>(); 
	
	private DESettings directorSettings = null;
	private ACConstants.State deState = ACConstants.State.Loaded;
	private DEResults deResults = null;	
	/**
	 * Incremented only in finished(), so getExecutionPlan and postAnalyze of the same iteration
	 * see the same value.
	 */
	private int mrJobIter = 1;	// MapReduce Job Iteration, Start from 1
	/**
	 * Shared input for the data descriptive job; filled by the data summary finalizer, by a stub
	 * in getExecutionPlan, or by ExactOrdStatsHelper between exact passes.
	 */
	private DataSummaryRedResult dsResult = null;
	private BasicDataSummaryRedResult basic_dsResult = null;
	private DataDescriptiveRedResult ddResult = null;
	/**
	 * Set by the digest steps, or when no job was planned, and returned by finished() to end the
	 * loop.
	 */
	private boolean stop = false;
	/**
	 * Parameters for exact ordinal-statistics passes; null until a data descriptive pass under the
	 * exact accuracy level has been digested.
	 */
	private MutableParameters exactParams = null;
	/**
	 * Job type chosen in the first iteration; it stays "NoJob" when none of the three run flags is
	 * set, in which case the first plan is null and postAnalyze stops at once.
	 */
	private String firstJob = "NoJob";
	
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor(
				"descriptives",
				"descriptives",
				"iterative director component of descriptives engine",
				DESupportedParameters.getSupportedParameters());
	}

	@Override
	public ExecutionPlan getExecutionPlan() {

		DEMapReduceFactory mrfactory = new DEMapReduceFactory();
		ExecutionPlan plan = null;
		String jobType = "NoJob";
		String currentIterStr = "1st";

		// The first job is picked by priority: basic summary only, else data summary, else data
		// descriptive alone; later iterations always run data descriptive.
		if (mrJobIter == 1)				// 1st Job
		{
			if(directorSettings.isOnlyComputeBasicSummaryStats())
			{
				jobType = "multiKeyBasicDataSum";
				plan = mrfactory
						.createExecutionPlan(
								jobType, 
								parameters, 
								null,
								varList,
								directorSettings.getFieldSettings());
			}
			else if (directorSettings.isRunDataSummary())
			{
				jobType = "multiKeyDataSum";
				plan = mrfactory
						.createExecutionPlan(
								jobType, 
								parameters, 
								null,
								varList,
								directorSettings.getFieldSettings());
			}
			else if (directorSettings.isRunDataDescriptive())
			{
				// Without a prior data summary the descriptive job still needs a
				// DataSummaryRedResult as shared data, so a stub holding only a var list built
				// from varList is created once and reused.
				if(dsResult == null)
				{
					dsResult = new DataSummaryRedResult(){
						private static final long serialVersionUID = 8429016941393278487L;
						{
							this.newVarList = new DEVarList(DescriptivesIterativeExecutionDirector.this.varList);
						}
					};					
				}
				// Stored in deResults so the results hold the same summary object this plan is
				// built with.
				deResults.setDataSummaryResult(dsResult);
				jobType = "multiKeyDataDes";
				plan = mrfactory
						.createExecutionPlan(
								jobType, 
								parameters, 
								dsResult, 
								dsResult, 
								directorSettings.getFieldSettings(), 
								directorSettings.getStatCalcSettings());
			}
			firstJob = jobType;
		} 
		else if (mrJobIter >= 2)		// 2nd Job or later
		{
			jobType = "multiKeyDataDes";
			// Example: with data summary and exact ordinal stats, iteration 1 runs
			// multiKeyDataSum, iteration 2 runs multiKeyDataDes with the original parameters, and
			// iteration 3 onward use exactParams; when the first job was already multiKeyDataDes,
			// iteration 2 is an exact pass and uses exactParams.
			MutableParameters inputPars = parameters;
			// It must be coming from either DataSummary or Exact
			// For DataSummary, need to use the original parameters
			if(mrJobIter == 2)
			{
				currentIterStr = "2nd";

				if(firstJob == "multiKeyDataDes")
				{
					inputPars = exactParams;
				}
			}
			else
			{
				currentIterStr = mrJobIter + "th";
				inputPars = exactParams;
			}
			
			// dsResult is passed twice, as in the first-iteration descriptive case; after an exact
			// pass it holds the data prepared by ExactOrdStatsHelper.
			plan = mrfactory
					.createExecutionPlan(
							jobType, 
							inputPars, 
							dsResult, 
							dsResult, 
							directorSettings.getFieldSettings(), 
							directorSettings.getStatCalcSettings());
		}

		return plan;
	}

	@Override
	public void init(Parameters arg0, DirectorContext arg1) {

		parameters = new MutableParameters(arg0);
		// List-field support is always switched on, whatever the caller passed.
		parameters.setParameter(Parameter.makeBoolParam(
				"isSupportListField", true));

		context = arg1;
		// This runs before the try block, so a failure here is not wrapped as UNKNOWN_ERROR.
		DEMessageService.getIntance().setMessageService(
				context.getMessageService());

		try {
			// Create metadata Var List
			varList = VarListHelper.createVarList(dataModel,parameters);

			directorSettings = new DESettings();
			directorSettings.parseAndValidateParameters(parameters, varList);

			// Initialize deResults here
			deResults = new DEResults(directorSettings.getFieldSettings(), new DEVarList(varList));

			// Reached only when parsing succeeds; otherwise deState stays Loaded and postAnalyze
			// ignores every result.
			deState = ACConstants.State.Initialized;

		} catch (ACException e) {
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			// ACException is logged and rethrown as is; any other exception is wrapped under
			// UNKNOWN_ERROR without logging.
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults arg0) {

		// Acts only in the Initialized state; after Finished or a failed init, results are
		// ignored. Returns null in every case.
		if (deState == ACConstants.State.Initialized) {
			// Get analyze results from last run...

			if(firstJob == "NoJob")
			{
				// No job was planned, so there is nothing to digest.
				stop = true;
				deState = ACConstants.State.Finished;
			}
			else
			{
				Iterator<DirectorExecutionResults.Result> it = arg0.iterator();
	
				// Only the first result is read; any further results of the same run are ignored.
				if (it.hasNext()) {
					DirectorExecutionResults.Result result = it.next();
						try {
							digestAnalyzeResult(result, mrJobIter);
						} catch (ACException e) {
							log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
							throw e;
						} catch (Exception e) {
							throw new ACException(e, ACMessages.UNKNOWN_ERROR);
						}
				} else {
					// An empty result set ends the run with deResults left as it was.
					deState = ACConstants.State.Finished;
					stop = true;
					log.error("it.hasNext() is false");
				}
			}
		} else {
			log.debug("deState != Initialized; deState = " + deState);
		}

		return null;
	}

	private void digestAnalyzeResult(DirectorExecutionResults.Result result, int currentJobItr) {

		// The first iteration dispatches on the job type recorded in getExecutionPlan; every later
		// iteration was a data descriptive job.
		if (currentJobItr == 1)				// 1st Job
		{
			if(firstJob == "multiKeyBasicDataSum")
			{
				digestJobResult(result, "multiKeyBasicDataSum");
			}
			else if(firstJob == "multiKeyDataSum")
			{
				digestJobResult(result, "multiKeyDataSum");
			}
			else if(firstJob == "multiKeyDataDes")
			{
				digestJobResult(result, "multiKeyDataDes");
			}
		} 
		else if (currentJobItr >= 2)		// 2nd Job or greater
		{
			digestJobResult(result, "multiKeyDataDes");
		}
		
		// Runs after every digest, but acts only once stop has been set.
		finishTask();
	}
	
	private void digestJobResult(DirectorExecutionResults.Result result, String jobType)
	{
		Finalizer finalizer;
		if(jobType == "multiKeyBasicDataSum")
		{
			DEMapReduceFactory mrfactory = new DEMapReduceFactory();
			finalizer = mrfactory.createFinalizer("multiKeyBasicDataSum");
			// The basic summary is finalized with varList and no shared data; its result also sets
			// the element count of list fields through updateDEVarList, and no further job
			// follows.
			finalizer.initFinalizer(parameters, varList, null);
			finalizer.mergeReducerResults(result.asRecordChannel()
					.getRecordIterator());
			basic_dsResult = (BasicDataSummaryRedResult) finalizer
					.getFinalizerResult();
			
			deResults.setBasicDataSummaryResult(basic_dsResult);
			updateDEVarList();
			stop = true;
		}
		else if(jobType == "multiKeyDataSum")
		{
			DEMapReduceFactory mrfactory = new DEMapReduceFactory();
			finalizer = mrfactory.createFinalizer("multiKeyDataSum");
			finalizer.initFinalizer(parameters, varList, null);
			finalizer.mergeReducerResults(result.asRecordChannel()
					.getRecordIterator());
			dsResult = (DataSummaryRedResult) finalizer
					.getFinalizerResult();
			
			deResults.setDataSummaryResult(dsResult);
			
			FieldSettings fieldSettings = directorSettings.getFieldSettings();
			// Field settings are parsed again against the var list held by deResults rather than
			// the original varList.
			fieldSettings.parseParameters(parameters, deResults.getVarList(), false, true);
			
			// A descriptive pass follows only if requested; with data descriptive off, stop
			// becomes true and the run ends after this one job.
			stop = !directorSettings.isRunDataDescriptive();
		}
		else if(jobType == "multiKeyDataDes")
		{
			DEMapReduceFactory mrfactory = new DEMapReduceFactory();
			finalizer = mrfactory.createFinalizer("multiKeyDataDes");
			// The descriptive finalizer gets no var list; it works from the shared data prepared
			// from dsResult.
			finalizer.initFinalizer(parameters, null, DEUtility.prepareSharedData(dsResult));
			finalizer.mergeReducerResults(result.asRecordChannel()
					.getRecordIterator());
			ddResult = (DataDescriptiveRedResult) finalizer
					.getFinalizerResult();	
			
			deResults.setDataDescriptiveResult(ddResult);
			
			// Whether need to run more jobs regarding ordinal stats
			OrdStatSettings ordSettings = directorSettings
					.getStatCalcSettings().getOrdStatSettings();
			 
			// Only the exact accuracy level can request further passes; any other level stops
			// after this job.
			if (ordSettings.getAccurayLevel().equals("exact")) {
				// exactParams is rebuilt after every exact-level pass and read by the next
				// getExecutionPlan.
				exactParams = ExactOrdStatsHelper.prepareParameters(
						directorSettings.getFieldSettings(),  deResults.getVarList());

				// Another job is needed only if some field still needs exact ordinal stats
				boolean hasVarNeedsExactOrdStats = ExactOrdStatsHelper
						.computeExactOrderStats(ordSettings, deResults);
				// Replacing dsResult makes the next descriptive pass plan with data derived from
				// the current deResults.
				if (hasVarNeedsExactOrdStats)
					dsResult = ExactOrdStatsHelper.prepareSharedData(deResults);
				else
					stop = true;
			} else
				stop = true;
		}
	}

	private void finishTask() {
		// Post-processing runs once, on the pass that sets stop.
		if (stop) 
		{
			// Finished is set before post-processing, so a failure there moves it on to Failed.
			deState = ACConstants.State.Finished;

			try 
			{
				// Basic-summary-only runs skip the BDP, interestingness and time-interval steps
				// and go straight to validation.
				if(!directorSettings.isOnlyComputeBasicSummaryStats())
				{
					DEUtility.runBDP(directorSettings, deResults);
					
					//Data interestingness and time interval detection
					DEUtility.runDataInterestingness(directorSettings, deResults);
					DEUtility.runTimeIntervalDetection(directorSettings, deResults);
				}
				
				// Now need to validate the deResults
				deResults.validateDEResults();
			} 
			catch (ACException e)
			{
				// Only ACException is caught here; any other exception leaves deState at Finished.
				deState = ACConstants.State.Failed;
				log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			}
		}
	}
	
	@Override
	public ContainerChannel getContainerChannel() {
		
		// Write the output containers
		
		if (deState == ACConstants.State.Finished)
		{
			// Containers are written on every call made in the Finished state; outputContainers is
			// passed to writeContainers and is the list the returned channel iterates. In any
			// other state null is returned.
			DEUtility.writeContainers(directorSettings, context.getContainerService(), context.getApplicationInfo(),
					dataModel, deResults, parameters, outputContainers);
			return new ContainerChannel() {
				
				@Override
				public ContainerIterator getContainerIterator()
				{
					return new ContainerIterator(){
						// Each getContainerIterator call starts a fresh iterator over the list,
						// with progress fixed at complete.
						final Iterator<ReadableContainer> itc = outputContainers.iterator();
						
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
					return "outputContainerChannel";
				}
			}; 

		}
		else
			return null;
	}

	@Override
	public void setDataModel(DataModel arg0) {
		dataModel = arg0;
		// A null model is only logged and still stored, so init would then build the var list from
		// null.
		if(dataModel == null)
		{
			log.error("Input datamodel object is null");
		}
	}



	@Override
	public boolean finished() {
		// Incremented on every call, even when stopping, so the next getExecutionPlan sees the
		// following iteration number.
		mrJobIter++;
		return stop;
	}

	@Override
	public int getNumIterationsHint() {
		OrdStatSettings ordSettings = directorSettings
				.getStatCalcSettings().getOrdStatSettings();

		// Reads directorSettings, so init must have run; the number of jobs actually run is
		// decided by stop, not by this value.
		if (ordSettings.getAccurayLevel().equals("exact"))
			return 4;
		else
			return 2;
	}
	
	private void updateDEVarList()
	{
		DEVarList deVarList = deResults.getVarList();
		
		// The two lists are parallel: entry i gives a field index and that field's element count.
		List<Integer> listFieldIndexList = basic_dsResult.getListFieldIndexList();
		List<Integer> elemCountList = basic_dsResult.getElemCountList();
		
		// Nothing is updated when either list is null.
		if(listFieldIndexList != null && elemCountList != null)
		{
			// Example: indexes [3, 7] with counts [5, 2] give field 3 an element count of 5 and
			// field 7 a count of 2. Each listed field must have a ListEncoder, or the cast fails.
			for(int i = 0; i < listFieldIndexList.size(); i++)
			{
				int curIndex = listFieldIndexList.get(i);
				Variable var = deVarList.getVar(curIndex);
				ListEncoder encoder = (ListEncoder) var.getEncoder();
				encoder.setElementCount(elemCountList.get(i));	
			}
		}
		
	}
	
}
