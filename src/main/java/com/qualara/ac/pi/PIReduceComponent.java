/*
 * Runs the reduce side of the job. setInputData scans the non-custom input channels and
 * deserializes every opaque field-0 record of the first channel that has one into a PIMapResult.
 * It passes the collected list to PIReducer and runs it. getRecordChannels exposes the reducer
 * result as one custom channel. init only stamps the start time; the context and parameters are
 * not kept.
 */
package com.qualara.ac.pi;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.pi.facets.PIReducer;
import com.qualara.ac.pi.serialize.PIMapResult;
import com.qualara.ac.pi.settings.PISupportedParameters;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PIReduceComponent implements AnalyticComponent, RecordProducer {

	private static final Logger log = Logger.getLogger(PIMapComponent.class);
	/**
	 * Holds the deserialized mapper results for this call; it is filled in setInputData and handed
	 * whole to the reducer.
	 */
	ArrayList<ACSerializable> mapResults = new ArrayList<ACSerializable>();
	PIReducer reducer = null;
	ACSerializable reduceResult = null;

	private long startTime = 0;
	private long endTime = 0;

	@Override
	public void cancel() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("predictorimportance", "pireducer",
				"reducer predictorimportance engine",
				PISupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		startTime = System.currentTimeMillis();
		log.debug("[pi reducer] init()");
	}
    
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}
	
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("[pi reducer] setInputData() Enter");
		try {
			// Once a channel yields an opaque record, no further channels are opened, but that
			// channel is still read to its end. For example, if channel A holds two opaque records
			// and channel B holds three, the list gets A's two and B is never read.
			boolean found = false;
			Traversable<RecordChannel> it = AFUtils
					.filterOutCustomRecordChannels(inputData);
			while (!found && it.hasNext()) {
				RecordChannel recChannel = it.next();
				RecordIterator recIter = recChannel.getRecordIterator();
				while (recIter.hasNext()) {
					Record inRec = recIter.next();
					DataVal val = inRec.getField(0);
					// Records whose field 0 is not opaque are skipped without error.
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						if (log.isDebugEnabled()) {
							log.debug("Buffer size of mapper result in reducer: "
									+ byteBuff.array().length);
						}
						// The PIMapResult is read from the buffer's whole backing array.
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								byteBuff.array());
						DataInput dataInput = new DataInputStream(inStream);
						PIMapResult mpResult = new PIMapResult();
						mpResult.readObject(dataInput);
						mapResults.add(mpResult);
						found = true;
					}
				}
			}
			// The reducer runs even if no result was found, and then gets an empty list.
			reducer = new PIReducer();
			reducer.setInput(mapResults);
			reducer.run();
			reduceResult = reducer.getResult();
			
		}catch (IOException e) {
			// Read failures are wrapped with their cause as SERIALIZATION_ERROR; ACExceptions are
			// logged and rethrown; anything else becomes UNKNOWN_ERROR.
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}catch (ACException e){
			log.error("Error occurred:" + e + "Error message:"
					+ e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		log.debug("[pi reducer] setInputData() Exit");
	}

	@Override
	public void release() {
		// Elapsed time is computed only when debug logging is enabled.
		if(log.isDebugEnabled()){
		    log.debug("[pi reducer] release()");
		    endTime = System.currentTimeMillis();
		    long executionTime = endTime - startTime;
   		    log.debug("[pi reducer] execution time: " + executionTime + " ms");
			log.debug("[pi reducer] reducer task finished");
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// The iterator is single-use and yields exactly one channel; reduceResult is read when
		// next() is called, so setInputData must have run first.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// Publishes the reducer result as the custom channel "redResultsChannel" with the
				// result name "piRedResult".
				return RecordChannelHelper.generateCustomRecordChannel(
						"redResultsChannel", "piRedResult", reduceResult);

			}

		};
	}

}
