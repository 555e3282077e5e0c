/*
 * Reduces mapper outputs for the time-field range job. setInputData buffers every record from all
 * non-custom input channels. runReduer then turns each record back into a RangeTimeFieldResult and
 * merges them into one result, stored under "StemdpReducerResults". getRecordChannels exposes that
 * map as a single custom channel named "redResultsChannel". As in the mapper, a state guard lets
 * the input be processed at most once, and only after init.
 */
package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RangeTimeFieldReduceComponent implements AnalyticComponent,Progressable, RecordProducer
{

	private static final Logger log = Logger.getLogger(RangeTimeFieldReduceComponent.class);

	private State state = State.Loaded;
	private float progress = 0.f;
	/**
	 * Stays null until runReduer finishes, and then holds exactly one entry.
	 */
	private Map<String, ACSerializable> redResults;

	@Override
	public ComponentDescriptor getDescriptor() {


		return new ACComponentDescriptor("stemdp", "range_time_reducer",
				"reducer component of stemdp engine", 
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters param) {
		
		state = State.Initialized;
	}

	@Override
	public void release() {
		
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containerChannels) {
	}

	@Override
	public void setInputData(
			TraversableBuilder<RecordChannel> builder) {
		
		if(state!=State.Initialized) {
			return ;
		}
		
		state = State.Running;
		try {
			// Custom record channels are removed first, so only regular channels are read here.
			Traversable<RecordChannel> recordChannelIter = AFUtils.filterOutCustomRecordChannels(builder);
			List<Record> mapperResults = new ArrayList<Record>();

			// The records of every channel are reduced together.
			while (recordChannelIter.hasNext()) {
				// Each channel's iterator goes through the multi-chunk filter, and its records are
				// appended to one in-memory list before any merging starts.
				AFUtils.addTraversableToCollection(mapperResults, RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(recordChannelIter.next().getRecordIterator()));
			}
			
			progress = 0.1f;
			
			// The buffered list is turned back into a Traversable so runReduer can walk it once.
			runReduer(AFUtils.toTraversable(mapperResults.iterator()));
			
		}  catch (ACException e) {
			state = State.Failed;
			log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			state = State.Failed;
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		progress = 1.f;
		state = State.Finished;
		
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public float getProgress() {		
		return progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Yields one channel. redResults is read at the first next call, so that call should come
		// after setInputData has finished.
		return new Traversable<RecordChannel>(){

			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("redResultsChannel",redResults);
			}
		};
	}
	
	/**
	 * The first record becomes the accumulator, and each later one is merged into it in arrival
	 * order. For records A, B and C, the result is A after A.merge(B) and then A.merge(C). With no
	 * records, result stays null and the map stores null under the key.
	 */
	private void runReduer(Traversable<Record> mapperResultsIter)
	{
		ACSerializable result = null;
		while(mapperResultsIter.hasNext())
		{
			Record keyedRecord = mapperResultsIter.next();
			if(result==null) {
				result = getMapResult(keyedRecord);
				continue;
			}
			ACSerializable mapResult = getMapResult(keyedRecord);
			((RangeTimeFieldResult)result).merge((RangeTimeFieldResult)mapResult);
		}
		redResults = new HashMap<String, ACSerializable>();
		redResults.put("StemdpReducerResults", result);
	}

	private ACSerializable getMapResult(Record keyedRecord) {
		ACSerializable result = null;
		// Every record is read back as a RangeTimeFieldResult, which is what lets runReduer cast
		// both sides of each merge.
		result = ACSerializationUtils.readObject(RangeTimeFieldResult.class, keyedRecord);
		return result;
	}


	
}
