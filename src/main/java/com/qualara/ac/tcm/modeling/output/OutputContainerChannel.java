package com.qualara.ac.tcm.modeling.output;

import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.Collection;

/**
 * Container channel over the containers the TCM model building wrote.
 */
public class OutputContainerChannel extends com.qualara.ac.acbase.channels.OutputContainerChannel {

	public OutputContainerChannel(String containerName, Collection<ReadableContainer> outputContainer) {
		super(containerName, outputContainer);
	}
}
