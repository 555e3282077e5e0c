/*
 * Runs the reduce side of the linear map-reduce job. init keeps the parameters and the job mode.
 * setInputData takes the first record of the shared-data channel, treats any other channel as the
 * mapper results, and then does one of two things. For SelectSignMainEffects it merges the
 * Hessian-matrix results itself; for other jobs it runs a reducer that the factory creates by job
 * name. getRecordChannels returns the merged results as a single channel, redResultsChannel.
 */
package com.qualara.ac.linear;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.linear.base.LinearMapReduceFactory;
import com.qualara.ac.linear.base.LinearUtils;
import com.qualara.ac.linear.base.MapReduceJob;
import com.qualara.ac.linear.hessianmatrix.HessianMatResult;
import com.qualara.ac.linear.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinearReduceComponent implements AnalyticComponent, Progressable, RecordProducer
{
	private final static Logger log = Logger.getLogger(LinearReduceComponent.class);
	
	// States of this operator
	private State state = State.Loaded;

	// Progress of computation
	private float progress = 0f;
	
	/**
	 * Stored as given and passed to the reducer.
	 */
	private Parameters parameters;
	/**
	 * Null when jobMode is missing; the equals call in setInputData then throws a
	 * NullPointerException, which is wrapped as UNKNOWN_ERROR.
	 */
	private String jobName; 
	
	// result from reducer
	private Map<String, ACSerializable> redResults;
	
	@Override
	public ComponentDescriptor getDescriptor()
	{
		return new ACComponentDescriptor("linear", "linear_reducer",  //$NON-NLS-1$//$NON-NLS-2$
		                                 "reducer component of linear engine",  //$NON-NLS-1$
		                                 SupportedParameters.getSupportedParameters());
	}
	
	@Override
	public void init(ComponentContext context, Parameters params)
	{
		parameters = params;
		ParamParser parser = ParamParser.getParser(parameters);
		jobName = parser.getString("jobMode");
	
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
	 * Deserializes each record as a HessianMatResult, keeps the first one as the accumulator and
	 * merges every later one into it. With three map tasks A, B and C, A absorbs B and then C, and
	 * the result is stored under key "1". Empty input gives an empty map.
	 */
	private Map<String, ACSerializable> mergeHessianMatResults(RecordIterator reducerResultsIter)
	{
		HessianMatResult finalResult = null;
		
		// convert result back
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResultsIter);
		
	    // merge the result of each map task into the first one
	    while(newIterator.hasNext())
		{
			Record record = newIterator.next();
			// Every record in this channel must deserialize as a HessianMatResult, or reading
			// fails.
			HessianMatResult mapResult = ACSerializationUtils.readObject(HessianMatResult.class, record);
			
			if (finalResult == null)
			{
				finalResult = mapResult;
			}
			else
			{
				finalResult.merge(mapResult);
			}
		}

	    Map<String, ACSerializable> reducerResult = new HashMap<String, ACSerializable>();
		// Leaves the map empty when no mapper results arrived, instead of storing a null value.
		if (finalResult != null)
		{
			reducerResult.put("1", finalResult);
		}
		return reducerResult;
	} 
	
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> channels)
	{
		// Only one pass is allowed; any call outside the Initialized state does nothing.
		if (state != State.Initialized)
			return;

		state = State.Running;

		try
		{
			RecordIterator mapperResultsIter = null;
			DataInput sharedData = null;
			
			// reducer input data channel
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(channels);
			// Every channel other than the shared-data one overwrites mapperResultsIter, so the
			// last one seen is the one reduced.
			while(iter.hasNext())
			{
				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();
				RecordIterator recordIter = recordChannel.getRecordIterator();
				if ("redSharedDataChannel".equals(name))
				{
					// Only the first record of the shared-data channel is read.
					sharedData = LinearUtils.createDataInput(recordIter.next());
					continue;
				}
				mapperResultsIter = recordIter;
			}
			
			
			progress = 0.1f;
			
			if (jobName.equals(MapReduceJob.SelectSignMainEffects.toString()))
			{
				redResults = mergeHessianMatResults(mapperResultsIter);
			}
			else
			{
				// start map reduce process
				LinearMapReduceFactory factory = new LinearMapReduceFactory();
				// Lifecycle: initReducer, then mergeMapperResults, then getReduceResults; the
				// variable list passed to it is null.
				Reducer reducer = factory.createReducer(jobName);

				reducer.initReducer(parameters, null, sharedData);
				// merge results from mapper side
				reducer.mergeMapperResults(mapperResultsIter);

		        // get reduce results
		        redResults = reducer.getReduceResults();
			}
		}
		catch (ACException e)
		{
			// An ACException is rethrown unchanged and any other exception is wrapped as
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
		// A one-shot traversable that returns the reduce results once.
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
				// redResults is still null if setInputData never completed.
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel", 
						redResults);
            }
		};
	}
}
