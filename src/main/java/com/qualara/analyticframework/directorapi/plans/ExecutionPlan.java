package com.qualara.analyticframework.directorapi.plans;

/**
 * What a director asks the runner to execute next. The kinds of plan are the sub-types of this
 * interface; mixins of the plans package refine how a plan is run.
 */
public interface ExecutionPlan {
}
