package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

import java.util.ArrayList;
import java.util.Iterator;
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
		return new ContainerChannel() {
			@Override
			public String getName() {
				return getLocation();
			}

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator() {
					private Iterator<ReadableContainer> it = containers.iterator();
					private int read = 0;

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public ReadableContainer next() {
						read++;
						return it.next();
					}

					@Override
					public float getProgress() {
						return containers.isEmpty() ? 1.0f : (float) read / containers.size();
					}
				};
			}
		};
	}
}
