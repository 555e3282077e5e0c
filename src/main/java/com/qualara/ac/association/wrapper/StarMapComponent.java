/*
 * Runs the map step of a map/reduce job over the records given to one component instance. The
 * framework is expected to call init first, because it stores the parameters and the no-data flag
 * that setInputData relies on. setInputData then does all the work. It splits off a channel named
 * "mapSharedDataChannel", whose first record's opaque field becomes a DataInput of shared bytes,
 * from the data channel that yields the data model and variable list. It picks a mapper from the
 * "JobType" parameter, feeds it every record and keeps its result map. getRecordChannels hands
 * that map back once as a custom channel named "mapResultsChannel", and release logs the elapsed
 * time.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.association.mapreduce.ARMapper;
import com.qualara.ac.association.mapreduce.GeoInfoMapper;
import com.qualara.ac.association.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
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
 * a component class which is responsible for running parallel Map functions over the distributed data space. 
 */
public class StarMapComponent implements AnalyticComponent, Progressable, RecordProducer {
	
	/** a logger instance. */
    protected static final Logger log = Logger.getLogger(StarMapComponent.class);
	
	/** the parameters given to the component. */
    protected Parameters parameters = null;
    
    /** a parameter indicating the DataModel. */
    protected DataModel dataModel = null;
    
    /** a parameter indicating the VarList. */
    protected VarList varList = null;
    
    /** a parameter indicating the RecordChannel. */
    protected RecordChannel recordChannel = null;
    
    /** The final result to be sent to the reducer. */
    protected Map<String, ACSerializable> mapResult = null;
	
	// start time of Map component
	private long startTime = 0l;
	
	// end time of Map component
	private long endTime = 0l;
	
	// a marker of "No Data" mode
	private boolean isNoDataMode = false;
	
	@Override
	public void cancel() {
		// do nothing
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// In no-data mode setInputData returns before any mapper runs, so mapResult stays null and
		// an empty channel iterator is returned instead.
		if (isNoDataMode) {
			return ComponentUtils.getEmptyChannelIter();
		}
		// A one-shot traversable: hasNext starts true and next clears it, so a normal loop
		// receives a single result channel.
		return new Traversable<RecordChannel>() {

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// The channel is built when next is called, so it wraps whatever mapResult holds
				// then, which is null if no mapper matched the JobType.
				return RecordChannelHelper.generateCustomRecordChannel(
						"mapResultsChannel", 
						StarMapComponent.this.mapResult);
			}

			boolean hasNext = true;
			
		};
	}

	@Override
	public float getProgress() {
		// Progress is not tracked, so this always reports zero.
		return 0.0f;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// Describes this component with the names "star" and "starMapper" and advertises the same
		// supported parameter set as the reduce component.
		return new ACComponentDescriptor("star", "starMapper",
                "Map Component of star", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// The start time taken here is paired with the end time in release for the debug timing
		// log.
		startTime = System.currentTimeMillis();
		this.parameters = parameters;
		// Captured here because setInputData reads it to decide whether to skip processing.
		isNoDataMode = context.isNoDataMode();
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// do nothing
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("[star mapper] setInputData() Enter");
		// Only channels left after AFUtils removes custom record channels are examined below.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		
		// case 1: no input data
		if (!it.hasNext()) {
			// Empty input is rejected even in no-data mode, because this check runs before the
			// no-data return.
			throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
		}
		
		if (isNoDataMode) {
			return;
		}
		
		// case 2: has input data
		DataInput sharedData = null;
		// Each channel is classified by name. Every other channel overwrites the data channel, so
		// with several of them the last one seen wins and dataModel and varList are rebuilt from
		// it.
		while (it.hasNext()) {
			RecordChannel recChannel = it.next();
			String name = recChannel.getName();
			if (log.isDebugEnabled()) {
				log.debug("Current channel name: " + name);
			}
			
			if (name.equals("mapSharedDataChannel")) {
				RecordIterator recIter = recChannel.getRecordIterator();
				// Only the first record and its first field are read. A field that is not opaque
				// leaves sharedData null.
				Record rec = recIter.next();
				DataVal val = rec.getField(0);
				if (DataVal.DataType.OPAQUE == val.getDataType()) {
					ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
					if (log.isDebugEnabled()) {
						log.debug("[star mapper] Size of shared data:" 
								+ byteBuff.array().length + " bytes");
					}
					// Wraps the buffer's whole backing array, regardless of the buffer's position
					// or limit.
					ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
					sharedData = new DataInputStream(inStream);
				}
			} else {
                recordChannel = recChannel;
                dataModel = recordChannel.getDataModel();
                // The variable list depends on both the channel's data model and the component
                // parameters.
                varList = VarListHelper.createVarList(dataModel, parameters);
            }
		}
		
		// createMapper returns null for a missing or unknown JobType, in which case mapResult
		// stays null.
		Mapper mapper = createMapper();
		if (mapper != null) {
			// The mapper must be initialised before it processes records. sharedData is null when
			// no shared-data channel was present.
			mapper.initMapper(parameters, varList, sharedData);
			mapper.processRecords(recordChannel.getRecordIterator());
			mapResult = mapper.getMapperResults();
		}
		log.debug("[star mapper] setInputData() Exit");
	}

	@Override
	public void release() {
		// The end time and duration are computed only when debug logging is on. For example, init
		// at 1000 ms and release at 1450 ms log 450 ms.
		if (log.isDebugEnabled()) {
			log.debug("[star mapper] mapper task finished");
			endTime = System.currentTimeMillis();
			long executionTime = endTime - startTime;
			log.debug("[star mapper] execution time: " + executionTime + " ms");
		}
	}
	
	/**
	 * Create a mapper.
	 * 
	 * @return mapper
	 */
	private Mapper createMapper() {
		Mapper result = null;
		String jobType = null;
		// "ModelBuilding" yields an ARMapper and "GeoInfoCollection" a GeoInfoMapper. The
		// comparison is case-sensitive, and any other value, a missing parameter or a null value
		// gives null.
		Parameter param = parameters.getParameter("JobType");
		if ((param != null) && (param.getValue() != null)) {
			// The value is cast to StringParamValue, so JobType must be supplied as a string
			// parameter.
			jobType = ((StringParamValue) param.getValue()).getValue();
		}
		
		if (jobType != null) {
			if (jobType.equals("ModelBuilding")) {
				result = new ARMapper();
			} else if (jobType.equals("GeoInfoCollection")) {
				result = new GeoInfoMapper();
			}
		}
		return result;
	}
}
