/*
 * Reducer side of the map-reduce job. init copies the parameters, and setInputData runs the
 * reduction once, only from the Initialized state. runReduer reads the job type, takes the
 * shared-data channel as a byte stream and any other channel as mapper results, then builds the
 * matching Reducer. It feeds that reducer the results and keeps its output map. getRecordChannels
 * publishes that map as one channel named "redResultsChannel".
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.initcomp.InitCompReducer;
import com.qualara.ac.stc.prepare.PrepareReducer;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.listeners.ProgressListener;
import com.qualara.analyticframework.api.parameters.Parameter;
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

public class STCReduceComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	private static final Logger log = Logger
			.getLogger(STCReduceComponent.class);

	/**
	 * Stays null until runReduer completes, which keeps getRecordChannels empty until then.
	 */
	private Map<String, ACSerializable> reducerResult = null;
	private Parameters parameters = null;
	STCSettings settings = null;

	private ACConstants.State state = ACConstants.State.Loaded;
	private CancelInfo cancelInfo = new CancelInfo();

	ProgressListener progressListener = null;
	private float progress = 0;

	public STCReduceComponent() {
	}

	/**
	 * Since setInputData acts only in Initialized, a cancel before it makes that call do nothing.
	 */
	public void cancel() {
		log.debug("Cancel STC reducer component's execution");
		cancelInfo.setCancel();
		state = ACConstants.State.Canceled;
	}

	/**
	 * Yields a single result channel, or nothing while no reduce result is assigned
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("Enter getRecordChannels");
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				// A null result ends iteration at once; otherwise exactly one channel is returned.
				if (reducerResult == null) {
					hasNext = false;
				}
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

	public float getProgress() {
		return this.progress;
	}

	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stc",
				"stc_reducer",
				"reducer component of spatial temporal cluster",
				STCSupportedParameters.getSupportedParameters());
	}

	public void init(ComponentContext context, Parameters parameters)
	{
		log.debug("Enter init");
		// setInputData requires this state, so init must come first.
		state = ACConstants.State.Initialized;
		this.parameters = new Parameters(parameters);
		log.debug("init end");
	}

	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("Enter setInputData");
		// A second call sees Finished, or Failed after an ACException, and returns without work.
		if (state == ACConstants.State.Initialized) {
			state = ACConstants.State.Running;
			try {
				Traversable<RecordChannel> iter = AFUtils
						.filterOutCustomRecordChannels(inputData);
				runReduer(iter);
			} catch (ACException e) {
				state = ACConstants.State.Failed;
				log.error("Error occurred:" + e);
				throw e;
			} catch (Exception ue) {
				// Non-AC exceptions are wrapped as UNKNOWN_ERROR, and state stays Running.
				throw new ACException(ue, ACMessages.UNKNOWN_ERROR);
			}
			log.debug("setInputData end");

			// Reached only when runReduer returned normally.
			state = ACConstants.State.Finished;
		}
	}

	public void release() {
	}

	private void runReduer(Traversable<RecordChannel> iter) {

		log.debug("Enter runReduer");
		RecordIterator mapperResultsIter = null;
		DataInput sharedData = null;
		VarList varList = null;
		String jobName = "";
		
		// A missing parameter or value leaves jobName empty, and that empty string is what
		// fromString receives.
		Parameter param = parameters.getParameter("jobType");
		if (param != null && param.getValue() != null) {
			jobName = ((StringParamValue) param.getValue()).getValue();
		}
		MapReduceJob jobType = MapReduceJob.fromString(jobName);  

		while (iter.hasNext()) {
			RecordChannel ch = iter.next();
			String name = ch.getName();
			log.debug("Current channel name: " + name);
			// Each channel's iterator goes through the same multi-chunk filter, whatever the job
			// type.
			RecordIterator it = null;
			if(jobType == MapReduceJob.PREPARE){
				it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(ch.getRecordIterator());
			}else{
				it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(ch.getRecordIterator());
			} 
			// Only the first record's field 0 is used, and only when it is opaque; otherwise
			// sharedData stays null.
			if (name.equals("redSharedDataChannel")) {
				Record inRec = it.next();
				DataVal val = inRec.getField(0);
				if (DataVal.DataType.OPAQUE == val.getDataType()) {
					ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
    					log.debug("Buffer size of shared data in mapper: "
								+ byteBuff.array().length);
					ByteArrayInputStream inStream = new ByteArrayInputStream(
							byteBuff.array());
					sharedData = new DataInputStream(inStream);
				}
			} else {
    				// Any other channel counts as mapper results; if several arrive, the last one
    				// wins.
    				mapperResultsIter = it;
			}
		}
		Reducer reducer = null; 
		// Any job type other than PREPARE or INITCOMPUTE leaves reducer null, so initReducer
		// throws a NullPointerException, which setInputData wraps as UNKNOWN_ERROR.
		switch(jobType){
		case PREPARE:
			reducer = new PrepareReducer();
			break;
		case INITCOMPUTE:
			reducer = new InitCompReducer();
			break; 
			default:
				break;
		}
		// varList is never assigned in this method, so it is passed as null, and sharedData is
		// null when no opaque shared record came.
		reducer.initReducer(parameters, varList, sharedData);
		// mapperResultsIter is null if the only channel received was the shared-data one.
		reducer.mergeMapperResults(mapperResultsIter);
		reducerResult = reducer.getReduceResults();
		
		log.debug("runReduer complete");
	}

}
