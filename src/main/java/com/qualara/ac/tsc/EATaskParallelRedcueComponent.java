/*
 * Reduces the serialized mapper results of a parallel expert analytic task into final model
 * statistics, score output and message channels. init parses the settings and moves the state to
 * Initialized. setInputContainers reads the time series data preparation output from the first
 * container channel. setInputData loads the shared var list and merges every mapper result. The
 * first getRecordChannels call then runs buildModel, which ranks, trims and encompassing-tests
 * each field's candidate models, scores them and exports the channels. Because buildModel leaves
 * the state Finished, only that first call returns channels; every later call returns null.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.mapreduce.MapperResult;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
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
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Redcue component in Expert Analytic Task for parallel mode
 * 
 */
public class EATaskParallelRedcueComponent implements AnalyticComponent,
		Progressable, RecordProducer {

	private static final Logger log = Logger.getLogger(EATaskParallelRedcueComponent.class);
	/**
	 * Lifecycle gate: init sets Initialized, buildModel sets Running and then Finished through
	 * export, input errors set Failed and cancel sets Canceled; setInputData and getRecordChannels
	 * act only while Initialized.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	/**
	 * Set to 0.1 once all input is read and to 1 when export finishes.
	 */
	private float progress = 0.0f;

	private VarList varList;
	private ExpertSettings settings;
	private Parameters supportParameters;
	private Parameters parameters;
	private ContainerParser containerParser;
	private TSDPOutput tsdpOutput;

	// merged mapper results, loaded in setInputData
	private MapperResult mapResult;
	/**
	 * Stays null until buildModel runs, and getRecordChannels uses that null to decide whether the
	 * model still has to be built.
	 */
	private List<RecordChannel> redResults;
	private StatsManager statsManager;
	/**
	 * Taken from the merged mapper result, then replaced by each TSUtils.doScore call in turn, so
	 * every field's scores build on the map returned for the previous field.
	 */
	private Map<FieldID, double[]> scoreResults;
	private ACLocMessages messages;
	private ACCodes codes;

	@Override
	public void cancel() {
		state = ACConstants.State.Canceled;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (ACConstants.State.Initialized == state) {
			if (redResults == null) {
				buildModel();
			}
			return AFUtils.toTraversable(redResults.iterator());
		} else
			return null;
	}

	/**
	 * Needs setInputData to have read at least one mapper record, because every value below comes
	 * from mapResult.
	 */
	private void buildModel() {
		log.debug("buildModel");
		state = ACConstants.State.Running;
		statsManager = mapResult.getMapModels();
		scoreResults = mapResult.getScoreResults();
		messages = mapResult.getMessages();
		codes = mapResult.getCodes();

		// First pass ranks the candidates of each field; a field whose array is null is skipped
		// here but still reaches the scoring pass.
		Set<Map.Entry<FieldID, OutputStats[]>> stats = statsManager.entrySet();
		Iterator<Map.Entry<FieldID, OutputStats[]>> it = stats.iterator();
		while (it.hasNext()) {
			Map.Entry<FieldID, OutputStats[]> output = it.next();
			OutputStats[] outputStats = output.getValue();

			if (null != outputStats) {
				// sort all outputStats by stats criterion
				for (int i = 0; i < outputStats.length - 1; i++) {
					for (int j = i + 1; j < outputStats.length; j++) {
						// Exchange sort into ascending criterion order, done in place on the array
						// held by statsManager; equal values are not swapped. Example: criteria
						// [3, 1, 2] give [1, 3, 2] after i = 0 and [1, 2, 3] after i = 1, so with
						// a limit of 2 the models with criteria 1 and 2 are kept.
						if (outputStats[i].getCriterionVal() > outputStats[j]
								.getCriterionVal()) {
							OutputStats tmp = outputStats[j];
							outputStats[j] = outputStats[i];
							outputStats[i] = tmp;
						}
					}
				}

				// builds top models
				OutputStats[] newOutputStats = new OutputStats[Math.min(settings
						.getMaxOutputModels(), outputStats.length)];
				// Copies at most getMaxOutputModels() entries, keeping every candidate when a field
				// has fewer than that setting.
				System.arraycopy(outputStats, 0, newOutputStats, 0,
						newOutputStats.length);

				// build encompassing models
				statsManager.addStats(output.getKey(), TSBUtils
						.encompassingTest(newOutputStats,
								settings.getWeightType(),
								settings.getSignificantLevel()));
			}
		}

		// Second pass scores every field, using the stats that the encompassing test stored for
		// it.
		TSScoreSettings scoreSettings = settings.getScoreSettings();
		// The entry set is read again so that this pass sees the arrays stored by addStats in the
		// first pass.
		stats = statsManager.entrySet();
		it = stats.iterator();
		while (it.hasNext()) {
			Map.Entry<FieldID, OutputStats[]> output = it.next();
			OutputStats[] models = output.getValue();
			FieldID fid = output.getKey();
			// The map returned by one call is passed into the next, so results collect across all
			// fields.
			scoreResults = TSUtils.doScore(varList, fid, null, models,
					scoreSettings, scoreResults);
		}

		// export builds the output channels and marks the component Finished.
		export();
	}

	@Override
	public float getProgress() {
		return progress;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// supportParameters is null until init has run.
		return new ACComponentDescriptor("tsc", "ea_task_parallel_reducer",
				"EA task parallel reducer component", supportParameters);
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
		// The cast requires createSettings to return ExpertSettings for these parameters; any
		// other type throws ClassCastException.
		settings = (ExpertSettings) SettingUtils.createSettings(context,
				parameters);
		supportParameters = SettingUtils.createSuppParams(settings);
		state = ACConstants.State.Initialized;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		Traversable<ContainerChannel> iter = inputContainers.build();
		// Only the first container channel is read; any further channels are ignored.
		if (iter.hasNext()) {
			ContainerIterator containerIter = iter.next().getContainerIterator();
			containerParser = new ContainerParser();
			containerParser.parse(containerIter);
			tsdpOutput = containerParser.getTsdpOutput();
			// The parser is closed as soon as tsdpOutput has been taken from it.
			containerParser.close();
			SettingUtils.parseSettings(settings, parameters, varList, tsdpOutput);
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.debug("setInputData");
		// Calls made before init, or after the model has been built, do nothing.
		if (state == ACConstants.State.Initialized) {
			try {
				RecordIterator it = null;
				Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
				while (iter.hasNext()) {
					RecordChannel recChannel = iter.next();
					it = recChannel.getRecordIterator();
					String name = recChannel.getName();
					// This channel carries one serialized VarList, and only its first record is
					// read.
					if (name.equals("redSharedDataChannel")) {
						varList = ACSerializationUtils.readObject(
								VarList.class, it.next());
					} else {
						// Every record on any other channel is a serialized MapperResult. The
						// first one becomes mapResult and later ones are merged into it, so
						// results from all mappers add up.
						RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(it);
						while (newIterator.hasNext()) {
							Record record = newIterator.next();
							if (mapResult == null) {
								mapResult = ACSerializationUtils.readObject(MapperResult.class, record);
							} else {
								mapResult.merge(ACSerializationUtils.readObject(MapperResult.class, record));
							}
						}
						// The mapper result's var list is used only if the shared channel has not
						// supplied one yet; if the shared channel arrives later, its var list
						// replaces this one.
						if (varList == null && mapResult != null) {
							varList = mapResult.getVarList();
						}
					}
				}
				progress = 0.1f;
			} catch (ACException e) {
				// An ACException is logged and rethrown unchanged; any other exception is wrapped
				// in UNKNOWN_ERROR below. Both paths mark the component Failed.
				state = ACConstants.State.Failed;
				log.error("Error occurred:" + e + "Error message:"
						+ e.getMessage(), e);
				throw e;
			} catch (Exception e) {
				state = ACConstants.State.Failed;
				log.error("Set input data error: " + e);
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		}
	}

	@Override
	public void release() {
	}

	/**
	 * Channels are added in a fixed order: stats, messages, codes, then score output, each only
	 * when its source is non-null.
	 */
	private void export() {
		log.debug("export");
		redResults = new ArrayList<RecordChannel>(5);

		if (statsManager != null) {
			redResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
		}
		if (messages != null) {
			redResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", messages));
		}
		if (codes != null) {
			redResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
		}
		TSScoreSettings scoreSettings = settings.getScoreSettings();
		// A score channel is written whenever forecast or fit output is required, even with no
		// scores; an empty map then stands in for the results so the factory gets a map.
		if (scoreSettings.isForecastRequired() || scoreSettings.isFitRequired()
				|| scoreResults != null) {
			if (scoreResults == null) {
				scoreResults = new HashMap<>();
			}
			// The output columns are derived from the score settings and the input var list.
			VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings, varList);
			redResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults, outputVarList));
		}
		progress = 1f;
		state = ACConstants.State.Finished;
	}
}
