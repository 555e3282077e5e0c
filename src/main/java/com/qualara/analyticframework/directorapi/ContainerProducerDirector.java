package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * A director that outputs containers.
 */
public interface ContainerProducerDirector {

	ContainerChannel getContainerChannel();
}
