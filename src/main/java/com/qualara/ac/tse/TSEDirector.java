/*
 * Drives the iterative TSE map-reduce run for the analytic framework. setDataModel and
 * setContainers only store the data model and TSDP container. init hands them, with the context
 * and parameters, to a new TSEControllerHelper. The execution plan, finished checks, iteration
 * hint, post-analysis and output container all delegate to that helper. So the two setters must
 * run before init for their values to reach the helper, and every other call needs init first,
 * because the helper is null until then.
 */
package com.qualara.ac.tse;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.tse.base.TSEControllerHelper;
import com.qualara.ac.tse.base.TSEMessageService;
import com.qualara.ac.tse.settings.MRJobType;
import com.qualara.ac.tse.settings.TSESupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result.ResultType;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostOperationsAssist;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

/**
 * The main Director, which controls all the phases and interacts with the AF API
 *
 */
public class TSEDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector, ContainerConsumerDirector, PostOperationsAssist {

	private DataModel dataModel = null;
	private TSEControllerHelper helper = null;
    private ContainerChannel tsdpContainer;
	
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("tse", "tse", "iterative director component of TSE engine", TSESupportedParameters.getSupportedParameters());
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		return helper.getExecutionPlan();
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		// Each init replaces the helper, so any state from an earlier run is dropped.
		helper = new TSEControllerHelper();
		// initialize the message service.
		TSEMessageService.getIntance().setMessageService(context.getMessageService());
	    // The data model and container passed here are whatever the setters stored before; if they
	    // were not called, the helper receives null.
	    helper.setDirectorEnv(context, parameters, dataModel, tsdpContainer);
	}
	@Override
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults results) {
		//if univariate statistics job, it return ContainerChannel.
		if(helper.getCurJobType() == MRJobType.UNIVARIATE){
			// For univariate jobs the results are split by type: every container is added to the
			// helper one by one, and each data result is post-analyzed as its own record channel.
			for(DirectorExecutionResults.Result result : results){
				ResultType type = result.getType();
				if(ResultType.CONTAINER == type){
					ContainerIterator containers = result.asContainerChannel().getContainerIterator();
		       		while(containers.hasNext()){
		       			ReadableContainer outContainer = containers.next();
		       			helper.addOutContainer(outContainer);
		       		}
				}else if(ResultType.DATA == type){
					helper.postAnalyze(result.asRecordChannel());
				}
			}
			// This final call with null comes only after every result has been handed over, so the
			// helper sees the end of the univariate results.
			helper.postAnalyze(null);
		}else{
			// Other job types merge all results into one record channel and post-analyze that
			// once.
			helper.postAnalyze(ComponentUtils.asRecordChannel(results));
		}
		// Always returns null; results reach the framework through the helper instead.
		return null;
	}
	@Override
	public ContainerChannel getContainerChannel() {
		return helper.getContainerChannel();
	}
	@Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}
	@Override
	public boolean finished() {
		return helper.finished();
	}

	@Override
	public int getNumIterationsHint() {
		// The hint is the helper's total number of map-reduce jobs.
		return helper.getTotalMRJobs();
	}

	@Override
	public boolean canPiggyback() {
		// Piggybacking is allowed only once the helper reports the run finished.
		return helper.finished();
	}

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // Only stored here; it takes effect at the next init.
        this.tsdpContainer = containerChannel;
    }
}
