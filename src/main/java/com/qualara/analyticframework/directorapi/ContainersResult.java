package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.commons.AFUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A CONTAINER result holding the containers of one channel, under that channel's name.
 */
public class ContainersResult extends DirectorExecutionResults.Result {

	private final List<ReadableContainer> containers;

	public ContainersResult(String name, List<ReadableContainer> containers) {
		super(name, ResultType.CONTAINER);
		this.containers = new ArrayList<ReadableContainer>(containers);
	}

	/**
	 * Each call to getContainerIterator starts again at the first container.
	 */
	@Override
	public ContainerChannel asContainerChannel() {
		return AFUtils.toContainerChannel(getLocation(), containers);
	}
}
