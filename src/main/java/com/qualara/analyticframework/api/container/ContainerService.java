package com.qualara.analyticframework.api.container;

/**
 * Builds the containers that a component or director writes.
 */
public interface ContainerService {

	WritableContainer buildContainer(String name, MetaData metaData);
}
