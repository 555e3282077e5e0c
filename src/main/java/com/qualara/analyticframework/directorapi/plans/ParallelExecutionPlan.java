package com.qualara.analyticframework.directorapi.plans;

/**
 * A plan made of plans that run at the same time; their results are put together.
 */
public class ParallelExecutionPlan implements ExecutionPlan {

	private final Iterable<? extends ExecutionPlan> plans;

	public ParallelExecutionPlan(Iterable<? extends ExecutionPlan> plans) {
		this.plans = plans;
	}

	public Iterable<? extends ExecutionPlan> plans() {
		return plans;
	}

	@Override
	public String toString() {
		return "ParallelExecutionPlan " + plans;
	}
}
