/*
 * Runs the map step of a task-parallel time-series job: it reads settings and a list of target
 * indices, fits forecasting models for the assigned fields, and emits the results as named record
 * channels. The framework calls init first, then setInputContainers and setInputData to fill the
 * settings, varList and data channel. getRecordChannels or getContainerChannel then runs
 * buildModel while the state is Initialized. buildModel either models each configured field or
 * passes input series through, and export packages stats, messages, status codes and score values.
 * All steps share these fields, and cancel may write the volatile state at any time.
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
import com.qualara.ac.tsc.forecast.TSForecastBand;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSESBuilder;
import com.qualara.ac.tsc.model.TSSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.builder.MultiBuilder;
import com.qualara.ac.tsc.model.data.DataPreparingWrapper;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.ComplexField;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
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
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class MultiTaskParallelMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {
	private static final Logger log = Logger.getLogger(MultiTaskParallelMapComponent.class);
	/**
	 * Volatile so that a cancel from another thread is seen by the record loop in buildModel,
	 * which stops on Canceled; export then leaves Canceled in place.
	 */
	private volatile State state;
	/**
	 * Set to 0.1 after setInputData has read its channels and to 1 when export ends.
	 */
	private float progress;
	private ComponentContext context;
	private Parameters parameters;
	private DataModel dataModel;
	private VarList varList;
	/**
	 * If several non-instruction channels arrive, the last one seen is kept as the data channel.
	 */
	private RecordChannel recordChannel;
	private ContainerParser containerParser;
	private TSDPOutput tsdpOutput;
	private List<ReadableContainer> outputContainers = new ArrayList<>();
	private Settings settings;
	private StatsManager statsManager;
	private StatsManager statsManagerPredictors;
	/**
	 * Stays null until export fills it; getRecordChannels uses null to decide whether a build is
	 * still needed.
	 */
	private List<RecordChannel> mapResults;
	/**
	 * Per-field output values; doScore receives the current map and its return value replaces it,
	 * so results from earlier fields are carried over.
	 */
	private Map<FieldID, double[]> scoreResults;
	/**
	 * Created on the first failed field, so a run with no failures exports no messages channel.
	 */
	private ACLocMessages messages;
	/**
	 * Created only when some field succeeded or failed; slot 0 holds succeeded targets, slot 1
	 * failed ones.
	 */
	private ACCodes codes;
	/**
	 * Derived from settings in init, so getDescriptor passes null before init has run.
	 */
	private Parameters supportParameters;

	public MultiTaskParallelMapComponent() {
		state = State.Loaded;
		progress = 0;
	}

	@Override
	public void cancel() {
		state = State.Canceled;

	}

	public ContainerChannel getContainerChannel() {
		log.debug("getContainerChannel");
		// Only a call made while Initialized builds; buildModel moves the state on, so later calls
		// reuse the finished results.
		if (state == State.Initialized) {
			buildModel();
			progress = 1;
		}
		// After a cancel or failure the state is not Finished and null is returned.
		if (state == State.Finished) {
			return new ContainerChannel() {
				// Created once per channel, so every iterator this channel hands out advances the
				// same position rather than restarting.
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
							// Progress follows how many containers were taken: 0 before the first,
							// 0.1 after one, 1 after two or more.
							switch (contIterCount) {
							case 0:
								return 0F;
							case 1:
								return 0.1F;
							default:
								return 1F;
							}
						}

					};
				}

				@Override
				public String getName() {
					return "TSC_TaskParallel_Mapper_OutputContainerChannel";
				}

			};
		}
		return null;

	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tsc", "task_parallel_mapper",
				"task parallel mapper component", supportParameters);

	}

	@Override
	public void init(ComponentContext componentContext, Parameters componentParameters) {
		context = componentContext;
		parameters = componentParameters;
		// Settings must exist before setInputContainers and setInputData, which both write into
		// them.
		settings = SettingUtils.createSettings(context, parameters);
		supportParameters = SettingUtils.createSuppParams(settings);
		state = State.Initialized;
	}

	@Override
	public void release() {
		// nothing

	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
		Traversable<ContainerChannel> iter = containerBuilder.build();
		// Only the first container channel is read; any further ones are ignored.
		if (iter.hasNext()) {
			ContainerIterator containerIter = iter.next().getContainerIterator();
			containerParser = new ContainerParser();
			containerParser.parse(containerIter);
			tsdpOutput = containerParser.getTsdpOutput();
			containerParser.close();
			// Uses varList as it stands at this call; varList is assigned only in setInputData.
			SettingUtils.parseSettings(settings, parameters, varList, tsdpOutput);
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> channelBuilder) {
		// Input is ignored unless the component is Initialized.
		if (state == State.Initialized) {
			try {
				RecordIterator mapperInstruction = null;
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(channelBuilder);
				while (iter.hasNext()) {
					RecordChannel recChannel = iter.next();
					String name = recChannel.getName();
					// The instruction channel carries one serialized IntArray of target indices in
					// its first record; setting them is what sends buildModel down the
					// model-fitting branch.
					if (name.equals("mapInstructions")) {
						mapperInstruction = recChannel.getRecordIterator();
						IntArray instructions = ACSerializationUtils.readObject(IntArray.class,
								mapperInstruction.next());
						settings.setTargetIndexs(instructions);
						settings.setTaskParallelMapper(true);
					} else {
						// if the channels contain multiple RecordChannel data, it can not be processed
						this.recordChannel = recChannel;
						dataModel = recChannel.getDataModel();
						varList = VarListHelper.createVarList(dataModel, parameters);
					}
				}
				progress = 0.1F;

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

	private void buildModel() {
		log.debug("buildModel");
		state = State.Running;
		TSScoreSettings scoreSettings = settings.getScoreSettings();
		IntArray targetIndexs = settings.getTargetIndexs();
		// With target indices, every configured field is modelled; otherwise the pass-through
		// branch runs if input or used data is requested, and export runs in every case.
		if (targetIndexs != null && targetIndexs.size() > 0) {
			// All required series are read once from the data channel, keyed by FieldID, and
			// shared by every field's build.
			Map<FieldID, TimeSeriesData> allData = DataPreparingWrapper.getAllRequiredData(settings, varList,
					recordChannel.getRecordIterator());
			List<ComplexField> filedList = settings.getFieldList();
			Set<FieldID> targetsSuc = new HashSet<>(filedList.size());
			Set<FieldID> targetsFailed = new HashSet<>(filedList.size());
			statsManager = new StatsManager(filedList.size(), true);
			Map<FieldID, TSFModel> predictorModels = new HashMap<>(filedList.size());
			MultiBuilder builder = new MultiBuilder(settings, predictorModels);
			for (int i = 0; i < filedList.size(); i++) {
				ComplexField fields = filedList.get(i);
				FieldID target = fields.getTarget();
				try {
					TSFModel[] models = builder.buildModel(allData, fields, true, fields.isPredictorIsAll());
					// A null result leaves the field in neither the success nor the failure set.
					if (models != null) {
						OutputStats[] statsArrays = new OutputStats[models.length];
						for (int j = 0; j < models.length; j++) {
							// The j-th historical fit pairs with the j-th model, and its noise
							// residuals feed that model's ACF and PACF.
							TSHistoricalFit historicalFit = (TSHistoricalFit) builder.getHistoricalFit().get(j);
							TSFModel model = models[j];
							OutputStats stats = new OutputStats(settings, target, model, builder.getPredictors());
							stats.computeACFAndPACF(historicalFit.GetNoiseResiduals(), model);
							statsArrays[j] = stats;
						}

						scoreResults = TSUtils.doScore(varList, target, null, models, builder.getHistoricalFit(),
								scoreSettings, scoreResults, builder.getPredictors(), builder.getSeriesTypes(),
								predictorModels);

						statsManager.addStats(builder.getTarget(), statsArrays);
						targetsSuc.add(target);
					}
				} catch (ACException e) {
					targetsFailed.add(target);
					if (messages == null) {
						messages = new ACLocMessages();
					}
					messages.add(e.getLocMsg(),
							TSUtils.getDimMetricFieldValue(varList, target, settings.getDimMetricFieldIndex()));
				}
			}

			// Example: with three fields where two build and one throws, slot 0 receives the two
			// succeeded targets and slot 1 the failed one.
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

			// Predictor model stats go to a separate manager so export can emit them on their own
			// channel.
			if (predictorModels.size() > 0) {
				statsManagerPredictors = new StatsManager(predictorModels.size(), false);

				for (Map.Entry<FieldID, TSFModel> entry : predictorModels.entrySet()) {
					statsManagerPredictors.addStats(entry.getKey(),
							new OutputStats(settings, entry.getKey(), entry.getValue()));
				}

			}

		} else if (scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData()) {
			if (this.scoreResults == null) {
				this.scoreResults = new HashMap<FieldID, double[]>();
			}
			int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
			int valuesFieldIndex = settings.getValuesFieldIndex();
			FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList,
					recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex,
					settings.isDataEncoded());

			// The state is checked before each record, so a cancel ends the scan early and export
			// still sends what was gathered.
			while (state != State.Canceled && seriesRecordIterator.hasNext()) {
				FieldRecord record = seriesRecordIterator.next();
				FieldID fid = record.getFieldID();
				// Skip non-target series unless all input data is requested.
				if (!scoreSettings.isOutputInputData() && !settings.containsTarget(fid)) {
					continue;
				}

				double[] recordValue = record.getSeriesData();

				// Only useful non-target series get a model here, and only when other series are
				// to be output; targets and null series fall through to plain copying.
				if (scoreSettings.isOutputOthers() && null != recordValue && settings.isUseful(fid)
						&& !settings.containsTarget(fid)) {
					// Build a model for other useful, non-target series.
					TSSpan estimationSpan = new TSSpan(0, recordValue.length);
					int seasonLength = settings.getPeriod();
					TSFModel[] predictorModel = TSESBuilder.BuildModel(estimationSpan, seasonLength, null,
							BFSharedConst.TSFunctionType.kNone, recordValue, null, settings);

					if (null != predictorModel && predictorModel.length > 0) {
						// Example: a 10-point series with a forecast span of 3 gives a 13-slot
						// array, history in slots 0 to 9 and forecasts in slots 10 to 12.
						recordValue = new double[record.getSeriesData().length + scoreSettings.getForecastSpan()];
						// Forecast data only if model build succeeds.
						TSSeriesArray predictorFutures = new TSSeriesArray();
						TSForecastBand forecastBand = new TSForecastBand();
						predictorModel[0].GetForecastBand(scoreSettings.getForecastSpan(), predictorFutures,
								forecastBand);
						double[] forecastedVals = forecastBand.GetForecasts();
						System.arraycopy(record.getSeriesData(), 0, recordValue, 0,
								record.getSeriesData().length);
						System.arraycopy(forecastedVals, 0, recordValue, record.getSeriesData().length,
								forecastedVals.length);

						OutRecordChannelFactory.putInputDataWithForecastValue(scoreSettings, varList, fid, recordValue,
								this.scoreResults);
						// Skips the plain copy below, so each series is written once, either with
						// forecasts or without.
						continue;
					}
				}

				// Handle input data series or other predictor that model build failed.
				OutRecordChannelFactory.putInputData(scoreSettings, varList, fid, recordValue, this.scoreResults);

			}
		}
		export();

	}

	private void export() {
		log.debug("export");
		// Channels are added in a fixed order: stats, predictor stats, messages, status, then
		// score output, each only when its source exists.
		mapResults = new ArrayList<>(5);

		if (statsManager != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel",
					statsManager));
		}
		if (statsManagerPredictors != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks(
					"predictorModelsRecordChannel", statsManagerPredictors));
		}
		if (messages != null) {
			mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel",
					messages));
		}
		if (codes != null) {
			mapResults.add(
					RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
		}
		TSScoreSettings scoreSettings = settings.getScoreSettings();
		// The score channel is sent when forecasts or fits are required even if nothing was
		// scored, using an empty map so the output variable list still goes out.
		if (scoreSettings.isForecastRequired() || scoreSettings.isFitRequired() || scoreResults != null) {
			if (scoreResults == null) {
				scoreResults = new HashMap<FieldID, double[]>();
			}
			VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings, this.varList);
			mapResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults, outputVarList));
		}
		progress = 1F;
		// A cancel is not overwritten, so a stopped run stays distinguishable from a finished one.
		if (state != State.Canceled) {
			state = State.Finished;
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Builds on the first call while Initialized; since buildModel leaves that state, any
		// later call returns null.
		if (State.Initialized == state) {
			if (mapResults == null) {
				buildModel();
			}
			return AFUtils.toTraversable(mapResults.iterator());
		} else {
			return null;
		}
	}

}
