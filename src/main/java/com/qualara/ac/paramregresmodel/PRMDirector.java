/*
 * Drives an iterative map-reduce run for parametric regression. It parses the parameters into
 * settings, asks a PRMController for the execution plan of each round, feeds each round's reducer
 * results back to the controller, and once finished writes statistics XML and PMML into output
 * containers. The framework must call setDataModel before init, because init builds the variable
 * list from the stored data model. A single state field gates the flow: init moves it from Loaded
 * to Initialized, postAnalyze replaces it with whatever the controller returns, and only Finished
 * unlocks output and ends iteration.
 */
package com.qualara.ac.paramregresmodel;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.paramregresmodel.base.PRMMessageService;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.mr.PRMController;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.ac.paramregresmodel.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PRMDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {
    private static final Logger log = Logger.getLogger(PRMDirector.class);
    /**
     * Times the map-reduce jobs: an entry is opened in getExecutionPlan and closed in postAnalyze.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    /**
     * Built in init from the incoming parameters so that derived entries can be added to it.
     */
    private MutableParameters parameters = null;
    private PRMSettings settings = new PRMSettings();
    private DataModel dataModel = null;
    private DirectorContext context = null;
    private ACConstants.State state = ACConstants.State.Loaded;
    private PRMController controller = null;
    /**
     * Filled by the writer helpers in getContainerChannel and read back by the channel that method
     * returns.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("lta", "prm",
                "Director component of Parametric Regression Modeling engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters params, DirectorContext context) {
        log.debug("init()");
        this.parameters = new MutableParameters(params);
        this.context = context;
        try {
            PRMMessageService.getInstance().setMessageService(context.getMessageService());

            // Needs the dataModel set by setDataModel; the customer field list and the component
            // type are then added so the settings parser and the controller see them.
            VarList varList = VarListHelper.createVarList(dataModel, parameters);
            parameters.setParameter(PRMUtility.createCustomerFieldsList(parameters, varList));
            parameters.setParameter(new Parameter("componentType", new StringParamValue("PRM")));

            // Fills the settings object created with the director before the controller is built
            // from it.
            SettingParser.parse(settings, parameters, varList);

            controller = new PRMController(settings, varList, parameters, context.getMessageService());

            // Reached only when every step above has succeeded.
            state = ACConstants.State.Initialized;
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
        log.debug("init() end");
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        log.debug("getExecutionPlan()");
        // Requires a successful init, since the controller is created there; the job name opens a
        // log entry that postAnalyze closes.
        acLog.startMRJob(controller.getMrJob().name());
        return controller.getExecutionPlan();
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        log.debug("postAnalyze()");
        try {
            // Once the state has left Initialized, for example after Failed, no processing is done
            // and the results are simply returned.
            if (state == ACConstants.State.Initialized) {
                // The computation log closes after every non-estimation round, but an estimation
                // round closes it only when no worker plans remain; with 3 worker plans still
                // pending, for example, nothing is closed here.
                if (!controller.getMrJob().equals(MapReduceJob.ESTIMATION)) {
                    acLog.endOfMRComputation();
                } else if (controller.getNumberOfWorkerPlans() == 0) {
                    acLog.endOfMRComputation();
                }

                // Remembered before processing so that a switch to another job can be detected
                // afterwards.
                final MapReduceJob currentJob = controller.getMrJob();
                // The controller decides the next state, which may be Finished or may stay
                // Initialized for another round.
                state = controller.processReducerResults(previousResults);
                // The controller log ends when the job changed during this round or when the
                // current job is not ESTIMATION; it stays open only while estimation carries on.
                if (!currentJob.equals(controller.getMrJob()) || !controller.getMrJob().equals(MapReduceJob.ESTIMATION)) {
                    acLog.endOfContoller();
                }
                log.debug("postAnalyze() end");
            }

            // The results are passed back unchanged.
            return previousResults;
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            log.error("Error occured while post analyzing: " + e);
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public ContainerChannel getContainerChannel() {
        log.debug("getContainerChannel()");
        // No output exists before Finished, so null is returned.
        if (state == ACConstants.State.Finished) {
            // The statistics XML is written before the PMML, and both append to outputContainers.
            PRMUtility.writeStatXML2Container(
                    dataModel, context.getContainerService(), parameters, controller.getOutputStats(), outputContainers);
            PRMUtility.writePMML2Container(
                    dataModel, context.getContainerService(), parameters, controller.getOutputStats(), outputContainers, context.getApplicationInfo());
            return new ContainerChannel() {
                @Override
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        // Walks the shared list of containers written just above.
                        final Iterator<ReadableContainer> itc = outputContainers.iterator();

                        @Override
                        public float getProgress() {
                            // Progress is reported as complete because every container already
                            // exists.
                            return 1F;
                        }

                        @Override
                        public ReadableContainer next() {
                            return itc.next();
                        }

                        @Override
                        public boolean hasNext() {
                            return itc.hasNext();
                        }
                    };
                }

                @Override
                public String getName() {
                    return "outputContainerChannel";
                }
            };
        }
        return null;
    }

    @Override
    public void setDataModel(DataModel model) {
        log.debug("setDataModel()");
        dataModel = model;
    }

    @Override
    public boolean finished() {
        // The log is dumped on each call that finds the run finished.
        if (state.equals(ACConstants.State.Finished)) {
            acLog.dumpLogInfo();
            return true;
        }
        return false;
    }

    @Override
    public int getNumIterationsHint() {
        // Zero gives the framework no estimate of the number of rounds.
        return 0;
    }
}
