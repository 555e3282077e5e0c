/*
 * Directs the iterative worker job across repeated map-reduce passes. The framework supplies the
 * data model and containers first. The first getExecutionPlan call then builds the VarList, parses
 * parameters, creates and initializes the ModelBuilder and moves to Initialized, and every plan
 * carries the builder's mapper input. After each pass, postAnalyze feeds the first result's
 * records to ModelBuilder.postMR. Once that returns true, finished() reports true, the model is
 * post-processed and exported, and the state becomes Finished, so getContainerChannel can return
 * the output.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.base.WorkerExecutionPlan;
import com.qualara.ac.tcm.modeling.model.ModelBuilder;
import com.qualara.ac.tcm.modeling.output.ExporterHelper;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.output.OutputContainerChannel;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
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
import com.qualara.utilities.io.IOUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TCMWorkerDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerConsumerDirector, ContainerProducerDirector {

    private static final Logger log = Logger.getLogger(TCMWorkerDirector.class);

    /**
     * Wrapped as MutableParameters so getExecutionPlan can add the job type parameter.
     */
    private MutableParameters parameters = null;
    private DataModel dataModel = null;
    private VarList varList = null;
    private DirectorContext context = null;

    /**
     * Loaded until parseParameter runs, Initialized while passes run, and Finished after export.
     */
    private State state = State.Loaded;
    /**
     * Counts analyzed passes for logging only.
     */
    private int iterationCount = 0;
    private Settings setting = new Settings();
    private CancelInfo cancelInfo = new CancelInfo();
    /**
     * Set from ModelBuilder.postMR after each pass and returned by finished().
     */
    private boolean stop = false;

    /**
     * Created in parseParameter on the first getExecutionPlan call; postAnalyze and export both
     * depend on it.
     */
    private ModelBuilder algorithm = null;

    private InputContainerParser inputContainerParser = null;

    private List<ReadableContainer> outputContainer = new ArrayList<>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm", "worker",
                "director component of TCM worker", SupportedParameter.getSupportedParameters());
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // parseParameter acts only in Loaded state, so later plans reuse the first call's settings
        // and ModelBuilder. setDataModel and setContainers must have been called before the first
        // plan.
        log.trace("+");

        // parameters must be parsed after reading input container
        parseParameter();

        // create ExecutionPlan object
        parameters.setParameter(Parameter.makeStringParam("_ISP_jobType_ISS_",
                setting.getJobType().toString()));
        // Each plan is built from the same parameters, VarList, settings and container channel,
        // plus the ModelBuilder's current mapper input.
        return new WorkerExecutionPlan(parameters, algorithm.getMapperInput(), varList,
                inputContainerParser.getContainerChannel(), setting);
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);
        this.context = context;

        setting.setMessageService(new ACMessageService(context.getMessageService(), true));
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        log.trace("+");

        // Results are analyzed only between setup and export. Before the first plan, or after
        // Finished, postAnalyze returns null and does nothing else.
        if (state == State.Initialized) {
            iterationCount++;
            log.debug("analyze-jobID:" + setting.getJobID() + " MRJobProgress:" + iterationCount + " of " + setting.getMaxNumberOfPredictor());
        } else {
            log.trace("state != Initialized");
            return null;
        }

        RecordIterator reducerResultIterator = null;

        // iterate through results
        Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
        // Only the first result is read. If there is none, a null iterator is still passed on to
        // postMR.
        if (it.hasNext()) {
            DirectorExecutionResults.Result result = it.next();
            reducerResultIterator = result.asRecordChannel().getRecordIterator();
        } else {
            log.trace("no reducer result in postAnalyze()");
        }

        parseReducerResult(reducerResultIterator);
        log.trace("-");

        // Returns the results it was given, unchanged.
        return previousResults;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        log.trace("+");
        if (State.Finished == state) {
            return new OutputContainerChannel("TCM_Worker_OutputContainerChannel", outputContainer);
        }
        return null;
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        log.trace("+");

        this.dataModel = dataModel;

        // A null data model is only logged here. The VarList is built from it later, in
        // parseParameter.
        if (dataModel == null) {
            log.error("inputDatamodelObjectIsNull");
        }
    }

    @Override
    public boolean finished() {
        return stop;
    }

    /**
     * This is only a hint, since finished() decides when passes stop; for example, 10 predictors
     * gives a hint of 11.
     */
    @Override
    public int getNumIterationsHint() {
         // # of MR jobs = # of predictors + 1
        return setting.getMaxNumberOfPredictor() + 1;
    }

    private void parseParameter() {
        if (state == State.Loaded) {

            // The VarList is built first because ParameterParser and ModelBuilder both take it.
            varList = VarListHelper.createVarList(dataModel, this.parameters);

            ParameterParser parameterParser = new ParameterParser();
            parameterParser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());

            // create algorithm object
            algorithm = new ModelBuilder(setting, varList, cancelInfo);

            // init
            algorithm.init();

            // The cancel check comes after ModelBuilder.init and before the state moves to
            // Initialized.
            Utility.checkCancel(cancelInfo);

            state = State.Initialized;
        }
    }

    private void parseReducerResult(RecordIterator reducerResultIterator) {

        // update model
        stop = algorithm.postMR(reducerResultIterator);

        // post processing
        if (stop) {
            // Post-processing runs before export, which reads the builder's ModelManager.
            algorithm.postModelBuild();

            // export model
            export(algorithm);
            // Finished is set only after export returns. This unlocks getContainerChannel and
            // makes any further postAnalyze call return null.
            state = State.Finished;

            log.debug("finished-jobID:" + setting.getJobID());
        }
    }

    private void export(ModelBuilder algorithm) {
        log.trace("+");

        // create container and open
        String containerName = setting.getTCMXMLContainerName();
        // The container takes the configured name as is, without the task-parallel suffix.
        MetaData metaData = Utility.createPMMLMetaData();
        WritableContainer writableContainer = context.getContainerService().buildContainer(containerName, metaData);
        writableContainer.open();
        try {
        ExporterHelper.exportTCMXMLGraph(writableContainer, metaData, setting, varList, context.getApplicationInfo(), algorithm.getModelManager());

        // The statistics XML and the TSDP JSON go into the same container, but only when the
        // settings are not in worker mode. The JSON is built from the input container stream,
        // which is closed right after.
        if (!setting.isWorker()) {
            ExporterHelper.exportStatXML(writableContainer, varList, dataModel, parameters, setting);
            ExporterHelper.exportTSDPJson(writableContainer, inputContainerParser.getInputContainerStream());
        }

        inputContainerParser.close();

        } finally {
        // close and keep for output
        IOUtils.close(writableContainer);
        }
        // Published only after the container is closed; an exception during export skips this add.
        outputContainer.add(writableContainer.asReadableContainer());
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        log.trace("+");

        // Must precede the first getExecutionPlan, because parseParameter reads this parser's
        // stream and the plan takes its container channel.
        inputContainerParser = new InputContainerParser();
        inputContainerParser.parse(containerChannel);
    }
}
