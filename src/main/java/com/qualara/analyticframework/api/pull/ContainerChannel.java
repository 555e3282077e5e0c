package com.qualara.analyticframework.api.pull;

/**
 * A named flow of containers; each call to getContainerIterator starts a new pass.
 */
public interface ContainerChannel {

	String getName();

	ContainerIterator getContainerIterator();
}
