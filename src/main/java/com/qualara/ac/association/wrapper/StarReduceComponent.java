/*
 * Runs the reduce step that merges mapper outputs into one result map. init records the start time
 * and the parameters that setInputData needs later. setInputData reads an optional
 * "redSharedDataChannel", whose first record's opaque field becomes a DataInput of shared bytes,
 * and takes any other channel as the source of mapper results. It picks a reducer from the
 * "JobType" parameter, merges those results and keeps the reducer's output. getRecordChannels
 * returns that map once as a custom channel named "redResultsChannel", and release logs the
 * elapsed time. Unlike the map component, it has no no-data mode branch.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.association.mapreduce.ARReducer;
import com.qualara.ac.association.mapreduce.GeoInfoReducer;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * a component class which is responsible for running parallel reducing 
 * functions over the map results. 
 */
public class StarReduceComponent implements AnalyticComponent, RecordProducer {
	
	private static final Logger log = Logger.getLogger(
			StarReduceComponent.class);
	
	// the parameters given to the component
	private Parameters parameters = null;
	
	// The final result of the reduce step.
    private Map<String, ACSerializable> reducerResult = null;
    
    // start time of Reduce component
  	private long startTime = 0l;
  	
  	// end time of Reduce component
  	private long endTime = 0l;
	
	@Override
	public void cancel() {
		// do nothing
	}

	@Override
	public Traversable 
		<? extends RecordChannel> getRecordChannels() {
		// A one-shot traversable: next clears the flag, so a normal loop receives a single result
		// channel.
		return new Traversable<RecordChannel>() {

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				// reducerResult is read when next is called. It is null if setInputData found no
				// reducer for the JobType.
				return RecordChannelHelper.generateCustomRecordChannel(
						"redResultsChannel", 
						StarReduceComponent.this.reducerResult);
				
			}

			boolean hasNext = true;
			
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// Describes this component as "star" and "starReducer", sharing the supported parameter
		// set with the mapper.
		return new ACComponentDescriptor("star", "starReducer",
                "Reduce Component of star", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		// Paired with the end time in release for the debug timing log.
		startTime = System.currentTimeMillis();
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// do nothing
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("[star reducer] setInputData() Enter");
		Traversable<RecordChannel> channelIter = 
				AFUtils.filterOutCustomRecordChannels(inputData);
		
		// Having no input channels after custom channels are filtered out is treated as an error.
		if (!channelIter.hasNext()) {
			throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
		} else {
			RecordIterator mapperResultsIter = null;
			DataInput sharedData = null;
			// Channels are classified by name. If several non-shared channels arrive, the iterator
			// from the last one replaces the earlier ones.
			while (channelIter.hasNext()) {
				RecordChannel recChannel = channelIter.next();
				String name = recChannel.getName();
				if (log.isDebugEnabled()) {
					log.debug("Current channel name: " + name);
				}
				if (name.equals("redSharedDataChannel")) {
					RecordIterator recIter = recChannel.getRecordIterator();
					// Only the first record's first field is used. A field that is not opaque
					// leaves sharedData null.
					Record rec = recIter.next();
					DataVal val = rec.getField(0);
					if (DataVal.DataType.OPAQUE == val.getDataType()) {
						ByteBuffer byteBuff = ((OpaqueVal) val).getVal();
						if (log.isDebugEnabled()) {
							log.debug("[star reducer] Size of shared data:" 
									+ byteBuff.array().length + " bytes");
						}
						// Wraps the buffer's entire backing array, ignoring its position and
						// limit.
						ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
						sharedData = new DataInputStream(inStream);
					}
				} else {
					mapperResultsIter = recChannel.getRecordIterator();
				}
			}
			
			// Null for a missing or unknown JobType, which leaves reducerResult null.
			Reducer reducer = createReducer();
			if (reducer != null) {
				// No variable list is passed here, unlike the mapper, which receives one built
				// from the data model. sharedData may be null.
				reducer.initReducer(parameters, null, sharedData);
	            // Results must be merged before getReduceResults is read.
	            reducer.mergeMapperResults(mapperResultsIter);
	            reducerResult = reducer.getReduceResults();
		    }
			
		}
		log.debug("[star reducer] setInputData() Exit");
	}

	@Override
	public void release() {
		// Timing is measured and logged only when debug logging is enabled. For example, init at
		// 200 ms and release at 950 ms logs 750 ms.
		if (log.isDebugEnabled()) {
			log.debug("[star reducer] reducer task finished");
			endTime = System.currentTimeMillis();
			long executionTime = endTime - startTime;
			log.debug("[star reducer] execution time: " + executionTime + " ms");
		}
	}
	
	/**
	 * Create a reducer.
	 * 
	 * @return reducer
	 */
	private Reducer createReducer() {
		Reducer result = null;
		String jobType = null;
		// "ModelBuilding" selects an ARReducer and "GeoInfoCollection" a GeoInfoReducer, matching
		// the mapper choice for the same job type. Anything else gives null.
		Parameter param = parameters.getParameter("JobType");
		if ((param != null) && (param.getValue() != null)) {
			// Assumes JobType holds a StringParamValue.
			jobType = ((StringParamValue) param.getValue()).getValue();
		}
		
		if (jobType != null) {
			if (jobType.equals("ModelBuilding")) {
				result = new ARReducer();
			} else if (jobType.equals("GeoInfoCollection")) {
				result = new GeoInfoReducer();
			}
		}
		return result;
	}
}
