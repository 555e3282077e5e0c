/*
 * Runs the reducer side of the random forest map-reduce job. init reads the job type from the
 * "jobType" parameter. setInputData, only when the state is Initialized, splits the incoming
 * channels into the bytes of "redSharedDataChannel" and a data channel. getRecordChannels then
 * yields one channel only for TREEGROW; that channel comes from a NormalTreeGrowsReducer built
 * inside next() from the shared data and the data channel, and other job types yield nothing.
 * cancel sets the cancel flag and the Canceled state, so a later setInputData does nothing. The
 * reported progress stays at its initial 0.0.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.srf.base.MapReduceJob;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowsReducer;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.listeners.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class SRFReduceComponent implements AnalyticComponent, Progressable, RecordProducer {
	private static final Logger log = Logger.getLogger(SRFReduceComponent.class);
	private Parameters parameters = null;
	SRFSettings settings = null;
	private State state = State.Loaded;
	private CancelInfo cancelInfo = new CancelInfo();
	ProgressListener progressListener = null;
	private float progress = 0.0f;
	private DataInput dataInput = null;
	private RecordChannel dataRecordChannel;
	MapReduceJob jobType = MapReduceJob.PREPARE;

	public SRFReduceComponent() {
	}

	@Override
	public void cancel() {
		log.debug("Cancel SRF reducer component's execution");
		cancelInfo.setCancel();
		state = State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("Enter getRecordChannels");
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				// Only TREEGROW has reducer output; for every other job type the traversal is
				// empty from the start.
				if (jobType.equals(MapReduceJob.TREEGROW))
					return hasNext;
				else
					return false;
			}

			@Override
			public RecordChannel next() {
				// Cleared first so that hasNext reports false after this single channel.
				hasNext = false;
				RecordChannel result = null;
				// Reducer
				if (jobType.equals(MapReduceJob.TREEGROW)) {
					NormalTreeGrowSharedData sharedData = new NormalTreeGrowSharedData();
					try {
						// The shared data is deserialized here, when the channel is requested,
						// rather than in setInputData. A read failure surfaces as an
						// IllegalStateException instead of an ACException.
						sharedData.readObject(dataInput);
						NormalTreeGrowsReducer reducer = new NormalTreeGrowsReducer(parameters, sharedData,
								dataRecordChannel);
						result = reducer.getRecordChannel();
					} catch (IOException e) {
						log.error("Failed to read reducer shared data", e);
						throw new IllegalStateException("Failed to read reducer shared data", e);
					}
				}
				return result;
			}

		};
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("srf", "srf_reducer", "reducer component of Scalable Random Forest",
				SRFSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(final ComponentContext context, final Parameters inParams) {
		log.debug("Enter init");
		state = State.Initialized;
		this.parameters = new Parameters(inParams);

		// get job type
		StringParamValue paramValue = (StringParamValue) inParams.getParameter("jobType").getValue();
		jobType = MapReduceJob.fromString(paramValue.getValue());

		log.debug("init end");
	}

	@Override
	public void setInputContainers(final TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
		log.debug("Enter setInputData");
		// Channels are not filtered here, unlike in the mapper.
		Traversable<RecordChannel> iter = inputData.build();

		// Only the first call after init processes input. A repeated call, or a call after cancel,
		// leaves every field untouched.
		if (state == State.Initialized) {
			state = State.Running;
			RecordChannel recordChannel = null;
			while (iter.hasNext()) {
				recordChannel = iter.next();
				String name = recordChannel.getName();
				log.debug("Current channel name: " + name);
				if (name.equals("redSharedDataChannel")) { // shared data
					RecordIterator it = recordChannel.getRecordIterator();
					// Only the first record is read. Its field 0 must be opaque, otherwise
					// dataInput stays null and the TREEGROW read in next() fails.
					Record inRec = it.next();

					DataVal val = inRec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						dataInput = new DataInputStream(inStream);
					}
				} else {
					// Every channel with another name becomes the data channel; if several arrive,
					// the last one wins.
					dataRecordChannel = recordChannel;
				}
			}

			log.debug("setInputData end");
			state = State.Finished;
		}
	}

	@Override
	public void release() {

	}
}
