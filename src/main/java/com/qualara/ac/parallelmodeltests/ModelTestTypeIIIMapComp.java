/*
 * Acts as the mapper step of a type III model effect test. The framework hands it record channels,
 * and it picks out a serialized shared data blob and a list of effects to test. It runs the test
 * once and exposes the single result through a custom record channel. setInputData both reads the
 * inputs and runs the computation, so getRecordChannels has a result to return only after that
 * call. The state field moves from Initialized to Running to Finished, or to Failed on an
 * ACException.
 */
package com.qualara.ac.parallelmodeltests;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * modelEffectTest analytical component mapper part. It reads the shared data
 * and the model effects to test, and runs the type III test of the model
 * effects on that data.
 *
 */

public class ModelTestTypeIIIMapComp implements AnalyticComponent, Progressable,
		RecordProducer, MultiDataPass {
	/**
	 * Holds a single result under key "1"; it stays null when runMapper returns early for lack of
	 * shared data.
	 */
	private Map<String, ACSerializable> mapperResult = null;
	private float progress = 0.0f;
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Set only when the first record of the shared data channel carries an opaque first field.
	 */
	private DataInput dataInput = null;
	private ModelEffectsTypeIIIList effects = null;

	@Override
	public void cancel() {
		return;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				// Yields exactly one channel, because the first call to next clears the flag.
				hasNext = false;
				return RecordChannelHelper
						.generateCustomRecordChannelMultiChunks(
								"mapResultsChannel", mapperResult);
			}
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("modelEffectTest",
				"modelEffectTest_mapper",
				"mapper component of model effect test", null);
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
		try {
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();
				if (name.equals("mapSharedDataChannel")) {
					RecordIterator it = recordChannel.getRecordIterator();
					// Only the first record of the shared data channel is read, and only its field
					// 0.
					Record inRec = it.next();
					DataVal val = inRec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								byteBuff.array());
						dataInput = new DataInputStream(inStream);
					}
				} else if (name.equals("mapInstructions")) {
					// The effects list is deserialized from the instructions channel; if no such
					// channel arrives, effects stays null and is passed to the test as null.
					effects = ComponentUtils.readObject(
							ModelEffectsTypeIIIList.class, recordChannel);
				}
				// Any channel, whatever its name, sets the state to Initialized, which lets the
				// mapper run below.
				state = ACConstants.State.Initialized;
			}
			if (state == ACConstants.State.Initialized) {
				/* run mapper */
				state = ACConstants.State.Running;
				runMapper();
				state = ACConstants.State.Finished;
			}
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			throw e;
		} catch (Exception e) {
			// Other exceptions are wrapped as UNKNOWN_ERROR; this branch leaves state as it was.
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

	}

	@Override
	public void release() {
		return;

	}

	@Override
	public float getProgress() {
		return progress;
	}

	/**
	 * run Mapper part
	 */
	private void runMapper() {
		// Without shared data no test runs and mapperResult stays null.
		if (dataInput == null) {
			return;
		}
		mapperResult = new HashMap<>();
		ModelTestTypeIIIMRResult result = new ModelTestTypeIIIMRResult(
				dataInput, effects);
		result.testModelEffect();
		// The key "1" matches the key the reducer writes, so mapper and reducer outputs have the
		// same shape.
		mapperResult.put("1", result);
	}

}
