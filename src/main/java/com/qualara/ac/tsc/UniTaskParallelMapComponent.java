/*
 * Fits univariate models for a slice of series in a task-parallel map step and produces
 * statistics, message, status and score channels like the plain mapper. setInputData reads a
 * serialized UniMapInstruction from the mapInstructions channel to set the field ids and the model
 * range this task handles, and takes any other channel as the data source. buildModel runs on the
 * first getRecordChannels call while Initialized. When target indexes exist it fits only the
 * series in the map target list; otherwise it only copies input series into the score results, if
 * input or used-data output is requested. export then packages whatever was produced.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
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
import com.qualara.ac.tsc.mapreduce.UniMapInstruction;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The driver class for univariate task parallel
 * 
 *
 */
public class UniTaskParallelMapComponent implements AnalyticComponent,
		Progressable, RecordProducer,MultiDataPass {

	private static final Logger log = Logger.getLogger(UniTaskParallelMapComponent.class);
	
	/**
	 * Volatile, so a cancel() call from another thread is seen by the build loops. Output is only
	 * returned while this is Initialized.
	 */
	private volatile State state = State.Loaded;
	private float progress = 0;
	private Parameters parameters;
	private DataModel dataModel;
	private VarList varList;
	private RecordChannel recordChannel;
	/**
	 * Kept as a field, but closed right after parsing in setInputContainers.
	 */
	private ContainerParser containerParser;	
	private TSDPOutput tsdpOutput;
	private Settings settings;
	/**
	 * Stays null when no target indexes were given, and export then leaves out the stats channel.
	 */
	private StatsManager statsManager;
	private List<RecordChannel> mapResults;
	/**
	 * Filled by doScore in the fitting branch or by putInputData in the copy branch, and otherwise
	 * null until export.
	 */
	private Map<FieldID, double[]> scoreResults;
	private ACLocMessages messages;
	private ACCodes codes;
	
	private Parameters supportParameters;

	@Override
	public void cancel() {
		state = State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// The first call while Initialized builds the output. buildModel moves the state on, so
		// later calls return null.
		if (State.Initialized == state) {
			if (mapResults == null) {
				buildModel();
			}
			return AFUtils.toTraversable(mapResults.iterator());
		}

		return null;
	}

	@Override
	public float getProgress() {

		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc",
				"uni_task_parallel_mapper", "uni task parallel mapper component",supportParameters);
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		settings = SettingUtils.createSettings(context, parameters);
		supportParameters = SettingUtils.createSuppParams(settings);		
		state = State.Initialized;
	}

	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> iter = inputContainers.build();
		// Only the first container channel is parsed.
		if (iter.hasNext()) {
			ContainerIterator containerIter = iter.next()
					.getContainerIterator();
			containerParser = new ContainerParser();
			containerParser.parse(containerIter);
			tsdpOutput = containerParser.getTsdpOutput();
			containerParser.close();
			// varList is set by setInputData, so it is still null here if containers arrive before
			// input data.
			SettingUtils.parseSettings(settings,parameters,varList,tsdpOutput);
		}

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (state == State.Initialized) {
			try {
				RecordIterator mapperInstruction = null;
				final Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				while(iter.hasNext()){
					final RecordChannel recChannel = iter.next();
					String name = recChannel.getName();
					// The instruction channel holds a serialized UniMapInstruction, and only its
					// first record is read and deserialized.
					if(name.equals("mapInstructions")){
						mapperInstruction = recChannel.getRecordIterator();
						Record record = mapperInstruction.next();
						UniMapInstruction instructions = ACSerializationUtils.readObject(UniMapInstruction.class, record);
						
						// Field ids become the target indexes in both branches. A model id range
						// is applied only when present with exactly two values, passed in order to
						// setModBudRange; any other length is ignored.
						if(null == instructions.getModelIdRang()){
							settings.setTargetIndexs(instructions.getFiledIds());
						}else{
							settings.setTargetIndexs(instructions.getFiledIds());
							int[] range = instructions.getModelIdRang();
							if(range.length==2){
								settings.setModBudRange(range[0], range[1]);
							}
						}
						// Marks the settings as task parallel, and continue keeps this channel
						// from being taken as the data channel.
						settings.setTaskParallelMapper(true);
						continue;
					}else{
						// Every other channel overwrites the data channel, so when several remain
						// the last one supplies the data and the VarList.
						recordChannel = recChannel;
						dataModel = recordChannel.getDataModel();
						varList =  VarListHelper.createVarList(dataModel, parameters);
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
	public void release() {

	}

	private void buildModel() {
		log.debug("buildModel");
		state = State.Running;
		
		final TSScoreSettings scoreSettings = settings.getScoreSettings();
		final IntArray targetIndexs = settings.getTargetIndexs();
		// With target indexes, models are fitted; without them, control falls to the input-copy
		// branch, or to export alone if no input output is requested.
		if (null != targetIndexs && targetIndexs.size() > 0) {

			final int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
			int valuesFieldIndex = settings.getValuesFieldIndex();
			FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(
					varList, recordChannel.getRecordIterator(),
					dimMetricFieldIndex, valuesFieldIndex,settings.isDataEncoded());
			
			// Fitting is limited to getMapTargetList here, while the input-copy branch checks
			// getGlobalTargetList.
			final Set<FieldID> targets = settings.getMapTargetList();
			
			final Set<FieldID> targetsSuc = new HashSet<FieldID>(targets.size());
			final Set<FieldID> targetsFailed = new HashSet<FieldID>(targets.size());

			statsManager = new StatsManager(targets.size(),true);
			final UniBuilder builder = new UniBuilder(settings);
			
			while (state != State.Canceled && seriesRecordIterator.hasNext()) {
				final FieldRecord record = seriesRecordIterator.next();

				final FieldID fid = record.getFieldID();
				if(targets.contains(fid)){
					final double[] ySeries = record.getSeriesData();
					try {
						final TSFModel[] models = builder.buildModel(ySeries, fid);
						// A null models array counts as neither success nor failure, so that
						// series gets no status code.
						if (null != models) {
							OutputStats[] statsArrays = new OutputStats[models.length];
							for (int i = 0; i < models.length; i++) {
								final TSFModel model = models[i];
								// The historical fit at index i matches models[i], and its noise
								// residuals drive that model's ACF and PACF statistics.
								final TSHistoricalFit historicalFit = builder.getHistoricalFit().get(i);
								
								final OutputStats stats = new OutputStats(settings,fid,model);
								stats.computeACFAndPACF(historicalFit.GetNoiseResiduals(), model);
								
								statsArrays[i] = stats;
							}
							// The series array passed to doScore is null here, unlike in the plain
							// mapper. The result still replaces scoreResults, so scores accumulate
							// across series.
							scoreResults = TSUtils.doScore(varList, fid, null, models,
									builder.getHistoricalFit(), scoreSettings, scoreResults);
							
							statsManager.addStats(fid, statsArrays);
							targetsSuc.add(fid);
						}
						
					} catch (ACException e) {
						// A failure is recorded with its localized message and the series'
						// dimension/metric values, and the loop continues.
						targetsFailed.add(fid);
						if (messages == null) {
							messages = new ACLocMessages();
						}
						messages.add(e.getLocMsg(),TSUtils.getDimMetricFieldValue(varList, fid, settings.getDimMetricFieldIndex()));
					}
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
			
		}else if(scoreSettings.isOutputInputData()||scoreSettings.isOutUsedData()){
			// Reached only with no target indexes. The map is created up front so putInputData
			// always has a map, which also makes export emit a score channel.
			if(scoreResults==null){
				scoreResults = new HashMap<FieldID, double[]>();
			}
			
			final int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
			int valuesFieldIndex = settings.getValuesFieldIndex();
			FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(
					varList, recordChannel.getRecordIterator(),
					dimMetricFieldIndex, valuesFieldIndex,settings.isDataEncoded());

			final Set<FieldID> targets = settings.getGlobalTargetList();
			while (state != State.Canceled && seriesRecordIterator.hasNext()) {
				final FieldRecord record = seriesRecordIterator.next();
				
				final FieldID fid = record.getFieldID();
				// With input-data output every series is copied; with only used-data output, just
				// the series in the global target list are copied.
				if (scoreSettings.isOutputInputData()||targets.contains(fid)) {
					double[] recordValue = record.getSeriesData();
					OutRecordChannelFactory.putInputData(scoreSettings, varList, fid, recordValue, scoreResults);
				}
			}
		}
		
		this.export();

	}
	
	/**
	 * Unlike the plain mapper, the stats channel is added only when statsManager exists, which
	 * happens only in the target-index branch.
	 */
	private void export() {
		log.debug("export");
		mapResults = new ArrayList<RecordChannel>(5);
		
		if (statsManager != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
		}
		
		if (messages != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", messages));
		}
		
		if (codes != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
		}
		
		final TSScoreSettings scoreSettings = settings.getScoreSettings();
		// The score channel is added when forecast or fit output is required or any score data was
		// gathered. An empty map is created when needed, so createRecordChannel always receives a
		// map.
		if (scoreSettings.isForecastRequired() ||scoreSettings.isFitRequired()||scoreResults != null) {
			if(scoreResults==null){
				scoreResults = new HashMap<FieldID, double[]>();
			}
			final VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings,varList);
			mapResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults,outputVarList));
		}
		
		progress = 1.f;
		// A canceled run keeps Canceled; otherwise the state becomes Finished, which makes later
		// getRecordChannels calls return null.
		if (state != State.Canceled) {
			state = State.Finished;
		}
	}

}
