/*
 * Runs the mapper side of the random forest map-reduce job. init reads the job type from the
 * "jobType" parameter. setInputData sorts the incoming channels by name into shared-data bytes,
 * instruction bytes and the data channel. If the data channel has records, it then deserializes
 * the shared data (and, for SMARTTREEGROW, the instructions) and builds the matching RFMapper.
 * getRecordChannels then yields at most one channel, taken from that mapper or, for PREPARE, built
 * from mapperResult. The calls must therefore come in the order init, setInputData,
 * getRecordChannels.
 */
package com.qualara.ac.srf;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.srf.base.MapReduceJob;
import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.ac.srf.mr.env.GenEnvMapper;
import com.qualara.ac.srf.mr.env.GetEnvSharedData;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.dataparallel.NormalTreeGrowsMapper;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowInstruction;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowSharedData;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowsMapper;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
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
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SRFMapComponent implements AnalyticComponent, Progressable, RecordProducer {
	private Parameters				parameters;
	private DataModel				dataModel				= null;
	private static final Logger log = Logger.getLogger(SRFMapComponent.class);
	private State					state					= State.Loaded;
	private Map<String, ACSerializable> mapperResult = null;
	private RecordChannel			dataRecordChannel	= null;
	/**
	 * Stream over the opaque bytes from "mapSharedDataChannel". It is read by the shared-data
	 * class that matches the job type.
	 */
	private DataInput				dataInput			= null;
	/**
	 * Stream over the bytes from "mapInstructions". Only the SMARTTREEGROW branch reads it.
	 */
	private DataInput				instruction			= null;
	private float					progress			= 0.0f;
	/**
	 * Holds PREPARE until init replaces it with the parsed job type.
	 */
	MapReduceJob					jobType				= MapReduceJob.PREPARE;
	private List<ReadableContainer> inContainer;
	private ComponentContext		context;
	/**
	 * Stays null when the data channel has no records or the job type builds no mapper.
	 */
	private RFMapper mapper;

	public SRFMapComponent() {
	}

	@Override
	public void cancel() {
		// Only records the Canceled state, and does so only if the component has not finished. No
		// mapper work is interrupted here.
		if (state != State.Finished) {
			state = State.Canceled;
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("Enter getRecordChannels");
		return new Traversable<RecordChannel>() {

			// One-shot flag, so the traversal yields at most one channel.
			boolean	hasNext = true;

			@Override
			public boolean hasNext() {
				// For mapper-based jobs with no mapper built, the traversal ends empty and next is
				// never asked for a mapper channel.
				if ( ((jobType.equals(MapReduceJob.TREEGROW) || jobType.equals(MapReduceJob.SMARTTREEGROW)
						|| jobType.equals(MapReduceJob.GETENV))) && mapper == null)
					hasNext = false;
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				if (!hasNext) {
					return null;
				}
				// Cleared before the channel is built, so a second next call returns null.
				hasNext = false;

				RecordChannel result = null;
				// PREPARE does not use a mapper; it packs mapperResult into a multi-chunk custom
				// channel named "mapResultsChannel".
				if (jobType.equals(MapReduceJob.PREPARE)) {
					result = RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel",
							mapperResult);
				} else if (jobType.equals(MapReduceJob.GETENV)) {
					result = mapper.getRecordChannel();
				} else if (jobType.equals(MapReduceJob.TREEGROW)) {
					result = mapper.getRecordChannel();
				} else if (jobType.equals(MapReduceJob.SMARTTREEGROW)) {
					result = mapper.getRecordChannel();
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
		log.debug("Enter getDescriptor");
		return new ACComponentDescriptor("srf", "srf_mapper", "mapper component of Scalable Random Forest",
				SRFSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(final ComponentContext context, final Parameters parameters) {
		log.debug("Enter init");

		state = State.Initialized;
		// A copy of the parameters is kept and later passed to the mapper built in setInputData.
		this.parameters = new Parameters(parameters);

		log.debug("Context Properties:" + context.getProperties());
		// The jobType parameter must hold a StringParamValue, otherwise this cast throws
		// ClassCastException.
		StringParamValue paramValue = (StringParamValue) parameters.getParameter("jobType").getValue();
		jobType = MapReduceJob.fromString(paramValue.getValue());

		log.debug("init end");
		// Stored for the mapper constructors in setInputData, so init must run first.
		this.context = context;
	}

	@Override
	public void setInputContainers(final TraversableBuilder<ContainerChannel> inputContainers) {
		log.debug("start setInputContainers");
	}

	@Override
	public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
		try {
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
			RecordChannel recordChannel = null;

			while (iter.hasNext()) {
				recordChannel = iter.next();
				String name = recordChannel.getName();
				log.debug("Current channel name: " + name);
				// Only the first record is read. Its field 0 must be opaque, otherwise dataInput
				// stays null.
				if (name.equals("mapSharedDataChannel")) { // shared data
					RecordIterator it = recordChannel.getRecordIterator();
					Record inRec = it.next();

					DataVal val = inRec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						// array() returns the whole backing array, so the stream starts at index 0
						// whatever the buffer's position is.
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						dataInput = new DataInputStream(inStream);
					}
				} else if (name.equals("mapInstructions")) { // instructions
					RecordIterator it = recordChannel.getRecordIterator();
					Record inRec = it.next();

					DataVal val = inRec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						instruction = new DataInputStream(inStream);
					}
				} else { // data
					dataModel = recordChannel.getDataModel();
					dataRecordChannel = recordChannel;
					state = State.Initialized;
				}
			}

			// A mapper is built only when the data channel has at least one record. Otherwise only
			// a debug line is logged and mapper stays null.
			if (dataRecordChannel.getRecordIterator() != null && dataRecordChannel.getRecordIterator().hasNext()) {
				if (jobType.equals(MapReduceJob.SMARTTREEGROW)) {
					SmartTreeGrowSharedData sharedData = new SmartTreeGrowSharedData();
					SmartTreeGrowInstruction instructions = new SmartTreeGrowInstruction();
					try {
						instructions.readObject(instruction);
						sharedData.readObject(dataInput);
						mapper = new SmartTreeGrowsMapper(parameters, dataRecordChannel, dataModel, context, inContainer,
								sharedData, instructions);
					} catch (IOException e) {
						throw new ACException(e, ACMessages.UNKNOWN_ERROR);
					}
				}else if (jobType.equals(MapReduceJob.TREEGROW)) {
					NormalTreeGrowSharedData sharedData = new NormalTreeGrowSharedData();
					try {
						sharedData.readObject(dataInput);
						mapper = new NormalTreeGrowsMapper(parameters, dataModel, sharedData, dataRecordChannel, inContainer, context);
					} catch (IOException e) {
						throw new ACException(e, ACMessages.UNKNOWN_ERROR);
					}
				}else if (jobType.equals(MapReduceJob.GETENV)) {
					GetEnvSharedData sharedData = new GetEnvSharedData();
					try {
						sharedData.readObject(dataInput);
						mapper = new GenEnvMapper(parameters, dataModel, sharedData, dataRecordChannel, context);
					} catch (IOException e) {
						throw new ACException(e, ACMessages.UNKNOWN_ERROR);
					}
				}
			} else {
				log.debug("Job:" + jobType.toString() + " ,No data valid in mapper!");
			}

			// Set even when no mapper was built, because an empty input is treated as a normal
			// outcome.
			state = State.Finished;
		} catch (ACException e) {
			state = State.Failed;
			log.error("Error occurred:" + e);
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		log.debug("setInputData end");
	}

	@Override
	public void release() {
		log.debug("Enter release");
	}
}
