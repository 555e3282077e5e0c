/*
 * Drives one map-reduce pass that builds exponential smoothing models, then exports the models as
 * containers. setDataModel and setContainers must run before init, because init builds the var
 * list and settings from the data model and the parsed tsdpOutput. getExecutionPlan offers a
 * single plan until mrDone is set. postAnalyze routes the reducer channels by name: it merges the
 * stats, digests messages and codes, and keeps any other data channel as score output. Digesting
 * the stats triggers export, which writes PMML, StatXML and split JSON containers and sets
 * Finished; getContainerChannel exposes these containers only after that.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.mapreduce.PlanFactory;
import com.qualara.ac.tsc.settings.ESSettings;
import com.qualara.ac.tsc.settings.ParameterParser;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * auto exponential smoothing
 * 
 */
public class ESDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerConsumerDirector, ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(ESDirector.class);
	private ACConstants.State state = ACConstants.State.Loaded;
	private DirectorContext context;
	private MutableParameters parameters;
	/**
	 * Set once the mapResultsChannel has been digested; it ends iteration through finished() and
	 * stops getExecutionPlan from building another plan.
	 */
	private boolean mrDone = false;

	private DataModel dataModel;
	private VarList varList;
	private ContainerChannel containerChannel;
	private TSDPOutput tsdpOutput;

	// variables loading in init
	private Settings settings;

	// variables loading in postAnalysis
	private StatsManager statsManager;

	// variables loading in export
	private List<ReadableContainer> outputContainers;

	// container parser
	private ContainerParser containerParser;

	@Override
	public boolean finished() {
		return mrDone;
	}

	@Override
	public int getNumIterationsHint() {
		return 1;
	}

	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tsc", "es",
				"director component of es component of time series engine",
				SupportedParameters.getESSupportedParameters());
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		ExecutionPlan result = null;

		// Once mrDone is true this returns null, so at most one plan is run.
		if (!mrDone) {
			result = PlanFactory.createUniExecutionPlan(settings, parameters,
					containerChannel, varList);
		}
		return result;
	}

	@Override
	public void init(Parameters params, DirectorContext directorContext) {
		parameters = new MutableParameters(params);
		context = directorContext;
		// Relies on setDataModel having run already, since dataModel is read here.
		varList = VarListHelper.createVarList(dataModel, parameters);
		// tsdpOutput comes from setContainers, so containers must be set before init.
		settings = parseSettings(new ParameterParser(varList, tsdpOutput), parameters,
				new ACMessageService(context.getMessageService(), true));
		state = ACConstants.State.Initialized;
	}

	/**
	 * @return the settings of the component, given the message service before they are parsed
	 */
	protected Settings parseSettings(ParameterParser parser, MutableParameters parameters, ACMessageService messageService) {
		// Overridable hook: a subclass can return a different Settings type from the same parser
		// and message service.
		ESSettings esSettings = new ESSettings();
		esSettings.setMessageService(messageService);
		parser.parseES(esSettings, parameters);
		return esSettings;
	}

	/**
	 * @return the name of the output container channel
	 */
	protected String getOutputContainerChannelName() {
		// Overridable name used by the channel that getContainerChannel returns.
		return "TSC_ES_OutputContainerChannel";
	}

	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults results) {
		try {
			// After a failure or a completed export, the state is no longer Initialized and this
			// returns null.
			if (state != ACConstants.State.Initialized) {
				return null;
			}
			DirectorExecutionResults.Result outputRecords = null;
			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			// An empty result set means the reducer produced nothing, which is reported as a
			// record channel error.
			if (!it.hasNext()) {
				state = ACConstants.State.Failed;
				log.error("no reducer result in postAnalyze()");
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			// The codes iterator is held back and digested only after every channel has been seen,
			// whatever order the channels arrive in.
			RecordIterator iteratorCodes = null;
			while (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				// Results that are not DATA are ignored.
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordChannel channel = result.asRecordChannel();
					String name = channel.getName();
					RecordIterator iterator = channel.getRecordIterator();
					if (name.equals("mapResultsChannel")) {
						digestResults(iterator);
					} else if (name.equals("messagesRecordChannel")) {
						TSUtils.digestMessages(iterator, settings);
					} else if (name.equals("statusRecordChannel")) {
						iteratorCodes = iterator;
					} else {
						// Any data channel with another name is taken as score output; if there
						// are several, the last one wins.
						outputRecords = result;
					}
				}
			}
			if (iteratorCodes != null) {
				TSUtils.digestCodes(iteratorCodes, settings, varList);
			}
			// A missing or empty stats manager fails the run with NO_MODEL_BUILT, which the catch
			// below turns into the Failed state.
			if (statsManager == null || statsManager.size() == 0) {
				// no result, exit
				throw new ACException(Messages.NO_MODEL_BUILT);
			}
			// When score output exists, the caller gets only that channel; otherwise the original
			// results are returned unchanged.
			if (outputRecords != null) {
				results = new DirectorExecutionResults(outputRecords);
			}
			return results;
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occured while post analyzing: " + e);
			containerParser.close();
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			log.error("Unknown error occured while post analyzing: " + e);
			containerParser.close();
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	private void digestResults(RecordIterator iterator) {
		// Each record is a serialized StatsManager chunk; the first one is kept and later ones are
		// merged into it.
		RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
		while (newIterator.hasNext()) {
			Record record = newIterator.next();
			StatsManager mapResult = ACSerializationUtils.readObject(StatsManager.class, record);
			if (statsManager == null) {
				statsManager = mapResult;
			} else {
				statsManager.merge(mapResult);
			}
		}
		// mrDone is set even when no records arrived, so no further plan is requested.
		mrDone = true;
		// Containers are exported only when at least one model was merged.
		if (mrDone && statsManager != null && statsManager.size() > 0) {//export only when model is built
			export();
		}
	}

	private void export() {
		outputContainers = new ArrayList<ReadableContainer>(2);
		// PMML and StatXML are written only when model export is on, and StatXML is skipped when
		// only a scoring model is built.
		if (settings.isExportModels()) {
			//export PMML
			TSUtils.exportPMML(context.getContainerService(), outputContainers, statsManager, settings, context.getApplicationInfo(), dataModel, containerParser);
			//export StatXML
			if (!settings.isBuildScoringModelOnly()) {
				TSUtils.exportStatXML(context.getContainerService(), outputContainers, statsManager, settings, parameters, dataModel);
			}
		}
		// The parser is closed only after the PMML export, which is given the parser to use.
		containerParser.close();

		//export json for split models
		if (settings.getSplitFieldIndex() != null && settings.getSplitFieldIndex().length > 0) {
			TSUtils.exportSplitJson(context.getContainerService(), outputContainers, statsManager, settings);
		}
		state = ACConstants.State.Finished;
	}

	@Override
	public void setDataModel(DataModel model) {
		dataModel = model;
	}

	@Override
	public void setContainers(ContainerChannel channel) {
		containerChannel = channel;
		containerParser = new ContainerParser();
		ContainerIterator containerIter = channel.getContainerIterator();
		containerParser.parse(containerIter);
		tsdpOutput = containerParser.getTsdpOutput();
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// A channel exists only after export; with no exported containers it is still null.
		if (ACConstants.State.Finished == state) {
			if (outputContainers.size() == 0) {
				return null;
			} else {
				return new ContainerChannel() {
					@Override
					public ContainerIterator getContainerIterator() {
						return new ContainerIterator() {
							// Each call to getContainerIterator starts a fresh pass over the same
							// container list.
							private Iterator<ReadableContainer> iter = outputContainers.iterator();
							private int contIterCount = 0;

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
								float progress;
								// Coarse progress based on the count of containers taken. Example:
								// with PMML and StatXML exported, it reads 0 before the first next
								// call, 0.1 after it and 1.0 after the second.
								switch (contIterCount) {
								case 0:
									progress = 0.0f;
									break;
								case 1:
									progress = 0.1f;
									break;
								default:
									progress = 1.0f;
									break;
								}
								return progress;
							}
						};
					}

					@Override
					public String getName() {
						return getOutputContainerChannelName();
					}

				};
			}
		}
		return null;
	}

}
