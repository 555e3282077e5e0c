/*
 * Builds time series ARIMA models through a distributed execution plan, merges the per-task
 * statistics it gets back and exports them as model containers. The framework first supplies the
 * data model and the input containers, whose parser stays open for the export. init then derives
 * the variable list and ArimaSettings, and getExecutionPlan hands out the plan and marks the
 * director Running. postAnalyze reads the returned record channels, merges every serialized
 * StatsManager, exports and moves to Finished. getContainerChannel serves the exported containers
 * only after that, and any failure in postAnalyze sets Failed and closes the shared
 * ContainerParser.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACConstants.State;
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
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ParameterParser;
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

public class ArimaDirector implements IterativeExecutionDirector, ContainerConsumerDirector, DataModelConsumer, ContainerProducerDirector {
    private static final Logger log = Logger.getLogger(ArimaDirector.class);
    /**
     * Lifecycle marker checked by postAnalyze and getContainerChannel: Loaded, then Initialized by
     * init, Running by getExecutionPlan, and Finished after export or Failed on error.
     */
    private State state = State.Loaded;
    private DirectorContext context;
    private MutableParameters parameters;
    /**
     * Set only by digestResults; finished() returns it, so one postAnalyze that receives a results
     * channel ends the iterations.
     */
    private boolean mrDone = false;
    private DataModel dataModel;
    private VarList varList;
    private ContainerChannel containerChannel;
    private TSDPOutput tsdpOutput;
    private ArimaSettings settings;
    private StatsManager statsManager;
    /**
     * Merged statistics from the predictorModelsRecordChannel; it stays null when no such channel
     * arrives and is passed as null to every export.
     */
    private StatsManager statsManagerPredictors;
    private List<ReadableContainer> outputContainers;
    /**
     * Created in setContainers and kept open because export passes it to the PMML writer;
     * closeContainerParser releases it after export or on any postAnalyze error.
     */
    private ContainerParser containerParser;

    @Override
    public DirectorDescriptor getDescriptor() {
	return new ACDirectorDescriptor("tsc", "arima", "director component of arima component of time series engine",
		SupportedParameters.getArimaSupportedParameters());
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
	ExecutionPlan execPlan = PlanFactory.createMultiExecutionPlan(settings, parameters, containerChannel, varList);
	// Marking Running here is what lets postAnalyze accept results; a postAnalyze call before the
	// plan was requested returns null.
	state = State.Running;
	return execPlan;
    }

    @Override
    public void init(Parameters params, DirectorContext directorContext) {
	parameters = new MutableParameters(params);
	context = directorContext;
	// This reads dataModel and the parser below reads tsdpOutput, so setDataModel and
	// setContainers must run before init or null values are passed on.
	varList = VarListHelper.createVarList(dataModel, parameters);

	// settings
	settings = new ArimaSettings();
	// The message service is set before parseArima fills the settings from the parameters,
	// variable list and container metadata.
	settings.setMessageService(new ACMessageService(context.getMessageService(), true));
	ParameterParser parser = new ParameterParser(varList, tsdpOutput);
	parser.parseArima(settings, parameters);

	state = State.Initialized;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
	try {
	    // check if we are in expected state, if not return null
	    if (state != State.Running) {
		return null;
	    }

	    // now digest MR results
	    DirectorExecutionResults.Result outputRecords = null;
	    Iterator<DirectorExecutionResults.Result> it = results.iterator();
	    RecordIterator iteratorResults;
	    RecordIterator iteratorCodes;
	    // An empty result set means no reducer output at all, which fails the director before any
	    // channel is read.
	    if (!it.hasNext()) {
		state = State.Failed;
		String errMsg = "no reducer result in postAnalyze()";
		log.error(errMsg);
		throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
	    }
	    iteratorResults = null;
	    iteratorCodes = null;
	    // Channels are dispatched by name and non-DATA results are skipped; if both map and reduce
	    // result channels arrive, the later one in iteration order is the one digested.
	    while (it.hasNext()) {
		DirectorExecutionResults.Result result = it.next();
		if (result.getType() != DirectorExecutionResults.Result.ResultType.DATA) {
		    continue;
		}

		RecordChannel channel = result.asRecordChannel();
		String name = channel.getName();
		RecordIterator iterator = channel.getRecordIterator();
		if (name.equals("mapResultsChannel") || name.equals("redResultsChannel")) {
		    iteratorResults = iterator;
		} else if (name.equals("messagesRecordChannel")) {
		    // accumulate the codes and messages
		    TSUtils.digestMessages(iterator, settings);
		} else if (name.equals("statusRecordChannel")) {
		    iteratorCodes = iterator;
		} else if (name.equals("scoreRecordChannel")) {
		    // The score channel is kept whole so it can replace the results returned to the
		    // framework.
		    outputRecords = result;
		} else if (name.equals("predictorModelsRecordChannel")) {
		    // predictor models result
		    digestPredictorResults(iterator);
		}
	    }

	    // digest codes information after the messages have been digested
	    if (iteratorCodes != null) {
		TSUtils.digestCodes(iteratorCodes, settings, varList);
	    }

	    // analyze the results
	    if (iteratorResults != null) {
		digestResults(iteratorResults);
	    }

	    // Checked after digesting, so a missing results channel or one with no records yields
	    // NO_MODEL_BUILT rather than an empty success.
	    if ((statsManager == null) || (statsManager.size() == 0)) {
		throw new ACException(Messages.NO_MODEL_BUILT);
	    }

	    if (outputRecords != null) {
		// Without a score channel the incoming results are returned unchanged.
		results = new DirectorExecutionResults(outputRecords);
	    }
	} catch (ACException e) {
	    state = State.Failed;
	    log.error("Error occured while post analyzing: " + e);
	    // The parser is closed on both failure paths because export, which normally closes it, may
	    // not have run.
	    closeContainerParser();
	    throw e;
	} catch (Exception e) {
	    state = State.Failed;
	    // Any other exception gets the same state change and cleanup and is rethrown wrapped as
	    // UNKNOWN_ERROR.
	    log.error("Unknown error occured while post analyzing: " + e);
	    closeContainerParser();
	    throw new ACException(e, ACMessages.UNKNOWN_ERROR);
	}
	return results;
    }

    /**
     * digest results of the MR job
     * Each record contains a statsManager
     * 
     * @param iterator
     */
    private void digestResults(RecordIterator iterator) {
	// The helper filters the iterator before deserializing; each remaining record is read as one
	// StatsManager.
	iterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
	while (iterator.hasNext()) {
	    Record record = iterator.next();
	    StatsManager mapResult = ACSerializationUtils.readObject(StatsManager.class, record);

	    // The first StatsManager becomes the accumulator and every later one is merged into it, so
	    // three mapper results are combined into the first by two merge calls.
	    if (statsManager == null) {
		statsManager = mapResult;
	    } else {
		statsManager.merge(mapResult);
	    }
	}

	// now write output
	mrDone = true; // this is a flag of finished MR process
	// Export runs only when at least one statistic was merged; postAnalyze then throws
	// NO_MODEL_BUILT for the empty case.
	if ((mrDone) && (statsManager != null && statsManager.size() > 0)) {
	    export();
	}
    }

    /**
     * digest the results of the predictor models
     * 
     * @param iterator
     */
    private void digestPredictorResults(RecordIterator iterator) {
	// Same chunk filtering and first-then-merge accumulation as digestResults, but into
	// statsManagerPredictors and without triggering export.
	iterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
	while (iterator.hasNext()) {
	    Record record = iterator.next();
	    StatsManager mapResult = ACSerializationUtils.readObject(StatsManager.class, record);

	    if (statsManagerPredictors == null) {
		statsManagerPredictors = mapResult;
	    } else {
		statsManagerPredictors.merge(mapResult);
	    }
	}
    }

    /**
     * export models to PMML and StatXML, and hierarchical data to JSON
     */
    private void export() {
	// Initial capacity of two; the list grows if the split JSON export adds a further container.
	outputContainers = new ArrayList<ReadableContainer>(2);
	// export model to container
	if (settings.isExportModels()) {
	    // With model export on, PMML is written in both branches; StatXML is added only when the
	    // settings do not ask for a scoring model only.
	    if (settings.isBuildScoringModelOnly()) {
		// export PMML
		TSUtils.exportPMML(context.getContainerService(), outputContainers, statsManager, settings, context.getApplicationInfo(), dataModel, containerParser,
			statsManagerPredictors);
	    } else {
		// export PMML
		TSUtils.exportPMML(context.getContainerService(), outputContainers, statsManager, settings, context.getApplicationInfo(), dataModel, containerParser,
			statsManagerPredictors);

		// export model as XML
		TSUtils.exportStatXML(context.getContainerService(), outputContainers, statsManager, settings, parameters, dataModel, statsManagerPredictors);
	    }
	}
	// The parser is closed once the PMML export no longer needs it, and nulled so a later error
	// path does not close it again.
	closeContainerParser();

	// only when there are split fields export hierarchical data
	if (settings.getSplitFieldIndex() != null && settings.getSplitFieldIndex().length > 0) {
	    TSUtils.exportSplitJson(context.getContainerService(), outputContainers, statsManager, settings, statsManagerPredictors);
	}
	// Finished is what makes getContainerChannel return the exported containers.
	state = State.Finished;
    }

    private void closeContainerParser() {
	if (containerParser != null) {
	    containerParser.close();
	    containerParser = null;
	}
    }

    @Override
    public void setDataModel(DataModel dataModel) {
	this.dataModel = dataModel;
    }

    @Override
    public void setContainers(ContainerChannel containers) {
	containerChannel = containers;

	// Parses the input containers up front; the tsdpOutput taken from it is later fed to the
	// ParameterParser in init.
	containerParser = new ContainerParser();
	ContainerIterator containerIter = containers.getContainerIterator();
	containerParser.parse(containerIter);
	tsdpOutput = containerParser.getTsdpOutput();
    }

    @Override
    public boolean finished() {
	return mrDone;
    }

    @Override
    public int getNumIterationsHint() {
	// A single plan run is expected; finished() turns true once its results are digested.
	return 1;
    }

    @Override
    public ContainerChannel getContainerChannel() {
	if (State.Finished == state) {
	    // Returns null both before Finished and when export produced no containers, e.g. model
	    // export off and no split fields.
	    if (outputContainers.size() == 0)
		return null;
	    ContainerChannel containerChannel = new ContainerChannel() {
		@Override
		public ContainerIterator getContainerIterator() {
		    ContainerIterator containerIterator = new ContainerIterator() {
			// Each call to getContainerIterator starts a fresh pass over the same exported list.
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
			    // Coarse progress by containers handed out: 0 before the first next(), 0.1 after
			    // one, and 1 after two or more, whatever the list size.
			    switch (contIterCount) {
			    case 0:
				return 0f;
			    case 1:
				return 0.1f;
			    default:
				return 1f;

			    }
			}
		    };
		    return containerIterator;
		}

		@Override
		public String getName() {
		    return "TSC_Arima_OutputContainerChannel";
		}
	    };
	    return containerChannel;
	}
	return null;
    }
}
