/*
 * Drives TwoStep clustering as an iterative sequence of map-reduce jobs and turns the final
 * results into output containers. The data model and any input container are handed in before
 * init, which parses the settings, optionally applies feature filtering from a stat XML entry and
 * picks the first job. In each round, getExecutionPlan builds a plan for the current job, and
 * postAnalyze merges that job's reducer output through a Finalizer into the shared ModelBuilder.
 * digestResults then moves the job from feature selection to distribution clustering and then to
 * UNKNOWN. After the clustering job, the model is evaluated and exported as PMML and stat XML
 * containers, and finished reports true.
 */
package com.qualara.ac.cluster.twostep;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.base.TwoStepPlan;
import com.qualara.ac.cluster.twostep.i18n.Messages;
import com.qualara.ac.cluster.twostep.model.ModelBuilder;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.SupportedParameters;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Director of TwoStep.<br/>
 * This director runs the feature selection and distribution clustering map-reduce jobs in turn.<br/>
 * 
 */

public class TwoStepIterativeExecutionDirector
        implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector, ContainerConsumerDirector {

    private static final Logger log = Logger.getLogger(TwoStepIterativeExecutionDirector.class);

    /**
     * Records the start and end of each map-reduce job; its collected info is dumped when
     * finished() sees mrDone.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    /**
     * Number of map-reduce jobs reported as the iteration hint: 2 when adaptive feature selection
     * runs first, or 1 when init finds that only distribution clustering will run.
     */
    private int totalMRjobs = 2;

    private State state = State.Loaded;

    private DirectorContext context;

    private MutableParameters parameters;
    private TwoStepSettings settings;

    private DataModel dataModel;

    private VarList varList;

    /**
     * Set only after the distribution clustering results are digested; finished() returns this
     * value.
     */
    private boolean mrDone = false;

    /**
     * The job whose plan getExecutionPlan builds next; it is UNKNOWN before init and after the
     * last job, and then no plan is built.
     */
    private MapReduceJob mrJob = MapReduceJob.UNKNOWN;

    private TwoStepMapReduceFactory factory = new TwoStepMapReduceFactory();

    private ModelBuilder modelBuilder;

    /**
     * Set by setContainers and read once in init, which closes it and clears the field again.
     */
    private ReadableContainer inputContainer = null;

    /**
     * export fills this list with the PMML container followed by the stat XML container; iterators
     * from getContainerChannel read it.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    private ACMessageService msgService;

    @Override
    public DirectorDescriptor getDescriptor() {

        return new ACDirectorDescriptor("cluster", "twostep",
                "iterative director component of twostep engine", SupportedParameters.getSupportedParameters());
    }

    /**
     * init reads dataModel and inputContainer, so setDataModel and setContainers must run first;
     * if there is no container, feature filtering is turned off with a warning and init does not
     * fail.
     */
    @Override
    public void init(Parameters params, DirectorContext directorContext) {

        parameters = new MutableParameters(params);
        context = directorContext;
        this.msgService = new ACMessageService(context.getMessageService(), true);
        try {

            varList = VarListHelper.createVarList(dataModel, parameters);

            SettingParser parser = new SettingParser(varList, parameters, msgService);
            settings = parser.parse();
            modelBuilder = new ModelBuilder(settings, varList);
            // Feature filtering needs a stat XML entry in the input container; if the container or
            // that entry is missing, filtering is turned off, a warning is sent and init
            // continues.
            if (settings.isFeatureFiltering()) {
                if (inputContainer == null) {
                    settings.setFeatureFiltering(false);
                    msgService.sendWarningMessage(Messages.CE_STATXML_IS_MISSING);
                } else {
                    ContainerReadEntry entry = null;
                    try {
                        inputContainer.open();
                        entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType());
                        if (entry != null) {
                            modelBuilder.featureFiltering(inputContainer);
                        } else {
                            settings.setFeatureFiltering(false);
                            msgService.sendWarningMessage(Messages.CE_STATXML_IS_MISSING);
                        }
                    } finally {
                        // The container is closed in both branches, and also when an exception is
                        // thrown inside this block.
                        IOUtils.close(inputContainer);
                        // Clearing the field means the container serves this one init only.
                        inputContainer = null;
                    }
                }
            }
            // Adaptive feature selection adds a first job; without it, clustering runs alone and
            // the iteration hint drops to 1.
            if (settings.isAdaptiveFeatureSelection()) {
                mrJob = MapReduceJob.FEATURE_SELECTION;
            } else {
                mrJob = MapReduceJob.DISTRIBUTION_CLUSTERING;
                totalMRjobs = 1;
            }
            // More than 5000 parameters only produces a warning; init still succeeds.
            if (settings.getParameterNum() > 5000) {
                msgService.sendWarningMessage(ACMessages.ALG_REACH_PARAMETERS_THRESHOLD, settings.getParameterNum());
            }
            state = State.Initialized;
        } catch (ACException e) {
            state = State.Failed;
            log.error("Error occured while initializing: " + e);
            throw e;
        } catch (Exception e) {
            state = State.Failed;
            log.error("Unknown error occured while initializing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }

    }

    @Override
    public void setDataModel(DataModel model) {

        dataModel = model;

    }

    @Override
    public ContainerChannel getContainerChannel() {

        return new ContainerChannel() {

            @Override
            public ContainerIterator getContainerIterator() {

                return new ContainerIterator() {

                    private Iterator<ReadableContainer> iter = outputContainers.iterator();
                    private int contIterCount = 0;

                    @Override
                    public boolean hasNext() {

                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next() {

                        ++contIterCount;
                        return iter.next();
                    }

                    @Override
                    public float getProgress() {

                        // contIterCount counts the calls to next(): progress is 0 before any, 0.1
                        // after the PMML container, and 1.0 once the stat XML container or
                        // anything after it has been read.
                        switch (contIterCount) {
                            case 0:
                                return 0f;
                            case 1:
                                return 0.1f;
                            case 2:
                            default:
                                return 1.0f;
                        }
                    }
                };
            }

            @Override
            public String getName() {

                return "TwoStepOutputContainerChannel";
            }
        };
    }

    @Override
    public ExecutionPlan getExecutionPlan() {

        // Stays null once mrJob is UNKNOWN, that is, after the last job has been digested.
        ExecutionPlan result = null;
        if (mrJob != MapReduceJob.UNKNOWN) {
            // The ModelBuilder supplies the two serialized states that the factory puts into the
            // plan for this job.
            Tuple2<ACSerializable, ACSerializable> states = modelBuilder.prepareMRJobs(mrJob, parameters);
            result = factory.createExecutionPlan(mrJob.toString(), parameters, states.first, states.second);
            if (mrJob == MapReduceJob.FEATURE_SELECTION) {
                acLog.startMRJob("FEATURE_SELECTION");
            }
            if (mrJob == MapReduceJob.DISTRIBUTION_CLUSTERING) {
                ((TwoStepPlan) result).setSettings(settings);
                acLog.startMRJob("DISTRIBUTION_CLUSTERING");
            }
        }

        log.debug("Current mrJob: " + mrJob);

        return result;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {

        try {
            // Results are handled only while the state is Initialized; once export has set
            // Finished, or after a failure, this method returns null.
            if (state != State.Initialized) {
                return null;
            }
            RecordIterator reducerResultIterator = null;
            Iterator<Result> it = results.iterator();
            // Only the first result is read as reducer output; an empty result set fails with
            // RECORD_CHANNEL_ERROR.
            if (it.hasNext()) {
                Result result = it.next();
                reducerResultIterator = result.asRecordChannel().getRecordIterator();
            } else {
                state = State.Failed;
                log.error("no reducer result in postAnalyze()");
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
            digestResults(reducerResultIterator, this.mrJob);
            return results;
        } catch (ACException e) {
            this.state = State.Failed;
            log.error("Error occured while post analyzing: " + e);
            throw e;
        } catch (Exception e) {
            this.state = State.Failed;
            log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Merges the job's reducer records with a new Finalizer, passes the merged result to the
     * ModelBuilder and advances mrJob. Example: with adaptive selection, the first call moves
     * FEATURE_SELECTION to DISTRIBUTION_CLUSTERING; the second call moves it to UNKNOWN, sets
     * mrDone, evaluates the model and exports.
     */
    private void digestResults(RecordIterator iter, MapReduceJob job) {

        acLog.endOfMRComputation();
        Finalizer finalizer = factory.createFinalizer(job.toString(), msgService);
        finalizer.initFinalizer(parameters, varList, null);
        finalizer.mergeReducerResults(iter);
        modelBuilder.consumeMRResults(job, finalizer.getFinalizerResult());
        switch (job) {
            case FEATURE_SELECTION:
                mrJob = MapReduceJob.DISTRIBUTION_CLUSTERING;
                break;
            case DISTRIBUTION_CLUSTERING:
                this.mrJob = MapReduceJob.UNKNOWN;
                mrDone = true;
                break;
            default:
                break;
        }
        if (mrDone) {
            modelBuilder.computeModelEvaluation();
            // jobName is dropped so that the stat XML exporter, which receives these parameters,
            // does not see it.
            removeInternalParameters();
            export();
        }
        acLog.endOfContoller();
    }

    @Override
    public int getNumIterationsHint() {

        return totalMRjobs;
    }

    @Override
    public boolean finished() {

        // The log is dumped on every call that finds mrDone true.
        if (mrDone) {
            acLog.dumpLogInfo();
        }
        return mrDone;
    }

    /**
     * Adds the PMML container and then the stat XML container; setting Finished makes any later
     * postAnalyze call return null.
     */
    private void export() {

        outputContainers.add(XMLHelper.writePMML2Container(context.getContainerService(),
                modelBuilder.getPMMLExpoter(context.getApplicationInfo())));

        outputContainers.add(XMLHelper.writeStatXML2Container(context.getContainerService(),
                modelBuilder.getStatXMLExporter(parameters, dataModel)));
        state = State.Finished;
    }

    private void removeInternalParameters() {

        parameters.removeParameter("jobName");
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {

        log.debug("CE setContainers() Enter");
        if (containerChannel != null) {
            ContainerIterator containerIter = containerChannel.getContainerIterator();
            // Only the last container from the channel is kept; a null channel leaves the field
            // unchanged.
            while (containerIter.hasNext()) {
                this.inputContainer = containerIter.next();
            }
        }
        log.debug("CE setContainers() Exit");
    }
}
