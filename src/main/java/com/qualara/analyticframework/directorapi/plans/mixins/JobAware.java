package com.qualara.analyticframework.directorapi.plans.mixins;

import java.util.Properties;

/**
 * A plan that is told the properties of the job that runs it, such as
 * max.map.parallel.tasks and max.reduce.parallel.tasks, before it is run.
 */
public interface JobAware {

	void setProperties(Properties properties);
}
