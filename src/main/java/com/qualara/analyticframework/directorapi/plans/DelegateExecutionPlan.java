package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * A plan that hands the work to another director, named by its module and director ids; that
 * director runs with the current data and the given parameters and input containers.
 */
public interface DelegateExecutionPlan extends ExecutionPlan {

	String getModuleId();

	String getDirectorId();

	Parameters getParameters();

	ContainerChannel getInputContainers();
}
