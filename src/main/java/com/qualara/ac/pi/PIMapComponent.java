/*
 * Runs the map side of the job. init records the context, the parameters and the no-data flag.
 * setInputData reads the non-custom input channels: it deserializes a PISharedPMML from the
 * channel named "MapperSharedData" and treats other channels as sample data, building a VarList
 * from them. When both inputs are present, it runs PIMapper and keeps the result in mapResult.
 * getRecordChannels then emits that result as one custom channel. The framework must call init
 * before setInputData, and setInputData before the output channel is read.
 */
package com.qualara.ac.pi;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.pi.facets.PIMapper;
import com.qualara.ac.pi.i18n.Messages;
import com.qualara.ac.pi.pmml.PISharedPMML;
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

import org.apache.log4j.Logger;

public class PIMapComponent implements AnalyticComponent, RecordProducer {

	private static final Logger log = Logger.getLogger(PIMapComponent.class);
	ComponentContext context = null;
	Parameters parameters = null;
	private RecordChannel recordChannel = null;
	private VarList varList = null;
	PIMapper mapper = null;
	PISharedPMML sharedPMML = null;
	/**
	 * Stays null if setInputData returns early; even then it is passed unchanged into the output
	 * channel.
	 */
	ACSerializable mapResult = null;
	
	/**
	 * Set in init and read only by release, which computes elapsed time only when debug logging is
	 * on.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Copied from the context in init; in no-data mode no input is read and getRecordChannels
	 * returns an empty iterator.
	 */
	private boolean isNoDataMode = false;

	@Override
	public void cancel() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("predictorimportance", "pimapper",
				"mapper of predictorimportance engine",
				PISupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		startTime = System.currentTimeMillis();
		this.context = context;
		this.parameters = parameters;
		isNoDataMode = context.isNoDataMode();
		log.debug("[pi mapper] init()");
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("[pi mapper] setInputData() Enter");
		try {

			Traversable<RecordChannel> it = AFUtils
					.filterOutCustomRecordChannels(inputData);
			// This check comes before the no-data return, so an input with no non-custom channels
			// fails even in no-data mode.
			if (!it.hasNext())
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			if (isNoDataMode)
				return;
			while (it.hasNext()) {
				RecordChannel recChannel = it.next();
				String name = recChannel.getName();
				if (name.equals("MapperSharedData")) {
					RecordIterator recIter = recChannel.getRecordIterator();
					// Only the first record of the shared-data channel is read, and only its field
					// 0; a non-opaque field leaves sharedPMML null, which leads to the warning
					// below.
					Record rec = recIter.next();
					DataVal val = rec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						if (log.isDebugEnabled()) {
							log.debug("[pi mapper] Size of shared data: "
									+ byteBuff.array().length);
						}
						// Deserialization reads from the buffer's whole backing array.
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								byteBuff.array());
						DataInput dataInput = new DataInputStream(inStream);
						sharedPMML = new PISharedPMML();
						sharedPMML.readObject(dataInput);
					}
				} else {
					// Every other channel counts as sample data; with several, the last one
					// iterated is kept, along with its VarList.
					recordChannel = recChannel;
					varList = VarListHelper
							.createVarList(
									recordChannel.getDataModel(),
									parameters);
				}
			}

			// A missing input produces a warning instead of an exception, so the task completes
			// with a null mapResult.
			if (sharedPMML == null) {
				ACMessageService messageService = new ACMessageService(
						context.getMessageService());
				messageService
						.sendWarningMessage(Messages.NoAvailableMapperSharedData);
				return;
			}
			if (recordChannel == null) {
				ACMessageService messageService = new ACMessageService(
						context.getMessageService());
				messageService.sendWarningMessage(Messages.NoAvailableSampleDataSet);
				return;
			}
			
			// PIMapper needs both the shared PMML and the sample data; setInput comes before run,
			// and getResult is read only after run returns.
			mapper = new PIMapper(context, recordChannel, varList);
			mapper.setInput(sharedPMML);
			mapper.run();
			mapResult = mapper.getResult();

		} catch (IOException e) {
			// This wrapper carries only the message key, not the IOException.
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		} catch (ACException e){
			// ACExceptions are logged and rethrown unchanged; any other exception is wrapped as
			// UNKNOWN_ERROR.
			log.error("Error occurred:" + e + "Error message:"
					+ e.getMessage(), e);
			throw e;
		}catch (Exception e) {
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		log.debug("[pi mapper] setInputData() Exit");
	}

	@Override
	public void release() {
		if(log.isDebugEnabled()){
			log.debug("[pi mapper] release()");
			endTime = System.currentTimeMillis();
			long executionTime = endTime - startTime;
			log.debug("[pi mapper] execution time: " + executionTime + " ms");
			log.debug("[pi mapper] mapper task finished");
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if(isNoDataMode){
			return ComponentUtils.getEmptyChannelIter();
		}
		return new Traversable<RecordChannel>(){

			// The iterator is single-use: the first next() clears the flag, so exactly one channel
			// is produced.
			boolean hasNext = true;
			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// mapResult is read when next() is called, not when the iterator is created, so
				// setInputData must have finished first.
				return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", "piMapResult",  mapResult);

			}

		};
	}

}
