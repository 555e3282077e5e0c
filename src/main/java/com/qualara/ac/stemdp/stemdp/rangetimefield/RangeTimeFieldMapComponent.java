/*
 * Runs the map side of a time-field range job as a framework component. init wraps the incoming
 * parameters. setInputData reads the input channels, takes shared data from one named channel and
 * feeds every other channel's records into a single mapper built for COMPUTE_TIME_FIELD_RANGE.
 * getRecordChannels then exposes the mapper's result map as one custom channel named
 * "mapResultsChannel". The state field moves from Loaded to Initialized to Running, and then to
 * Finished or Failed, so input is processed at most once and only after init.
 */
package com.qualara.ac.stemdp.stemdp.rangetimefield;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stemdp.stemdp.base.MapReduceJob;
import com.qualara.ac.stemdp.stemdp.base.StemdpMapReduceFactory;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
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
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RangeTimeFieldMapComponent implements AnalyticComponent, Progressable,RecordProducer,MultiDataPass
{
	private static final Logger log = Logger.getLogger(RangeTimeFieldMapComponent.class);
	private State state = State.Loaded;
	private float progress = 0.f;

	/**
	 * Set by init and read twice in setInputData, to build the variable list and to initialize the
	 * mapper; it is null until init runs.
	 */
	private MutableParameters parameters;
	
	/**
	 * Written by setInputData and read by getRecordChannels; it stays null until the mapper has
	 * processed all data channels.
	 */
	private Map<String, ACSerializable> mapResults;

	@Override
	public ComponentDescriptor getDescriptor() {
		// The module "stemdp" and component id "range_time_mapper" are the values that both plans
		// in this package put in their map StreamComponent.
		return	new ACComponentDescriptor("stemdp", "range_time_mapper",
				"Mapper component for RANGE computation", SupportedParameters
						.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters params) {
		this.parameters = new MutableParameters(params);
		state = State.Initialized;
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> containerChannels) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inRecordChannelTB) {
			
		// A second call, or a call before init, returns without touching the input because the
		// state is no longer Initialized.
		if(state!=State.Initialized) {
			return ;
		}
		
		state = State.Running;
		
		try {
			
			DataInput sharedData = null;
			List<RecordIterator> recordIters = new ArrayList<RecordIterator>();
			// The helper removes custom record channels before the scan, so only regular channels
			// and the shared-data channel are read here.
			Traversable<RecordChannel> recordChannels = AFUtils.filterOutCustomRecordChannels(inRecordChannelTB);
		
			DataModel dm = null;
			VarList vlFull=null;
			// The iterators of all data channels are collected in order; the shared-data
			// channel's iterator is used only to read the shared data.
			while(recordChannels.hasNext()) {
				final RecordChannel recChannel = recordChannels.next();
				final String name = recChannel.getName();
				final RecordIterator recordIter = recChannel.getRecordIterator();
				
				if ("mapSharedDataChannel".equals(name)) {
					// Only the first record of the shared-data channel is read and turned into a
					// DataInput. If there are several such channels, the last one wins.
					sharedData = ACSerializationUtils.createDataInput(recordIter.next());
				} else {
					recordIters.add(recordIter);
					// dm and vlFull are reassigned for each data channel, so the factory and
					// mapper use the data model and variable list of the last data channel seen.
					dm = recChannel.getDataModel();
					vlFull = VarListHelper.createVarList(dm, parameters);
				}
			}
			
			progress = 0.1f;
			
			// No data channels at all: the state stays Running, mapResults stays null and
			// progress stays at 0.1.
			if (recordIters.isEmpty()) {
				return;
			}
			
			StemdpMapReduceFactory factory = new StemdpMapReduceFactory();
			// The factory gets the data model before createMapper is called.
			factory.setDataModel(dm);
			Mapper mapper = factory.createMapper(MapReduceJob.COMPUTE_TIME_FIELD_RANGE.toString());
			// initMapper runs before any processRecords call; sharedData is still null here when
			// no "mapSharedDataChannel" was present.
			mapper.initMapper(parameters, vlFull, sharedData);
			
			// One mapper processes every data iterator in turn, so all channels contribute to the
			// single result map read afterwards.
			for (RecordIterator recordIter : recordIters) {
				mapper.processRecords(recordIter);
			}
			mapResults = mapper.getMapperResults();

		} catch (ACException e) {
			state = State.Failed;
			log.error("Error occurred:"+e+"Error message:"+e.getMessage(), e);
			throw e;
		} catch(Exception e) {
			state = State.Failed;
			log.error("Set input data error: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
		// Progress reaches 1 and the state reaches Finished only when the try block completes
		// without an exception.
		progress = 1.f;
		state = State.Finished;
	}

	@Override
	public void cancel() {
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Yields exactly one channel. hasNext stays true until the first next call, and mapResults
		// is read at that moment, not when this method is called.
		return new Traversable<RecordChannel>(){
			
			boolean hasNext = true;

			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel",mapResults);
			}
		};
	}
}
