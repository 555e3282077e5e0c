/*
 * Runs the mapper stage of a map/reduce report job as an analytic component. init copies the
 * parameters and creates the progress listener. setInputData then walks the channels returned by
 * AFUtils.filterOutCustomRecordChannels. It reads an optional serialized shared-data record from
 * mapSharedDataChannel into a DataInput and takes the data model and record iterator from any
 * other channel. It then runs MultiKeyMapper over those records when the state is Initialized. The
 * resulting map is kept in a field and handed out by getRecordChannels as one custom channel, so
 * init must come first and getRecordChannels is meant to follow setInputData.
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
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.smartreports.base.ProgressListener;
import com.qualara.ac.smartreports.mr.MultiKeyMapper;
import com.qualara.ac.smartreports.settings.SRSupportedparameters;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The state moves from Loaded to Initialized in init, then to Running and Finished around a map
 * run, to Failed on any exception in setInputData, and to Canceled through cancel.
 */
public class SRMapComponent implements AnalyticComponent, Progressable, RecordProducer {

	/** The logger */
	private static final Logger log = Logger.getLogger(SRMapComponent.class);

	private Parameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	/**
	 * Stays null until runMapper completes, so a channel generated before that wraps a null map.
	 */
	private Map<String, ACSerializable> mapperResult = null;
	private ACConstants.State state = ACConstants.State.Loaded;
	private CancelInfo cancelInfo = new CancelInfo();
	ProgressListener progressListener = null;
	private RecordIterator recIter = null;
	/**
	 * Stays null unless an OPAQUE shared-data record arrives, and is then passed as null to
	 * initMapper.
	 */
	private DataInput dataInput = null;

	public SRMapComponent() {
		if (log.isDebugEnabled())
			log.debug("Smart reports engine mapper component is loaded");
	}

	@Override
	public void cancel() {
		if (log.isDebugEnabled())
			log.debug("Cancel smart reports engine mapper component's execution");

		cancelInfo.setCancel();
		// A Canceled state is never reset by setInputData, so any later map run is skipped.
		state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isDebugEnabled())
			log.debug("Enter getRecordChannels");
		// Each call returns a fresh one-shot traversal, and its next takes the mapper result as it
		// is at that moment.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", mapperResult);
			}

		};
	}

	@Override
	public float getProgress() {
		// progressListener is created only in init, so this call fails with a NullPointerException
		// before init.
		return progressListener.getProgress();
	}

	@Override
	public ComponentDescriptor getDescriptor() {

		return new ACComponentDescriptor("smartreports", "smartreports_mapper",
				"mapper component of smart reports engine",
				SRSupportedparameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		if (log.isDebugEnabled())
			log.debug("Enter init");

		state = ACConstants.State.Initialized;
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
			log.debug("setInputData");
		try {
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputChannels);
			while (iter.hasNext()) {

				RecordChannel recordChannel = iter.next();
				String name = recordChannel.getName();
				if (log.isDebugEnabled())
					log.debug("Current channel name: " + name);

				if (name.equals("mapSharedDataChannel")) {
					RecordIterator it = recordChannel.getRecordIterator();
					// Only the first record of the shared-data channel is read, and next is called
					// without checking hasNext.
					Record inRec = it.next();
					DataVal val = inRec.getField(0);

					if (log.isDebugEnabled())
						log.debug("val toString: " + val);

					// A field of any other type is ignored, which leaves dataInput unchanged.
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						if (log.isDebugEnabled())
							log.debug("Buffer size of input varList in reducer: " + byteBuff.array().length);

						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						dataInput = new DataInputStream(inStream);
					}

				} else {
					// With several data channels, each one overwrites these three fields, so the
					// last one seen is the one mapped.
					dataModel = recordChannel.getDataModel();
					recIter = recordChannel.getRecordIterator();
					varList = VarListHelper.createVarList(dataModel, parameters);
					// Sets the state again, unless canceled, so the mapper still runs after an
					// earlier run moved it to Finished.
					if (state != ACConstants.State.Canceled)
						state = ACConstants.State.Initialized;
				}
			} // End while for channel name

			// Run the map action
			if (state == ACConstants.State.Initialized) {
				// Running is set before the work so that an exception inside runMapper falls into
				// a catch below and leaves the state Failed.
				state = ACConstants.State.Running;
				runMapper();
				state = ACConstants.State.Finished;
			}
		} catch (ACException e) {
			state = ACConstants.State.Failed;

			if (log.isDebugEnabled())
				log.debug("Error occurred:" + e);

			// ACException is rethrown as is, while any other exception is wrapped with
			// UNKNOWN_ERROR.
			throw e;
		} catch (Exception e) { // Catch all other unknown exceptions
			state = ACConstants.State.Failed;
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

		if (log.isDebugEnabled())
			log.debug("setInputData end");

	}

	private void runMapper() {

		MultiKeyMapper mapper = new MultiKeyMapper();
		// initMapper must run before processRecords, because it gives the mapper the parameters,
		// variables and shared data it maps with.
		mapper.initMapper(parameters, varList, dataInput);
		mapper.processRecords(recIter);
		mapperResult = mapper.getMapperResults();
	}

	@Override
	public void release() {
		if (log.isDebugEnabled())
			log.debug("Enter release");

		// Release model, no model so far

	}

}
