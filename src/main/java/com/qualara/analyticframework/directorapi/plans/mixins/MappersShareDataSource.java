package com.qualara.analyticframework.directorapi.plans.mixins;

/**
 * Marks a task-parallel plan whose map tasks all read the whole input data, beside their
 * instructions.
 */
public interface MappersShareDataSource {
}
