package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Directs an analysis made of plans: the runner initializes it, runs the plan it returns and hands
 * the results of that plan to postAnalyze.
 */
public interface ExecutionDirector {

	DirectorDescriptor getDescriptor();

	void init(Parameters parameters, DirectorContext context);

	ExecutionPlan getExecutionPlan();

	/**
	 * @param previousResults the results of the plan last returned by getExecutionPlan
	 * @return the results to keep for this plan
	 */
	DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults);
}
