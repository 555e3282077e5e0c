/*
 * Fits univariate time series models in a mapper step and exposes the results as record channels.
 * init derives the Settings from the context and parameters. setInputContainers parses the first
 * container channel into a TSDPOutput and folds it into the settings. setInputData picks the data
 * channel and builds the VarList from its data model. The first getRecordChannels call while the
 * state is Initialized runs buildModel, which walks the series once, fits and scores the target
 * series, and then calls export to package statistics, messages, status codes and score output.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The driver class for univariate mapper
 * 
 *
 */
public class UniMapComponent implements AnalyticComponent, RecordProducer, Progressable {

	private static final Logger log = Logger.getLogger(UniMapComponent.class);

	/**
	 * Volatile, so a cancel() call on one thread is seen by the loop check in buildModel on
	 * another. getRecordChannels and getContainerChannel only return output while this is
	 * Initialized.
	 */
	private volatile State state = State.Loaded;
	/**
	 * Set to 0.1 once input data is taken and to 1 when export finishes.
	 */
	private float progress = 0;
	private ComponentContext context;
	private Parameters parameters;
	private DataModel dataModel;
	private VarList varList;
	private RecordChannel recordChannel;
	private TSDPOutput tsdpOutput;
	private List<ReadableContainer> outputContainers;
	private Settings settings;
	private StatsManager statsManager;
	private List<RecordChannel> mapResults;
	/**
	 * Keyed by series FieldID. It is filled by TSUtils.doScore and, when input data is to be
	 * output, by OutRecordChannelFactory.putInputData. It stays null until one of them runs.
	 */
	private Map<FieldID, double[]> scoreResults;
	/**
	 * Created on the first model failure, so export adds the messages channel only when at least
	 * one ACException was caught.
	 */
	private ACLocMessages messages;
	/**
	 * Created only when at least one target series either succeeded or failed. It holds code 0 for
	 * series that built models and 1 for series that threw.
	 */
	private ACCodes codes;
	
	/**
	 * Built in init from the settings; before init runs it is null, so getDescriptor passes null
	 * then.
	 */
	private Parameters supportParameters;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc",
				"uni_mapper", "mapper component of univariate component of time series engine",supportParameters);
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
		this.settings = SettingUtils.createSettings(this.context, this.parameters);
		this.supportParameters = SettingUtils.createSuppParams(settings);
		this.state = State.Initialized;
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		log.debug("setInputContainers");
		final Traversable<ContainerChannel> iter = inputContainers.build();
		// Only the first container channel is read; any further channels are ignored.
		if (iter.hasNext()) {
			final ContainerIterator containerIter = iter.next().getContainerIterator();
			final ContainerParser containerParser = new ContainerParser();
			containerParser.parse(containerIter);
			tsdpOutput = containerParser.getTsdpOutput();
			containerParser.close();
			// varList is set by setInputData, so it is still null here if containers are set
			// before input data.
			SettingUtils.parseSettings(settings,parameters,varList,tsdpOutput);
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("setInputData");
		if (state == State.Initialized) {
			try {
				final Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				// Custom channels are filtered out first. Of the rest, the shared-data channel is
				// skipped and every other channel overwrites recordChannel, so when several remain
				// the last one supplies the data and the VarList.
				while(iter.hasNext()){
					final RecordChannel recChannel = iter.next();
					String name = recChannel.getName();
					if ("mapSharedDataChannel".equals(name)) {
						continue;
					}else{
						recordChannel = recChannel;
						dataModel = recordChannel.getDataModel();
		            	varList = VarListHelper.createVarList(dataModel, parameters);
					}
				}
				
				progress = 0.1f;
			} catch (ACException e) {
				state = State.Failed;
				log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				state = State.Failed;
				log.error("Set input data error: " + e);
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}

		}
	}
	
	@Override
	public void cancel() {
		state = State.Canceled;
	}	

	/**
	 * Returns a channel over outputContainers while Initialized, else null. The list is created
	 * empty with capacity 2 on the first call.
	 */
	public ContainerChannel getContainerChannel() {
		log.debug("getContainerChannel");
		if (State.Initialized == state) {

			if (outputContainers == null) {
				outputContainers = new ArrayList<ReadableContainer>(2);
			}

			return new ContainerChannel() {

				// The iterator is taken once per channel, so every ContainerIterator built from
				// this channel shares the same position and count.
				private Iterator<ReadableContainer> iter = outputContainers.iterator();
				private int contIterCount = 0;

				@Override
				public ContainerIterator getContainerIterator() {

					return new ContainerIterator() {

						@Override
						public boolean hasNext() {
							return iter.hasNext();
						}

						@Override
						public ReadableContainer next() {
							contIterCount++;
							return iter.next();
						}

						@Override
						public float getProgress() {
							// Progress follows the number of next() calls: 0 before any, 0.1 after
							// the first, 1 after two or more.
							switch (contIterCount) {
							case 0:
								return 0.f;
							case 1:
								return 0.1f;
							default:
								return 1.f;
							}
						}
					};
				}

				@Override
				public String getName() {
					return "TSC_Uni_OutputContainerChannel";
				}
			};
		}

		return null;
	}

	@Override
	public float getProgress() {
		return progress;
	}
	
    /**
     * Reads every series record once. It fits models for series in the global target list and, if
     * asked, records the input data of each series, then calls export. A cancel stops the loop
     * early, but export still runs.
     */
    private void buildModel() {
    	log.debug("Builde model");
		state = State.Running;
		
		final int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
		int valuesFieldIndex = settings.getValuesFieldIndex();
		
		final TSScoreSettings scoreSettings = settings.getScoreSettings();
		// Turns the data channel's records into FieldRecords, each carrying a FieldID and a series
		// array. It uses the dimension/metric and value field indexes from the settings, and the
		// last flag says whether the data is encoded.
		final FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(
				varList, recordChannel.getRecordIterator(),
				dimMetricFieldIndex,valuesFieldIndex, settings.isDataEncoded());
		final Set<FieldID> targets = settings.getGlobalTargetList();
		
		Set<FieldID> targetsSuc = new HashSet<FieldID>(targets.size());
		Set<FieldID> targetsFailed = new HashSet<FieldID>(targets.size());
		
	    // Sized to the number of targets; it receives one OutputStats array per series that built
	    // models.
	    statsManager = new StatsManager(targets.size(),true);
	    
	    final UniBuilder builder = new UniBuilder(settings);
		while (state != State.Canceled && seriesRecordIterator.hasNext()) {
			final FieldRecord record = seriesRecordIterator.next();

			final FieldID fid = record.getFieldID();
			if (targets.contains(fid)) {
				final double[] ySeries = record.getSeriesData();	
				try {
					final TSFModel[] models = builder.buildModel(ySeries, fid);
					// A null models array counts as neither success nor failure, so that series
					// gets no status code.
					if (null != models) {
						OutputStats[] statsArrays = new OutputStats[models.length];
						for (int i = 0; i < models.length; i++) {
							final TSFModel model = models[i];
							// The historical fit at index i belongs to models[i]; its noise
							// residuals feed the ACF and PACF statistics of that model's output.
							final TSHistoricalFit historicalFit = builder.getHistoricalFit().get(i);
							
							final OutputStats stats = new OutputStats(settings,fid,model);
							stats.computeACFAndPACF(historicalFit.GetNoiseResiduals(),
									model);
							
							statsArrays[i] = stats;
						}
						// doScore receives the existing map and its result replaces it, so scores
						// accumulate across series.
						scoreResults = TSUtils.doScore(varList, fid, ySeries, models,
								builder.getHistoricalFit(), scoreSettings, scoreResults);
								
						statsManager.addStats(fid, statsArrays);
						targetsSuc.add(fid);
					}
					
				} catch (ACException e) {
					// A failing series is recorded with its localized message and its
					// dimension/metric values, and the loop moves on to the next series.
					targetsFailed.add(fid);
					if (messages == null) {
						messages = new ACLocMessages();
					}
					messages.add(e.getLocMsg(), TSUtils.getDimMetricFieldValue(varList, fid, settings.getDimMetricFieldIndex()));
				}
				
			}
			
			// Runs for every record, not just for targets, so the input data of untargeted series
			// also ends up in scoreResults.
			if (scoreSettings.isOutputInputData()) {
				if(scoreResults==null){
					scoreResults = new HashMap<FieldID, double[]>();
				}
				OutRecordChannelFactory.putInputData(scoreSettings, varList, fid, record.getSeriesData(), scoreResults);
			}
		}
		
		// Status codes: 0 lists the FieldIDs that built models, 1 those that threw.
		if (!targetsSuc.isEmpty() || !targetsFailed.isEmpty()) {
			if (codes == null) {
				codes = new ACCodes();
			}
			
			if (!targetsSuc.isEmpty()) {
				codes.add(0, targetsSuc.toArray());
			}
			
			if (!targetsFailed.isEmpty()) {
				codes.add(1, targetsFailed.toArray());
			}
		}
		
		this.export();
    }

	/**
	 * Always adds the stats channel, then the messages and status channels when they exist. It
	 * adds the score channel when forecast or fit output is required or any score data exists,
	 * creating an empty map first if needed.
	 */
	private void export() {
		log.debug("export");
		mapResults = new ArrayList<RecordChannel>(4);
		mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
		
		if (messages != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", messages));
		}
		
		if (codes != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
		}
		
		final TSScoreSettings scoreSettings = settings.getScoreSettings();
		if (scoreSettings.isForecastRequired()||scoreSettings.isFitRequired() ||scoreResults != null) {
			if(scoreResults==null){
				scoreResults = new HashMap<FieldID, double[]>();
			}
			final VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings,varList);
			mapResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults,outputVarList));
		}
		
		progress = 1.f;
		// A canceled run keeps the Canceled state; otherwise it becomes Finished, so later
		// getRecordChannels calls return null.
		if (state != State.Canceled) {
			state = State.Finished;
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.debug("getRecordChannels:");
		// Output is built on the first call only. buildModel leaves the state as Finished or
		// Canceled, so the list comes back from this one call and later calls return null.
		if (State.Initialized == state) {

			if (mapResults == null) {
				buildModel();
			}

			return AFUtils.toTraversable(mapResults.iterator());
		}
		 
		return null;
	}


}
