/*
 * Drives an iterative CHAID tree build in which each iteration grows the tree by one level.
 * setDataModel must come before init, which builds the variable list and settings from the data
 * model and parameters, then creates the algorithm with its root node. On each iteration
 * getExecutionPlan hands the algorithm's mapper input and key count to a Plan, and postAnalyze
 * feeds the first result's records back so the tree can grow. Once growth stops, the model is
 * exported to PMML and StatXML containers, finished() turns true, and getContainerChannel serves
 * those containers. Reported errors leave the state Failed.
 */
package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tree.chaid.base.Plan;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.ParametersParser;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ChaidIterativeExecutionDirector implements IterativeExecutionDirector,
        DataModelConsumer, ContainerProducerDirector {

    private static final Logger log = Logger.getLogger(ChaidIterativeExecutionDirector.class);
    private Parameters parameters = null;
    private DataModel dataModel = null;
    private VarList varList = null;
    private DirectorContext context = null;
    /**
     * Moves from Loaded to Initialized in init, to Finished only in export, and to Failed on any
     * reported error; postAnalyze and getContainerChannel both act on it.
     */
    private State state = State.Loaded;
    private Settings setting = new Settings();
    private CancelInfo cancelInfo = new CancelInfo();
    /**
     * Set from the return of growTreeByOneLevel on each iteration and handed out by finished().
     */
    private boolean stop = false;
    private ChaidTreeAlgorithm algorithm = null;
    /**
     * Filled only by export, with the PMML container first and the StatXML container second.
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor(
                "tree",
                "chaid",
                "iterative director component of CHAID tree engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        log.debug("getExecutionPlan()");
        // Relies on init having created the algorithm; mapper input and key count are read again
        // on every call, after the previous postAnalyze has grown the tree.
        return new Plan(parameters, algorithm.getMapperInput(), varList, algorithm.getKeyCount());
    }

    @Override
    public void init(Parameters params, DirectorContext directorContext) {
        log.debug("init()");
        parameters = params;
        context = directorContext;
        try {
            // dataModel comes from setDataModel, so that call has to happen before init.
            varList = VarListHelper.createVarList(dataModel, parameters);
            ParametersParser.parse(setting, parameters, varList);
            algorithm = new ChaidTreeAlgorithm(setting, varList,
                    cancelInfo, context.getApplicationInfo());
            // The root node is built from the data model's summaries before any iteration runs.
            algorithm.createRootNode(dataModel.getDataSummaries());
            Utility.checkCancel(cancelInfo);
            // Only reached when every step above completed without throwing; postAnalyze does no
            // work unless this state is set.
            state = State.Initialized;
            log.debug("CHAID Tree engine is initialized");
        } catch (ACException e) {
            // An ACException is reported as it is, while any other exception is first wrapped with
            // UNKNOWN_ERROR; in both cases init returns normally.
            state = State.Failed;
            Utility.reportErrorToAF(e, "init", log);
        } catch (Exception e) {
            state = State.Failed;
            Utility.reportErrorToAF(new ACException(e, ACMessages.UNKNOWN_ERROR), "init", log);
        }
        log.debug("init() end");
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults executionResults) {
        log.debug("postAnalyze()");
        try {
            // Any other state, including Finished after the last level, skips the work and returns
            // null.
            if (state == State.Initialized) {
                RecordIterator reducerResultIterator = null;
                Iterator<DirectorExecutionResults.Result> it = executionResults.iterator();
                // Only the first result is read; any further results in executionResults are
                // ignored.
                if (it.hasNext()) {
                    DirectorExecutionResults.Result result = it.next();
                    log.debug("file path of redresult: " + result);
                    reducerResultIterator = result
                            .asRecordChannel()
                            .getRecordIterator();
                } else {
                    // An empty result set counts as a failure of this iteration.
                    state = State.Failed;
                    throw new ACException("no reducer result in postAnalyze()",
                            ACMessages.RECORD_CHANNEL_ERROR);
                }
                digestAnalyzeResult(reducerResultIterator);
                log.debug("postAnalyze() end");
                // On success the same executionResults object is handed back; the error and
                // wrong-state paths return null instead.
                return executionResults;
            } else {
                log.debug("state != Initialized");
            }
        } catch (ACException e) {
            state = State.Failed;
            Utility.reportErrorToAF(e, "postAnalyze", log);
        } catch (Exception e) {
            state = State.Failed;
            Utility.reportErrorToAF(new ACException(e, ACMessages.UNKNOWN_ERROR), "postAnalyze", log);
        }
        log.debug("postAnalyze() end");
        return null;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        log.debug("getContainerChannel()");
        // Containers exist only after export has completed, so before that the caller gets null
        // rather than an empty channel.
        if (State.Finished == state) {
            log.debug("getContainerChannel() end");
            return new ContainerChannel() {
                @Override
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        // Created on each getContainerIterator call, so every iterator walks the
                        // containers from the start.
                        final Iterator<ReadableContainer> itr = outputContainer.iterator();

                        @Override
                        public float getProgress() {
                            // Progress is always complete because the containers were fully
                            // written before the state became Finished.
                            return 1.0f;
                        }

                        @Override
                        public ReadableContainer next() {
                            return itr.next();
                        }

                        @Override
                        public boolean hasNext() {
                            return itr.hasNext();
                        }
                    };
                }

                @Override
                public String getName() {
                    return "TE_OutputContainerChannel";
                }
            };
        } else {
            log.debug("getContainerChannel() end empty");
            return null;
        }
    }

    @Override
    public void setDataModel(DataModel model) {
        log.debug("setDataModel()");
        dataModel = model;
        // A null model is accepted here and only logged.
        if (dataModel == null) {
            log.debug("Input datamodel object is null");
        }
    }

    @Override
    public boolean finished() {
        return stop;
    }

    @Override
    public int getNumIterationsHint() {
        // One level is grown per iteration, so the maximum depth is used as the hint; a maximum
        // depth of 5 gives a hint of 5.
        return setting.getMaxTreeDepth();
    }

    private void digestAnalyzeResult(RecordIterator reducerResultIterator) {
        log.debug("digestAnalyzeResult()");
        // A true return marks the final iteration, and the same flag is what finished() reports.
        stop = algorithm.growTreeByOneLevel(reducerResultIterator);
        if (stop) {
            // Model finishing and export happen once, on the iteration that stops the growth.
            algorithm.postModelBuild();
            export(algorithm);
        }
        log.debug("digestAnalyzeResult() end");
    }

    private void export(ChaidTreeAlgorithm algorithm) {
        log.debug("export()");
        // Both containers are created before the try so the catch block can close all four
        // handles.
        Tuple2<WritableContainer, OutputStream> pmmlOutput = Utility.createOutputContainer(context
                .getContainerService(), "PMML", MimeType.APPLICATION_VND_SPSS_PMML_XML);
        Tuple2<WritableContainer, OutputStream> statXMLOutput = Utility.createOutputContainer(
                context.getContainerService(), "StatXML", MimeType.APPLICATION_VND_SPSS_STAT_XML);
        try {
            algorithm.exportPMML(pmmlOutput._2());
            // Each stream is closed before its own container, and PMML is finished before StatXML
            // starts.
            pmmlOutput._2().close();
            pmmlOutput._1().close();

            algorithm.exportStatXML(statXMLOutput._2(), dataModel, parameters);
            statXMLOutput._2().close();
            statXMLOutput._1().close();
            // Finished is set only after both documents are written and closed, which is what lets
            // getContainerChannel return them.
            state = State.Finished;
        } catch (Exception e) {
            // On any failure every stream and container is closed and the error is rethrown as
            // XML_EXPORT_ERROR; postAnalyze catches it, sets Failed and reports it, and
            // outputContainer stays empty.
            IOUtils.close(pmmlOutput._2(), pmmlOutput._1(), statXMLOutput._2(), statXMLOutput._1());
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
        // Readable views are added only on success, PMML first, so a consumer sees them in that
        // order.
        outputContainer.add(pmmlOutput._1().asReadableContainer());
        outputContainer.add(statXMLOutput._1().asReadableContainer());
        log.debug("export() end");
    }
}
