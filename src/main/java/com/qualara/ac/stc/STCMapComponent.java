/*
 * Mapper side of a map-reduce job, whose step is chosen by the "jobType" parameter at init.
 * setInputData sorts the incoming channels: the shared-data channel is opened as a byte stream,
 * the instruction channel is skipped, and any other channel becomes the record source. It then
 * runs the mapper for that job type once. getRecordChannels exposes the output as a single channel
 * named "mapResultsChannel". state moves from Loaded to Initialized, Running and then Finished, or
 * Failed on an ACException.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.initcomp.InitCompMapper;
import com.qualara.ac.stc.prepare.PrepareMapper;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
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
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

public class STCMapComponent implements AnalyticComponent, Progressable, RecordProducer {

	private Parameters parameters;
    private DataModel dataModel = null;
    private static final Logger log = Logger.getLogger(STCMapComponent.class);
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Filled only by the PREPARE mapper; stays null for other job types or when no records
	 * arrived.
	 */
	private Map<String, ACSerializable> mapperResult  = null;
	private RecordIterator recIter = null; 
	private DataInput dataInput = null;

	private float progress = 0;
	private VarList varList = null; 
	/**
	 * Default until init overwrites it from the parameters.
	 */
	MapReduceJob jobType = MapReduceJob.PREPARE;
	/**
	 * Ends up holding the last channel met in setInputData, whichever kind it was.
	 */
	protected RecordChannel recordChannel;
	private InitCompMapper initMapper;
	
	public void cancel() {
	}

	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("Enter getRecordChannels");
		// Yields exactly one channel: hasNext is true until next is first called.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;
			@Override
			public boolean hasNext() {
				return hasNext;
			}
			@Override
			public RecordChannel next() {
				hasNext = false;
				RecordChannel result = null; 
				// The result is null for ESTIMATION, and for INITCOMPUTE when runMapper never
				// built initMapper because there were no records.
				if(STCMapComponent.this.jobType.equals(MapReduceJob.PREPARE)){
					result = RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapperResult);
				}
				else if(STCMapComponent.this.jobType.equals(MapReduceJob.INITCOMPUTE) && initMapper != null){
					// Set before fetching the output so both job types publish under the same
					// channel name.
					initMapper.setOutputChannelName("mapResultsChannel");
					result = initMapper.getOutputRecordChannel();
				}
				return result;
			}
		};
	}

	public float getProgress() {
		return progress;
	}

	public ComponentDescriptor getDescriptor() {
		log.debug("Enter getDescriptor");
		return new ACComponentDescriptor("stc",
				"stc_mapper",
				"mapper component of spatial temporal cluster",
				STCSupportedParameters.getSupportedParameters());
	}

	public void init(ComponentContext context, Parameters parameters) {
		log.debug("Enter init");
		state = ACConstants.State.Initialized;
		this.parameters = new Parameters(parameters);
		
		// Precondition: "jobType" must be present with a string value, or this throws a
		// NullPointerException or ClassCastException during init.
		StringParamValue paramValue = (StringParamValue)parameters.getParameter("jobType").getValue();
		jobType = MapReduceJob.fromString(paramValue.getValue()); 
		
		log.debug("init end");
	}

	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		try {
			// Custom channels are removed first, so only ordinary channels are matched by name
			// below.
			Traversable<RecordChannel> iter = AFUtils
					.filterOutCustomRecordChannels(inputData);
			while (iter.hasNext()) {
				recordChannel = iter.next();
				String name = recordChannel.getName();
				log.debug("Current channel name: " + name);
				// Only the first record is read, and only its field 0 when that field is opaque;
				// the stream wraps the buffer's whole backing array.
				if (name.equals("mapSharedDataChannel")) { 
					RecordIterator it = recordChannel.getRecordIterator();
					Record inRec = it.next();
					DataVal val = inRec.getField(0);
					log.debug("val toString: " + val);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						log.debug("Buffer size of shared data in mapper: "
								+ byteBuff.array().length);
						ByteArrayInputStream inStream = new ByteArrayInputStream(
								byteBuff.array());
						dataInput = new DataInputStream(inStream);
					}
				} else if (name.equals("mapInstructions")) {
					// instruction channel is ignored
				} else {
					// Any unrecognized name is treated as the data channel; with several, the last
					// one seen wins.
					dataModel = recordChannel.getDataModel();
					recIter = recordChannel.getRecordIterator();
					varList  = VarListHelper.createVarList(dataModel, parameters);
					state = ACConstants.State.Initialized;
				}
			}
			// Proceeds only from Initialized, which init or a data channel sets; without either,
			// state stays Loaded and nothing runs.
			if (state == ACConstants.State.Initialized) {
				state = ACConstants.State.Running;
				if (recIter != null) {
					// With an empty record iterator the mapper is skipped, yet state still reaches
					// Finished, leaving mapperResult null.
					if (recIter.hasNext()) {
						runMapper();
					}
				}
				state = ACConstants.State.Finished;
			}

		} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.debug("Error occurred:" + e);
			throw e;
		} catch (Exception ue) {
			throw new ACException(ue, ACMessages.UNKNOWN_ERROR);
		}
		log.debug("setInputData end");

	}

	public void release() {
		log.debug("Enter release");
	}

	private void runMapper(){
		log.debug("Run mapper algorithm.");  
		if(jobType == MapReduceJob.PREPARE){ 
			PrepareMapper theMapper = new PrepareMapper();
			// PrepareMapper reads the records during process, and its results are then taken as a
			// name-to-object map.
			theMapper.initMapper(parameters, dataModel, recIter);
			theMapper.process(); 
			mapperResult = theMapper.getMapperResults(); 
		}else if(jobType == MapReduceJob.INITCOMPUTE){
			// INITCOMPUTE only builds the mapper over the iterator here; its output channel is
			// fetched later in getRecordChannels.
			initMapper = new InitCompMapper(parameters, dataModel, recIter); 
		}else if(jobType == MapReduceJob.ESTIMATION){
			
		} 
		log.debug("Finished processing records in MR job " + jobType.toString());
	}
	

}
