/*
 * Builds univariate time series models for a subset of series inside one mapper task and returns
 * their statistics, scores, messages and status codes as one serialized MapperResult. init creates
 * the settings, setInputData reads the map instruction naming the target fields and optional model
 * id range and takes the data channel, and setInputContainers parses the container metadata into
 * those settings. The first getRecordChannels call runs buildModel and hands back a single channel
 * named mapResultsChannel, a name ArimaDirector.postAnalyze treats as a results channel. A cancel
 * from another thread is observed between series.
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
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.mapreduce.MapperResult;
import com.qualara.ac.tsc.mapreduce.UniMapInstruction;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.output.OutputStats;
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

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * EA task parallel map component
 */
public class EATaskParallelMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {
	private static final Logger log = Logger.getLogger(EATaskParallelMapComponent.class);
	/**
	 * Volatile so that a cancel() from another thread is seen by the loops in buildModel, which
	 * check it before each series.
	 */
	private volatile State state = State.Loaded;
	private float progress = 0;
	private Parameters parameters;
	private DataModel dataModel;
	private VarList varList;
	private RecordChannel recordChannel;
	private ContainerParser containerParser;
	private TSDPOutput tsdpOutput;
	private Settings settings;
	private MapperResult mapResult;
	/**
	 * Derived from the settings in init; getDescriptor returns it, so before init the descriptor
	 * carries null parameters.
	 */
	private Parameters supportParameters;

	/**
	 * Cancel the job
	 */
	@Override
	public void cancel() {
		state = State.Canceled;
	}

	/**
	 * Get the {@link AnalyticComponent} output
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Only the first call finds Initialized: buildModel leaves Finished or Canceled behind, so
		// later calls return null.
		if (State.Initialized == state) {
			// build model
			if (mapResult == null) {
				buildModel();
			}

			return new Traversable<RecordChannel>() {
				// One-shot traversal: exactly one channel, after which hasNext is false.
				boolean hasNext = true;

				@Override
				public boolean hasNext() {
					return hasNext;
				}

				@Override
				public RecordChannel next() {
					hasNext = false;
					// Serializes the whole MapperResult into a custom multi-chunk record channel.
					return RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", mapResult);
				}
			};
		}
		return null;
	}

	/**
	 * Get the progress
	 */
	@Override
	public float getProgress() {
		return progress;
	}

	/**
	 * Get the {@link AnalyticComponent} descriptor
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "ea_task_parallel_mapper", "EA task parallel mapper component", supportParameters);
	}

	/**
	 * Initialize EA component
	 */
	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		// Settings come from the context and parameters alone here; the parsing that needs the
		// variable list and container metadata happens in setInputContainers.
		settings = SettingUtils.createSettings(context, parameters);
		supportParameters = SettingUtils.createSuppParams(settings);
		state = State.Initialized;
	}

	/**
	 * Set inputContainers
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first container channel is read; further channels are ignored, and with none
		// the settings are left unparsed.
		Traversable<ContainerChannel> iter = inputContainers.build();
		if (iter.hasNext()) {
			// parse containers
			ContainerIterator containerIter = iter.next().getContainerIterator();
			containerParser = new ContainerParser();
			containerParser.parse(containerIter);
			tsdpOutput = containerParser.getTsdpOutput();
			// The parser is closed right away because only its TSDPOutput is kept.
			containerParser.close();
			// varList is assigned only in setInputData, so that call must come first for the
			// settings to see the variables.
			SettingUtils.parseSettings(settings, parameters, varList, tsdpOutput);
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Ignored outside Initialized, e.g. after cancel or after a failed earlier call.
		if (state == State.Initialized) {
			try {
				RecordIterator mapperInstruction = null;
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				while (iter.hasNext()) {
					RecordChannel recChannel = iter.next();
					String name = recChannel.getName();
					// Only the first record of the instruction channel is read, giving the target
					// field ids and an optional model id range.
					if (name.equals("mapInstructions")) {
						mapperInstruction = recChannel.getRecordIterator();
						Record record = mapperInstruction.next();
						UniMapInstruction instructions = ACSerializationUtils.readObject(UniMapInstruction.class, record);
						if (null == instructions.getModelIdRang()) {
							settings.setTargetIndexs(instructions.getFiledIds());
						} else {
							settings.setTargetIndexs(instructions.getFiledIds());
							int[] range = instructions.getModelIdRang();
							// The range is applied only as a start and end pair, e.g. {10, 19};
							// any other length is ignored while the targets still apply.
							if (range.length == 2) {
								settings.setModBudRange(range[0], range[1]);
							}
						}
						settings.setTaskParallelMapper(true);
					} else {
						// Every other channel is treated as the series data; if several arrive,
						// the last one wins, together with its data model and variable list.
						this.recordChannel = recChannel;
						//get data model
						dataModel = recChannel.getDataModel();
						//create VarList
						varList = VarListHelper.createVarList(this.dataModel, parameters);
					}
				}
				// 0.1 marks input received; buildModel moves it to 1.
				progress = (float) .1;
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
		// Running while building; cancel can overwrite it, which stops both loops and keeps
		// Canceled at the end.
		state = State.Running;
		mapResult = new MapperResult();
		mapResult.setVarList(varList);

		TSScoreSettings scoreSettings = settings.getScoreSettings();

		IntArray targetIndexs = settings.getTargetIndexs();
		// With target fields from the instruction, models are built; otherwise, and only when
		// input or used data output is requested, the raw series are copied into the scores.
		if (targetIndexs != null && targetIndexs.size() > 0) {
			int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
			int valuesFieldIndex = settings.getValuesFieldIndex();
			// Records are read as whole series keyed by FieldID, using the dimension/metric and
			// value column indexes from the settings.
			FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList, recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex,
					settings.isDataEncoded());
			Set<FieldID> targets = settings.getMapTargetList();
			Set<FieldID> targetsSuc = new HashSet<FieldID>(targets.size());
			Set<FieldID> targetsFailed = new HashSet<FieldID>(targets.size());

			UniBuilder builder = new UniBuilder(settings);
			while (state != State.Canceled && seriesRecordIterator.hasNext()) {
				FieldRecord record = seriesRecordIterator.next();
				FieldID fid = record.getFieldID();

				// Series outside the map target list are skipped without counting as success or
				// failure.
				if (!targets.contains(fid)) {
					continue;
				}

				double[] ySeries = record.getSeriesData();
				TSFModel[] models = null;
				try {
					// The builder may return several models per series; a null result adds nothing
					// and leaves the series in neither set.
					models = builder.buildModel(ySeries, fid);
					if (null != models) {
						OutputStats[] statsArrays = new OutputStats[models.length];
						for (int i = 0; i < models.length; i++) {
							TSFModel model = models[i];
							// Historical fits are indexed in step with the models, so model i uses
							// fit i for its noise residuals.
							TSHistoricalFit historicalFit = (TSHistoricalFit) builder.getHistoricalFit().get(i);

							OutputStats stats = new OutputStats(settings, fid, model);

							//Compute the ACF and PACF
							stats.computeACFAndPACF(historicalFit.GetNoiseResiduals(), model);
							statsArrays[i] = stats;
						}

						// Scores are put only after every stats object exists, since putScore
						// takes statsArrays[i] for model i.
						for (int i = 0; i < models.length; i++) {
							//put the scores
							TSUtils.putScore(varList, fid, null, models[i], (TSHistoricalFit) builder.getHistoricalFit().get(i), scoreSettings, statsArrays[i]);
						}
						mapResult.addStats(fid, statsArrays);
						targetsSuc.add(fid);
					}
				} catch (ACException e) {
					// A model failure is recorded per series instead of aborting the task: the
					// FieldID goes to the failed set and the message is stored with the series'
					// dimension and metric values.
					targetsFailed.add(fid);

					ACLocMessages messages = mapResult.getMessages();
					if (messages == null) {
						messages = new ACLocMessages();
						mapResult.setMessages(messages);
					}
					messages.add(e.getLocMsg(), TSUtils.getDimMetricFieldValue(varList, fid, settings.getDimMetricFieldIndex()));
				}
			}

			// Status codes are added only when at least one series was built or failed; code 0
			// lists successful FieldIDs and code 1 failed ones, e.g. 3 built and 1 failed give
			// code 0 with three ids and code 1 with one.
			if (!targetsSuc.isEmpty() || !targetsFailed.isEmpty()) {
				ACCodes codes = mapResult.getCodes();
				if (codes == null) {
					codes = new ACCodes();
					mapResult.setCodes(codes);
				}
				if (!targetsSuc.isEmpty()) {
					codes.add(0, targetsSuc.toArray());
				}
				if (!targetsFailed.isEmpty()) {
					codes.add(1, targetsFailed.toArray());
				}
			}

		} else if (scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData()) {
			//only output original series
			int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
			int valuesFieldIndex = settings.getValuesFieldIndex();
			FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList, recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex,
					settings.isDataEncoded());
			Set<FieldID> targets = settings.getGlobalTargetList();
			while (state != State.Canceled && seriesRecordIterator.hasNext()) {
				FieldRecord record = seriesRecordIterator.next();
				FieldID fid = record.getFieldID();

				// With isOutputInputData every series is copied; otherwise only series in the
				// global target list are.
				if (!scoreSettings.isOutputInputData() && !targets.contains(fid)) {
					continue;
				}

				double[] recordValue = record.getSeriesData();
				//put the original series into the score results
				OutRecordChannelFactory.putInputData(scoreSettings, varList, fid, recordValue, mapResult.getScoreResults());
			}
		}

		// Progress reaches 1.0 even when canceled, while state becomes Finished only when no
		// cancel arrived.
		progress = (float) 1.0;
		if (state != State.Canceled) {
			state = State.Finished;
		}
	}
}
