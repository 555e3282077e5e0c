/*
 * Runs the map side of a linear-model map-reduce job over one chunk of data. init reads the task
 * id, the precision-partition flag and the job mode, adds the context seed and task id to a
 * mutable copy of the parameters, and creates an ADMM map component. setInputData then sorts the
 * incoming channels into shared data, instructions and data, and builds the variable list from
 * each channel's data model. It sends the work to one of three places: the ADMM mapper, a
 * Hessian-matrix accumulation, or a mapper that the factory picks by job name. getRecordChannels
 * hands back one channel holding whichever results were produced.
 */
package com.qualara.ac.linear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.linear.admm.mapper.ADMMMapComponent;
import com.qualara.ac.linear.base.LinearMapReduceFactory;
import com.qualara.ac.linear.base.LinearSortOrder;
import com.qualara.ac.linear.base.LinearUtils;
import com.qualara.ac.linear.base.MapReduceJob;
import com.qualara.ac.linear.hessianmatrix.HessianMatResult;
import com.qualara.ac.linear.settings.FieldSettings;
import com.qualara.ac.linear.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A computational component that is given data chunks and produces statistical results for those data chunks.
 * This class is the map component of the Linear analytic component.
 * The result can be read from getRecordChannels() after setInputData has been called.
 */
public class LinearMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass
{
	private final static Logger log = Logger.getLogger(LinearMapComponent.class);
	
	// States of this operator
	private State state = State.Loaded;

	// Progress of computation
	private float progress = 0f;
	
	/**
	 * A mutable copy, so init can add contextRandomSeed and taskID, and setInputData can add
	 * freqWeightSum, before the mappers read them.
	 */
	private MutableParameters parameters;
	private DataModel dataModel;
	private VarList varList;
	
	private String jobName;
	/**
	 * Stays false unless the parameter is present; only together with CrossProductCompute does it
	 * trigger an extra pass that sums frequency weights.
	 */
	private boolean isPrecisionPartition;
	/**
	 * Stays Unknown when jobMode is absent; jobName may later be overwritten with
	 * ADMMVariableSelection while mrJob keeps the value parsed in init.
	 */
	private MapReduceJob mrJob = MapReduceJob.Unknown;
	/**
	 * Remains 0 when the context has no task.id; it becomes both the taskID parameter and the key
	 * of the Hessian result.
	 */
	private int taskId = 0;
	
	/**
	 * Created in init; its getUseADMM flag decides both which computation setInputData runs and
	 * which channel getRecordChannels returns.
	 */
	private ADMMMapComponent estMapComponent = null;
	
	// results of this map task
	private Map<String, ACSerializable> mapResults;

	@Override
	public ComponentDescriptor getDescriptor()
	{
		return new ACComponentDescriptor("linear", "linear_mapper",  //$NON-NLS-1$//$NON-NLS-2$
		                                 "mapper component of linear engine",  //$NON-NLS-1$
		                                 SupportedParameters.getSupportedParameters());
	}
	
	@Override
    public void init(ComponentContext context, Parameters params)
    {
		// A missing property yields null here, which leaves taskId at 0.
		Integer idValue = context.getProperties().getInt("task.id");
		if (idValue != null)
		{
			taskId = idValue.intValue();
		}
		
		parameters = new MutableParameters(params);

		ParamParser parser = ParamParser.getParser(parameters);
		if (parser.hasParam("isPrecisionPartition"))
			isPrecisionPartition = parser.getBool("isPrecisionPartition");

		// Without jobMode, jobName stays null, and setInputData fails with a settings error unless
		// a ToClientRecordChannel supplies the job name.
		if (parser.getString("jobMode") != null)
		{
			jobName = parser.getString("jobMode");
			mrJob = MapReduceJob.fromString(jobName);
		}
		
		int contextSeed = context.getContextSeed();
		
		// context random seed
		parameters.setParameter(Parameter.makeIntParam("contextRandomSeed", contextSeed));
		// set task ID
		parameters.setParameter(Parameter.makeStringParam("taskID", Integer.toString(taskId)));
	   
	    // initialize ADMM map component
		estMapComponent = new ADMMMapComponent();
	    
		state = State.Initialized;
    }

	@Override
    public void release()
    {
    }
	
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containers)
	{
		// do nothing since we do not need any container.
	}
	
	/**
	 * Parses field settings to get the regression settings and builds a HessianMatResult from them
	 * and the shared data. It feeds every record through an iterator filtered by varList, then
	 * returns a one-entry map keyed by task id; for task 3 the key is "3".
	 */
	private Map<String, ACSerializable> computeHessianMat(MutableParameters parameters, VarList varList, DataInput sharedData, RecordIterator dataIter)
	{
		Map<String, ACSerializable> mapperResults = null;
	    
		FieldSettings fieldSettings = new FieldSettings();	
		fieldSettings.parseParameters(parameters, varList);
		
		RegSettings regSettings = fieldSettings.getRegSettings();
		HessianMatResult mapper = new HessianMatResult(regSettings, sharedData);
		FilterRecordIterator recIter = new FilterRecordIterator(dataIter, varList);
		mapper.updateForIterator(recIter);
		
		// get results
		mapperResults = new HashMap<String, ACSerializable>();
		mapperResults.put(String.valueOf(taskId), mapper);
		
		return mapperResults;
	}

	@Override
    public void setInputData(TraversableBuilder<RecordChannel> channels)
    {
		// Only one pass is allowed; a call in any state other than Initialized, such as after
		// Finished or Failed, does nothing.
		if (state != State.Initialized)
			return;

		state = State.Running;

		try
		{
			RecordIterator dataIter = null;
			DataInput sharedData = null;
			RecordIterator instructionIter = null;

			// map input data channel
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(channels);
			while(iter.hasNext())
			{
				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();
				RecordIterator recordIter = recordChannel.getRecordIterator();
				if ("mapSharedDataChannel".equals(name))
				{
					// Only the first record of the shared-data channel is read and turned into a
					// DataInput.
					sharedData = LinearUtils.createDataInput(recordIter.next());
					continue;
				}
				if (recordChannel.getName().equals("ToClientRecordChannel"))
				{
					// Loads estimation shared data into the ADMM component and forces the job
					// name, which routes the work into the ADMM/Hessian branch below.
					estMapComponent.getEstimationSharedData(recordChannel);
					jobName = MapReduceJob.ADMMVariableSelection.toString();
					continue;
				}
				// The mapInstructions channel also becomes dataIter; it is kept separately so
				// BestSubset can switch to it later.
				dataIter = recordIter;
				if ("mapInstructions".equals(name))
				{
					instructionIter = recordIter;
				}
				
				// only update the data model when the job is not BestSubset
				if (mrJob != MapReduceJob.BestSubset)
				{
					// For BestSubset, dataModel and varList are never set here, so they stay null,
					// sortOrderForFactors does nothing, and the mapper receives a null varList.
					dataModel = recordChannel.getDataModel();
				    varList = VarListHelper.createVarList(dataModel, parameters);
				}
				
				// put the frequency weight sum in parameters
				if ( isPrecisionPartition && mrJob == MapReduceJob.CrossProductCompute)
				{
					// Summing the weights consumes the iterator, which is why a fresh one is
					// fetched right after.
					double freqWeightSum = LinearUtils.getFreqWeightSum(dataIter, varList);
					parameters.setParameter(Parameter.makeRealParam("freqWeightSum", freqWeightSum));
					// get a fresh iterator since the previous one has been consumed
					dataIter = recordChannel.getRecordIterator();
				}
			}
			
			progress = 0.1f;
			// sort categories of factor variables
			sortOrderForFactors();
			
			// Checked after the loop because a ToClientRecordChannel can still set jobName when
			// jobMode was absent.
			if (jobName == null)
			{
				throw new ACException(ACMessages.SETTINGS_ERROR, "jobMode"); //$NON-NLS-1$
			}
			// map reduce 
			if (jobName.equals(MapReduceJob.SelectSignMainEffects.toString()) ||
					jobName.equals(MapReduceJob.ADMMVariableSelection.toString()))
			{
				// ADMM results stay inside estMapComponent and mapResults is left null; without
				// ADMM the Hessian matrix is accumulated instead.
				if (estMapComponent.getUseADMM())
				{	
					estMapComponent.runMapper(sharedData, dataIter, parameters, varList);
				}
				else
				{
					// compute Hessian matrix
					mapResults = computeHessianMat(parameters, varList, sharedData, dataIter);
				}
			}
			else
			{   
				// BestSubset processes the instruction records rather than the data records when
				// an instruction channel was present.
				if(mrJob == MapReduceJob.BestSubset && instructionIter != null)
				{
					dataIter = instructionIter;
				}
				LinearMapReduceFactory factory = new LinearMapReduceFactory();
				Mapper mapper = factory.createMapper(jobName);
				// The factory mapper must be initialised before processRecords, and its results
				// are read only afterwards.
				mapper.initMapper(parameters, varList, sharedData);
				mapper.processRecords(dataIter);
				// get results
				mapResults = mapper.getMapperResults();
	    	}
		}
		catch (ACException e)
		{
			// An ACException is rethrown unchanged, while any other exception is wrapped as
			// UNKNOWN_ERROR; in both cases progress stays at 0.1.
			state = State.Failed;
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e); //$NON-NLS-1$
			throw e;
		}
		catch (Exception e)
		{
			state = State.Failed;
			log.error("Set input data error: " + e); //$NON-NLS-1$
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		// Progress of 10% to 100% is for map reduce
		progress = 1.0f;
		state = State.Finished;
    }
	
	/**
	 * Returns the result of the sort helper's update, or false when either varList or dataModel is
	 * missing.
	 */
	private boolean sortOrderForFactors()
	{
		if(varList != null && dataModel != null)
		{
			FieldSettings fieldSettings = new FieldSettings();	
			fieldSettings.parseParameters(parameters, varList);
			LinearSortOrder helper = new LinearSortOrder(fieldSettings);
			return helper.update(varList, dataModel);
		}
		return false;
	}

	@Override
	public void cancel()
	{
		// Current no support for cancel operation.
		state = State.Canceled;
	}

	@Override
	public float getProgress()
	{
		return progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels()
	{
		// A one-shot traversable: hasNext is true until the first call to next.
		return new Traversable<RecordChannel>()
		{
			boolean hasNext = true;
			
			@Override
            public boolean hasNext()
            {
				return hasNext;
            }

			@Override
            public RecordChannel next()
            { 
				hasNext = false;
				// The flag is checked when next is called, so the ADMM channel is returned
				// whenever ADMM is on, even if mapResults was also filled.
				if (estMapComponent.getUseADMM())
				{
					return estMapComponent.getResults();
				} 
				else 
				{
					return RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapResults);
				}
                
            }
		};
	}
}
