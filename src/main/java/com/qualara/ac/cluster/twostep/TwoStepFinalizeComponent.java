/*
 * Runs the finalize step of one TwoStep map-reduce job as a standalone component and, for the
 * distribution clustering job, also builds and exports the model. init reads jobName to choose the
 * job, and setInputData then does all the work in one pass. It splits the incoming channels into
 * the shared data-model channel and the reducer output, merges the reducer output through a
 * Finalizer, and for clustering feeds the result to a ModelBuilder that evaluates it and exports
 * PMML and stat XML containers. getContainerChannel exposes those containers, so it yields nothing
 * before setInputData finishes or when the job is not clustering.
 */
package com.qualara.ac.cluster.twostep;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cluster.twostep.base.MapReduceJob;
import com.qualara.ac.cluster.twostep.base.TwoStepMapReduceFactory;
import com.qualara.ac.cluster.twostep.model.ModelBuilder;
import com.qualara.ac.cluster.twostep.settings.SettingParser;
import com.qualara.ac.cluster.twostep.settings.SupportedParameters;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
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
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TwoStepFinalizeComponent implements AnalyticComponent, Progressable, ContainerProducer {

    private static final Logger log = Logger.getLogger(TwoStepReduceComponent.class);

    /**
     * Goes from Loaded to Initialized in init and to Running inside setInputData, then ends as
     * Finished, Failed or Canceled.
     */
    private State state = State.Loaded;

    /**
     * Set to 0.1 once the input channels are read and to 1.0 after a successful run.
     */
    private float progress = 0F;

    private ComponentContext context;

    private MutableParameters parameters;

    private TwoStepSettings settings;

    private DataModel dataModel;

    private VarList varList;

    /**
     * Parsed from jobName in init; it selects the Finalizer and decides whether model export runs.
     */
    private MapReduceJob mrJob = MapReduceJob.UNKNOWN;

    /**
     * Merged Finalizer output; it is handed to the ModelBuilder only for the clustering job.
     */
    private ACSerializable finResults;

    private ModelBuilder modelBuilder;

    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    @Override
    public ComponentDescriptor getDescriptor() {

        return new ACComponentDescriptor("cluster", "twostep_finalizer",
                "finalizer component of twostep engine", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {

    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {

        this.context = context;

        // Held as MutableParameters so that removeInternalParameters can drop jobName before
        // export.
        this.parameters = new MutableParameters(parameters);

        ParamParser parser = ParamParser.getParser(parameters);
        String jobName = parser.getString("jobName");
        mrJob = MapReduceJob.fromString(jobName);
        log.debug("jobName: " + jobName);

        state = State.Initialized;

    }

    @Override
    public void release() {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> data) {

        // Work runs only from Initialized, so a call before init, or a second call, does nothing.
        if (state == State.Initialized) {
            state = State.Running;
            try {
                RecordIterator reducerResultsIter = null;
                // Custom record channels are dropped before the remaining channels are sorted by
                // name.
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(data);

                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel.getRecordIterator();

                    // The first record of the shared channel holds the serialized data model; the
                    // variable list is built only when that record yields a non-null model.
                    if ("finSharedDataChannel".equals(name)) {
                        dataModel = ACSerializationUtils.readDataModel(recordIter.next());
                        if (dataModel != null) {
                            varList = VarListHelper.createVarList(dataModel, parameters);
                        }
                    } else {
                        // Any other channel is taken as reducer output; if there are several, the
                        // last one wins, and if there are none the iterator passed on stays null.
                        reducerResultsIter = recordIter;
                    }
                }
                this.progress = 0.1f;

                TwoStepMapReduceFactory factory = new TwoStepMapReduceFactory();
                Finalizer finalizer = factory.createFinalizer(mrJob.toString());
                // A new Finalizer is created for the parsed job name and initialised with null as
                // its third argument.
                finalizer.initFinalizer(parameters, varList, null);

                finalizer.mergeReducerResults(reducerResultsIter);

                this.finResults = finalizer.getFinalizerResult();

                // Only clustering builds a model; other jobs stop after keeping finResults, which
                // leaves outputContainers empty.
                if (mrJob == MapReduceJob.DISTRIBUTION_CLUSTERING) {
                    // Settings are parsed only here, after varList exists, since the parser takes
                    // it as input.
                    SettingParser parser = new SettingParser(varList, parameters);
                    this.settings = parser.parse();
                    modelBuilder = new ModelBuilder(settings, varList);
                    modelBuilder.consumeMRResults(mrJob, finResults);
                    modelBuilder.computeModelEvaluation();
                    // jobName is removed before export, so the stat XML exporter, which receives
                    // these parameters, does not see it.
                    removeInternalParameters();
                    export();
                }
            } catch (ACException e) {
                this.state = State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                this.state = State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            this.progress = 1f;

            // Only a Running state becomes Finished here; export may already have set Finished,
            // and a cancel during the run leaves Canceled in place.
            if (state == State.Running) {
                state = State.Finished;
            }
        }
    }

    @Override
    public void cancel() {

        // Only sets the state; setInputData checks state at its start and end only.
        this.state = State.Canceled;
    }

    @Override
    public float getProgress() {

        return this.progress;
    }

    @Override
    public ContainerChannel getContainerChannel() {

        return new ContainerChannel() {

            @Override
            public ContainerIterator getContainerIterator() {

                return new ContainerIterator() {

                    // Each iterator walks the list as it stands at the moment getContainerIterator
                    // is called.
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

                        // Progress follows the number of containers read: 0 before any, 0.1 after
                        // the PMML container, and 1.0 after the stat XML container or any later
                        // read.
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

    /**
     * Writes the PMML model first and the stat XML second, using the context's container service;
     * this order matches the iterator's progress steps.
     */
    private void export() {

        outputContainers.add(XMLHelper.writePMML2Container(context.getContainerService(),
                modelBuilder.getPMMLExpoter(context.getApplicationInfo())));

        outputContainers.add(XMLHelper.writeStatXML2Container(context.getContainerService(),
                modelBuilder.getStatXMLExporter(parameters, dataModel)));
        this.progress = 1.0f;
        this.state = State.Finished;
    }

    private void removeInternalParameters() {

        parameters.removeParameter("jobName");
    }

}
