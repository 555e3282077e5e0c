package com.qualara.analyticframework.componentapi.componenttype;

import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * A component that outputs containers.
 */
public interface ContainerProducer {

	ContainerChannel getContainerChannel();
}
