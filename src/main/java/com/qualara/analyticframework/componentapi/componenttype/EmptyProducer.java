package com.qualara.analyticframework.componentapi.componenttype;

import com.qualara.analyticframework.api.pull.EmptyChannel;

/**
 * A component that outputs neither records nor containers, only work to execute.
 */
public interface EmptyProducer {

	EmptyChannel getEmptyChannel();
}
