package com.qualara.analyticframework.directorapi.plans.mixins;

/**
 * A plan that asks for a number of map and reduce tasks; null leaves the number to the runner.
 */
public interface JobDimension {

	Integer getNumMappersHint();

	Integer getNumReducersHint();
}
