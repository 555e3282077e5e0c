/*
 * Acts as the reducer step of the type III model effect test. It takes the mapper results channel,
 * deserializes each record into a result, merges every later one into the first, and exposes the
 * merged result as one custom record channel. The work happens inside setInputData, and only when
 * init has set the state to Initialized. Because of that guard, a second setInputData call, or one
 * made after cancel, does nothing. cancel sets the cancel flag and moves the state to Canceled.
 */
package com.qualara.ac.parallelmodeltests;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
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

import java.util.HashMap;
import java.util.Map;

/**
 * modelEffectTest analytical component reducer part. It merges the type III
 * test results produced by the mappers.
 * 
 *
 */

public class ModelTestTypeIIIReduceComp implements AnalyticComponent,
		Progressable, RecordProducer {

	private CancelInfo cancelInfo = new CancelInfo();
	private ACConstants.State state = ACConstants.State.Loaded;
	private float progress = 0.0f;
	/**
	 * Stays null when no mapper record was read, and then getRecordChannels offers no channel.
	 */
	private Map<String, ACSerializable> reducerResult = null;

	@Override
	public void cancel() {
		cancelInfo.setCancel();
		state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				// No channel is offered when the reduce produced no result.
				if (reducerResult == null)
					hasNext = false;
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper
						.generateCustomRecordChannelMultiChunks(
								"redResultsChannel", reducerResult);
			}
		};
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("modelEffectTest",
				"modelEffectTest_reducer",
				"reducer component of model effect test", null);

	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		return;

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Runs at most once: the state leaves Initialized here and does not return to it.
		if (state == ACConstants.State.Initialized) {
			state = ACConstants.State.Running;
			try {
				Traversable<RecordChannel> iter = AFUtils
						.filterOutCustomRecordChannels(inputData);
				runReduer(iter);
			} catch (ACException e) {
				state = ACConstants.State.Failed;
				throw e;
			} catch (Exception e) {
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			// Reached only when runReduer threw nothing.
			state = ACConstants.State.Finished;
		}
	}

	@Override
	public void release() {
		return;

	}

	/**
	 * Reducer Part of component
	 * 
	 * @param iter
	 *            Iterator of input RecordChannel
	 */
	private void runReduer(Traversable<RecordChannel> iter) {
		RecordIterator mapperResultsIter = null;
		// If several channels are not named redSharedDataChannel, the last one wins and earlier
		// iterators are dropped.
		while (iter.hasNext()) {
			RecordChannel ch = iter.next();
			String name = ch.getName();
			// Every channel's iterator is wrapped, including the shared data one that is skipped
			// just below.
			RecordIterator it = RecordChannelHelper
					.filterOutCustomRecordIteratorMultiChunks(ch
							.getRecordIterator());
			if (name.equals("redSharedDataChannel")) {
				/* skip shared data channel */
				continue;
			}
			mapperResultsIter = it;
		}

		ACSerializable result = null;
		while (mapperResultsIter.hasNext()) {
			Record keyedRecord = mapperResultsIter.next();
			/* merge the results */
			if (result == null) {
				// The first record becomes the accumulator. For example, with mapper records A, B
				// and C, the result is A merged with B, then with C.
				result = ACSerializationUtils.readObject(
						ModelTestTypeIIIMRResult.class, keyedRecord);
				continue;
			}
			ACSerializable mapResult = ACSerializationUtils.readObject(
					ModelTestTypeIIIMRResult.class, keyedRecord);
			((ModelTestTypeIIIMRResult) result)
					.merge(((ModelTestTypeIIIMRResult) mapResult));
		}

		/* Record the results */
		if (result != null) {
			reducerResult = new HashMap<>();
			reducerResult.put("1", result);
		} else {
			// Clearing the map here ensures no stale result is exposed when the input held no
			// records.
			reducerResult = null;
		}
	}
}
