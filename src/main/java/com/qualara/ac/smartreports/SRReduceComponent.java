/*
 * Runs the reducer stage of the same map/reduce report job. init stores the parameters and creates
 * the progress listener. setInputData runs only when the state is Initialized and hands the
 * channels to runReduer. runReduer rebuilds a VarList from a serialized record on
 * redSharedDataChannel, treats every other channel as mapper output, merges all of them with
 * MultiKeyReducer and keeps the merged map. getRecordChannels exposes that map as one custom
 * channel named redResultsChannel. The static generateRecordChannel wraps one ACSerializable as a
 * channel holding a single keyed record whose field is the object serialized on each read.
 */
package com.qualara.ac.smartreports;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.smartreports.base.ProgressListener;
import com.qualara.ac.smartreports.mr.MultiKeyReducer;
import com.qualara.ac.smartreports.settings.SRSupportedparameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SRReduceComponent implements AnalyticComponent, Progressable, RecordProducer {
	private static final Logger log = Logger.getLogger(SRReduceComponent.class);

	/**
	 * Null until runReduer completes, and unchanged when a run fails.
	 */
	private Map<String, ACSerializable> reducerResult = null;
	private Parameters parameters = null;
	private VarList varList = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	private CancelInfo cancelInfo = new CancelInfo();
	ProgressListener progressListener = null;

	public SRReduceComponent() {
		if (log.isDebugEnabled())
			log.debug("Load smart reports engine reducer component");
	}

	@Override
	public void cancel() {
		if (log.isDebugEnabled())
			log.debug("Cancel smart reports engine reducer component's execution");

		cancelInfo.setCancel();
		state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isDebugEnabled())
			log.debug("Enter getRecordChannels");
		// Each call gives a new traversal that yields the result channel once, built from
		// reducerResult as it is when next is called.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {

				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", reducerResult);
			}

		};
	}

	@Override
	public float getProgress() {
		// Needs init first, since progressListener is null until then.
		return progressListener.getProgress();
	}

	@Override
	public ComponentDescriptor getDescriptor() {

		return new ACComponentDescriptor("smartreports", "smartreports_reducer",
				"reducer component of smart reports engine",
				SRSupportedparameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isDebugEnabled())
			log.debug("Enter init");

		// Initialize the component
		state = ACConstants.State.Initialized;

		// Save the parameters
		this.parameters = new Parameters(parameters);

		// Initialize the Map/Reduce approach
		progressListener = new ProgressListener();

		if (log.isDebugEnabled())
			log.debug("init end");
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		if (log.isDebugEnabled())
			log.debug("Enter setInputContainers");

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputChannels) {
		if (log.isDebugEnabled())
			log.debug("Enter setInputData");

		// Only one reduce runs: once the state is Running, Finished, Failed or Canceled, later
		// calls do nothing, and unlike the mapper nothing resets the state.
		if (state == ACConstants.State.Initialized) {
			state = ACConstants.State.Running;

			try {
				// Get the custom channel input
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputChannels);

				runReduer(iter);

			} catch (ACException e) {
				state = ACConstants.State.Failed;
				log.error("Error occurred:" + e);
				throw e;
			} catch (Exception e) { // Catch all other unknown exceptions
				state = ACConstants.State.Failed;
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}

			// Reached only when runReduer returned normally, because both catches rethrow.
			state = ACConstants.State.Finished;
		}
	}

	private void runReduer(Traversable<RecordChannel> iter) {
		if (log.isDebugEnabled())
			log.debug("Enter runReduer");

		// Parse the custom channel input
		List<RecordIterator> mapperResultsIters = new ArrayList<RecordIterator>();
		while (iter.hasNext()) {
			RecordChannel ch = iter.next();

			String name = ch.getName();
			if (log.isDebugEnabled())
				log.debug("Current channel name: " + name);
			// The iterator is fetched before branching so that non-shared channels can be stored
			// and read later by the merge.
			RecordIterator it = ch.getRecordIterator();
			if (name.equals("redSharedDataChannel")) {
				// Only the first record is read, and a field that is not OPAQUE leaves varList as
				// it was.
				Record inRec = it.next();
				DataVal val = inRec.getField(0);

				if (log.isDebugEnabled())
					log.debug("val toString: " + val);

				if (DataVal.DataType.OPAQUE == val.getDataType()) {
					ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
					if (log.isDebugEnabled())
						log.debug("Buffer size of input varList in reducer: " + byteBuff.array().length);

					ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
					DataInput dataInput = new DataInputStream(inStream);
					try {
						// A fresh VarList replaces any earlier one, so with repeated shared
						// channels the last readable record wins. An IOException becomes
						// SERIALIZATION_ERROR without its cause.
						varList = new VarList();
						varList.readObject(dataInput);
					} catch (IOException e) {
						throw new ACException(ACMessages.SERIALIZATION_ERROR);
					}
				}

			} else {
				// Any other channel is taken as mapper output. If there are several, each one is
				// merged.
				mapperResultsIters.add(it);
			}

		} // while

		// Call reducer
		MultiKeyReducer keyReducer = new MultiKeyReducer();
		// varList is still null if no OPAQUE shared-data record arrived, and nothing is merged if
		// there was no other channel.
		keyReducer.initReducer(parameters, varList, null);
		// Mapper outputs are merged one after another, in the order their channels arrived.
		for (RecordIterator mapperResultsIter : mapperResultsIters)
			keyReducer.mergeMapperResults(mapperResultsIter);
		reducerResult = keyReducer.getReduceResults();
	}

	@Override
	public void release() {
		// Release model, no model so far
	}

	/**
	 * Builds a channel named channelName with one record keyed by keyName, whose only field is val
	 * serialized to bytes; it has no data model.
	 */
	public static RecordChannel generateRecordChannel(final String channelName, final String keyName,
			final ACSerializable val) {

		return new RecordChannel() {

			@Override
			public String getName() {
				return channelName;
			}

			@Override
			public KeyedRecordIterator getRecordIterator() {
				// Every call returns a new iterator, so each reader sees the single record once.
				return new KeyedRecordIterator() {

					private boolean hasMore = true;

					@Override
					public boolean hasNext() {
						return hasMore;
					}

					@Override
					public KeyedRecord next() {
						// hasMore is cleared first, so hasNext is false after one record; e.g.
						// hasNext true, next, then hasNext false.
						hasMore = false;
						Record inRec = new Record() {

							@Override
							public DataVal getField(int pos) {
								// val is written again on every call and pos is ignored, so
								// getField(0) and getField(3) both return the bytes of val as it
								// is at that moment.
								ByteArrayOutputStream outStream = new ByteArrayOutputStream();
								DataOutput dataOutput = new DataOutputStream(outStream);
								try {
									val.writeObject(dataOutput);
								} catch (IOException e) {
									// ACException is unchecked, so a write failure surfaces to
									// whoever reads the field.
									throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
								}
								ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
								return new OpaqueVal(buffer);
							}

							@Override
							public int getNumFields() {
								return 1;
							}

						};

						return new KeyedRecord(keyName, inRec) {

						};
					}

					@Override
					public float getProgress() {
						// Progress is always reported as zero, whatever has been read.
						return 0f;
					}

				};
			}

			@Override
			public DataModel getDataModel() {
				return null;
			}

		};

	}
}
