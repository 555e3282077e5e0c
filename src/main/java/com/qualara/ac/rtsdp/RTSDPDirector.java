/*
 * Drives RTSDP as an iterative director that runs exactly one transpose MapReduce job.
 * setDataModel and setContainers must run before init, because init builds the variable list from
 * the data model and validates settings against the input container. Each getExecutionPlan call
 * logs a job start and advances the job counter. finished and canPiggyback compare that counter
 * with the job count, and postAnalyze closes the log entries without changing the results.
 */
package com.qualara.ac.rtsdp;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.rtsdp.base.RTSDPUtils;
import com.qualara.ac.rtsdp.i18n.Messages;
import com.qualara.ac.rtsdp.mr.RTSDPMapReduceFactory;
import com.qualara.ac.rtsdp.settings.MRJobType;
import com.qualara.ac.rtsdp.settings.RTSDPSettings;
import com.qualara.ac.rtsdp.settings.RTSDPSupportedParameters;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostOperationsAssist;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

/**
 * RTSDP director class, which implements IterativeExecutionDirector, DataModelConsumer and 
 * ContainerConsumerDirector.
 */
public class RTSDPDirector implements IterativeExecutionDirector, DataModelConsumer,
                ContainerConsumerDirector, PostOperationsAssist
{
    
    /**
     * Collects log entries per job; dumped when finished first reports true and on every later
     * true call.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    private MutableParameters parameters;
    private DataModel dataModel;
    private ContainerChannel inputContainer;
    private VarList varList;
    private RTSDPSettings settings;
    /**
     * init sets this to 1 and curMRJob to 0; getExecutionPlan increments curMRJob, and the stop
     * tests compare the two.
     */
    private int numOfMRJobs = 0;
    private int curMRJob = 0;
    private MRJobType jobType = MRJobType.UNKNOWN;
    
    
    @SuppressWarnings("unchecked")
    @Override
    public DirectorDescriptor getDescriptor()
    {
        return new ACDirectorDescriptor("rtsdp", "rtsdp", 
                "iterative director component of RTSDP engine", 
                RTSDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context)
    {
        // create varlist based on parameters
        this.varList = VarListHelper.createVarList(dataModel, parameters);

        // The mutable copy is what the settings and every execution plan receive.
        this.parameters = new MutableParameters(parameters);
        
        settings = new RTSDPSettings();
        // Validation uses inputContainer, so setContainers must already have run.
        settings.parseAndValidateParams(this.parameters, varList, 
                        RTSDPUtils.createContainer(inputContainer));
        
        // Fixed plan: a single TRANSPOSE job, so the iteration loop runs once.
        this.numOfMRJobs = 1;
        this.curMRJob = 0;
        this.jobType = MRJobType.TRANSPOSE;
    }

    @Override
    public ExecutionPlan getExecutionPlan()
    {
        // The job start is logged before the counter moves and before the plan is built.
        acLog.startMRJob(jobType.toString());
        curMRJob++;
        return RTSDPMapReduceFactory.createExecutionPlan(jobType, parameters, settings, 
                       varList, null, varList, inputContainer);
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults)
    {
        acLog.endOfMRComputation();
        acLog.endOfContoller();
        return previousResults;
    }

    @Override
    public boolean finished()
    {
        // Example: right after init curMRJob is 0, so this is false; after one getExecutionPlan it
        // is 1 >= 1, and the run ends.
        boolean isFinished = curMRJob >= this.numOfMRJobs;
        
        if (isFinished) {
            acLog.dumpLogInfo();
        }
        
        return isFinished;
    }

    @Override
    public int getNumIterationsHint()
    {
        return this.numOfMRJobs;
    }

    @Override
    public boolean canPiggyback()
    {
        // Same test as finished: true only after the single job's plan has been handed out.
        return this.curMRJob >= this.numOfMRJobs;
    }

    @Override
    public void setDataModel(DataModel dataModel)
    {
        this.dataModel = dataModel;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel)
    {
        if (containerChannel == null) {
            // A null channel is rejected here, so init never validates settings without a
            // container.
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
        this.inputContainer = containerChannel;        
    }

}
