/*
 * Runs STP as a fixed sequence of map-reduce stages inside the framework's iterative director
 * loop. init parses the settings and builds a Controller; then, in each round, getExecutionPlan
 * asks for a plan for the current stage, and postAnalyze merges that round's reducer output in
 * handlePreviousResults, passes it to the controller and advances mrJob to the next stage. After
 * the POST_ESTIMATION results are handled the controller exports and the state becomes Finished,
 * which finished() reports. init reads the data model set by setDataModel, so that call must come
 * first, and getContainerChannel iterates the output list shared with the Controller.
 */
package com.qualara.ac.stp;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.serialization.BlockArrayInputStream;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.ac.stp.base.STPMessageService;
import com.qualara.ac.stp.mr.Controller;
import com.qualara.ac.stp.mr.MapReduceJob;
import com.qualara.ac.stp.mr.STPMapReduceFactory;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionPlan;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionResult;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.ac.stp.parameters.SettingParser;
import com.qualara.ac.stp.parameters.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class STPIterativeExecutionDirector implements IterativeExecutionDirector,DataModelConsumer,
	ContainerProducerDirector{
	private final static Logger log = Logger.getLogger(STPIterativeExecutionDirector.class);
	
	/**
	 * Eight stages run by default (missing values, fit regression, fit AR, goodness check, refit
	 * AR, refit regression, training, post estimation); it becomes 9 when a MODEL_TEST stage is
	 * inserted.
	 */
	private int totalMRjobs = 8; 
	
	private ACMRJobsLog acLog = new ACMRJobsLog();
	/**
	 * Loaded until init succeeds, then Initialized; any error sets Failed and POST_ESTIMATION
	 * handling sets Finished, and postAnalyze acts only while Initialized.
	 */
	private ACConstants.State state = ACConstants.State.Loaded; 
	private DirectorContext context;
	private DataModel dataModel;
	private Controller controller;
	/**
	 * Handed to the Controller in init and read by every iterator from getContainerChannel.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	
	/**
	 * Current stage; starts at the first stage and is advanced only by postAnalyze.
	 */
	private MapReduceJob mrJob = MapReduceJob.MISSING_VALUE_DETECTING;
	
	@Override
	public DirectorDescriptor getDescriptor() {
		log.debug("getDescriptor");
		return 	new ACDirectorDescriptor("stp","stp",
				"iterative director component of STP engine",
				SupportedParameters.getSupportedParameters());		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(Parameters parametersInput, DirectorContext contextInput) {
		log.debug("init");
		context = contextInput;
		MutableParameters parameters = new MutableParameters(parametersInput);
		try{
			STPMessageService.getIntance().setMessageService(context.getMessageService());
			VarList varList = VarListHelper.createVarList(dataModel,parameters);
			SettingParser settingParser = new SettingParser(varList, parameters, true);
			STPSettings settings = settingParser.parse();
			controller = new Controller(context.getContainerService(), outputContainers, 
					context.getApplicationInfo(), dataModel, 
					settings, 
					varList,
					parameters);
			state = ACConstants.State.Initialized; 
		}catch(ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occured while initializing: "+e);
			throw e;
		}
		catch (Exception e) {
			state = ACConstants.State.Failed;
			log.error("Unknown error occured while initializing: "+e);
			throw new ACException(e,ACMessages.UNKNOWN_ERROR);
		} 
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		log.debug("getExecutionPlan");
		acLog.startMRJob(mrJob.toString());
		// Writes the current stage name into the controller's parameters as jobType before a plan
		// is built from them.
		controller.getParameters().setParameter(Parameter.makeStringParam("jobType", mrJob.toString()));
		
		ExecutionPlan result=null;
		// The same condition in handlePreviousResults picks the matching merge, so a
		// FitRegressionPlan's results are merged as FitRegressionResult records; all other stages
		// go through controller.createExecutionPlan.
		if (controller.getSettings().isEnhanceFitRegression()&&mrJob==MapReduceJob.FIT_REGRESSION_MODEL) {
			result = new FitRegressionPlan(controller.getParameters(),controller.getSharedDataOfFitRegression());
		}else {
			result = controller.createExecutionPlan(mrJob);
		}
		
		return result;
		
	}
	@SuppressWarnings("unchecked")
	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
		log.debug("postAnalyze");
		
		try {
			// Returns null both after a failure and once the run is Finished, so an extra call
			// does no work.
			if(state != ACConstants.State.Initialized)
				return null;
			
			RecordIterator reducerResultIterator = null;
			Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
			// Only the first result is read; an empty result set marks Failed and throws.
			if(it.hasNext()){
				DirectorExecutionResults.Result result = it.next();
				reducerResultIterator = result.asRecordChannel().getRecordIterator();
			}else{
				state = ACConstants.State.Failed;
				log.error("no reducer result in postAnalyze()");
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			
			acLog.endOfMRComputation();
			//handling previous results
			handlePreviousResults(reducerResultIterator);
			
			acLog.endOfContoller();
			//setting for next mr computation
			switch(mrJob){
			case MISSING_VALUE_DETECTING:
				mrJob = MapReduceJob.FIT_REGRESSION_MODEL;
				break;
			case FIT_REGRESSION_MODEL: 
				// Example: when the controller reports a model-test job, totalMRjobs becomes 9 and
				// REFIT_REGRESSION_MODEL later leads to MODEL_TEST instead of straight to
				// TRAINING_INST.
				if(controller.isModelTestJob()) {
					totalMRjobs = 9;
				}
				mrJob = MapReduceJob.FIT_AR_MODEL;
				break;
			case FIT_AR_MODEL:
				mrJob = MapReduceJob.FIT_MODEL_CHECK_GOODNESS;
				break;
			case FIT_MODEL_CHECK_GOODNESS: 
				mrJob = MapReduceJob.REFIT_AR_MODEL;
				break;
			case REFIT_AR_MODEL:
				mrJob = MapReduceJob.REFIT_REGRESSION_MODEL;
				break;
			case REFIT_REGRESSION_MODEL:
				if(totalMRjobs==9) {
					mrJob = MapReduceJob.MODEL_TEST;
				}else {
					mrJob = MapReduceJob.TRAINING_INST;
				}
				break;
			case MODEL_TEST: 
				mrJob = MapReduceJob.TRAINING_INST;
				break;
			case TRAINING_INST:
				mrJob = MapReduceJob.POST_ESTIMATION;
				break;
			default:	
				break;
			}
						
			// The input results are passed back unchanged.
			return previousResults; 
		}catch(ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: "+e);
			throw e;
		}
		catch (Exception e) {
			state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: "+e);
			throw new ACException(e,ACMessages.UNKNOWN_ERROR);
		} 
	}

	@Override
	public ContainerChannel getContainerChannel() {
		log.debug("getContainerChannel()");
		return new ContainerChannel() {
			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					// Every getContainerIterator call starts a fresh iterator over the shared
					// list.
					private Iterator<ReadableContainer> iter = outputContainers.iterator();
					private int contIterCount = 0;
					@Override
					public boolean hasNext() {
						return iter.hasNext();
					}

					@Override
					public ReadableContainer next() {
						contIterCount++;
						return iter.next();
					}

					@Override
					public float getProgress() {
						// Progress steps by containers taken, not list size: 0 before the first
						// next(), 0.1 after one, 1 after two or more; with five containers it
						// already reads 1 after the second.
						switch(contIterCount) {
						case 0 : return 0f;
						case 1 : return 0.1f;
						default: return 1f;
						}
					}
				};
			}

			@Override
			public String getName() {
				return "STP_OutputContainerChannel";
			}
		};
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		log.debug("setDataModel");
		this.dataModel = dataModel;
		// A null model is only logged; init then passes null on to VarListHelper and the
		// Controller.
		if(this.dataModel == null){
			log.debug("Input datamodel object is null");
		}
		
	}

	@Override
	public boolean finished() {
		log.debug("finished");
		// The job log is dumped on every call made while Finished.
		if(state == ACConstants.State.Finished){
			acLog.dumpLogInfo();
		}
		return state == ACConstants.State.Finished;
	}

	@Override
	public int getNumIterationsHint() {
		log.debug("getNumIterationsHint");
		return totalMRjobs;
	}

	/**
	 * The first deserialized FitRegressionResult becomes the accumulator and each later one is
	 * merged into it, so the result is null when the filtered iterator is empty.
	 */
	protected ACSerializable mergedFitRegressionResults (RecordIterator reducerResultsIter) {
	    FitRegressionResult finalResult = null;
        RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResultsIter);

	    while(newIterator.hasNext()) {
	        Record record = newIterator.next();
	        FitRegressionResult mapResult = ACSerializationUtils.readObject(FitRegressionResult.class, record);
	        if(finalResult==null) {
	            finalResult = mapResult; 
	        }else {
	            finalResult.merge(mapResult);
	        }
	    }
	    return finalResult;
	}
	
	private void handlePreviousResults(RecordIterator iter)throws IOException {
		ACSerializable finalizerResult = null;
		// Enhanced fit regression: per-record results are merged here rather than through a
		// finalizer from the factory.
		if(controller.getSettings().isEnhanceFitRegression()&&mrJob==MapReduceJob.FIT_REGRESSION_MODEL) {
				finalizerResult = this.mergedFitRegressionResults(iter);
				controller.handleFinalizerResult(mrJob, finalizerResult);
			
		}
		else if(mrJob==MapReduceJob.MODEL_TEST) {
			// MODEL_TEST reads only the first filtered record; its opaque fields are collected in
			// field order and read back as one stream into a result built from the controller's
			// shared data and effect index.
			ModelTestTypeIIISharedData sd= (ModelTestTypeIIISharedData)controller.getMapSharedData(mrJob);
			
			finalizerResult = new ModelTestTypeIIIMRResult(sd,new ModelEffectsTypeIIIList(controller.getEffectIndex(sd.getModelEffect())));
			
            RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iter);
            Record keyedRecord = newIterator.next();
			
            // collect the opaque chunks of the serialized result
            ArrayList<byte[]> buffers = new ArrayList<byte[]>(keyedRecord.getNumFields());  
            final int numFields =  keyedRecord.getNumFields();
            for(int i=0;i<numFields;i++) {
                DataVal dataVal = keyedRecord.getField(i);
                if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
                    ByteBuffer byteBuff = ((OpaqueVal)dataVal).getVal();
                    buffers.add(byteBuff.array());
                }
            }
            DataVal val = keyedRecord.getField(0);
            // The check on field 0 runs only after the buffers are gathered, so a non-opaque first
            // field throws SERIALIZATION_ERROR before anything is deserialized.
            if (DataVal.DataType.OPAQUE != val.getDataType())
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
           BlockArrayInputStream inStream = new BlockArrayInputStream(buffers);
           DataInput dataInput = new DataInputStream(inStream);
   		   finalizerResult.readObject(dataInput);
   		   controller.handleFinalizerResult(mrJob, finalizerResult);
		}else {
			// Every other stage gets a finalizer chosen by stage name, initialized with the
			// controller's parameters and variable list, which merges the reducer output.
			Finalizer finalizer = 
				STPMapReduceFactory.createFinalizer(mrJob.toString());
			finalizer.initFinalizer(controller.getParameters(),
					controller.getVarList(), 
					null);
			finalizer.mergeReducerResults(iter);
			controller.handleFinalizerResult(mrJob, finalizer.getFinalizerResult());			
		}
		
		// Exporting and setting Finished here makes finished() return true, which ends the
		// iteration after the POST_ESTIMATION round.
		if(mrJob == MapReduceJob.POST_ESTIMATION) {
			controller.export();
			state = ACConstants.State.Finished;
		}
		
	}

}
