package com.qualara.analyticframework.api.pull;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;

/**
 * Pulls the containers of a {@link ContainerChannel} one by one.
 */
public interface ContainerIterator extends Traversable<ReadableContainer> {

	/**
	 * @return the part of the containers already read, from 0 to 1
	 */
	float getProgress();
}
