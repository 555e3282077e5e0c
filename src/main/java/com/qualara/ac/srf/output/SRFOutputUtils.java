package com.qualara.ac.srf.output;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers of the forest's output.
 */
public class SRFOutputUtils {

	/**
	 * @return a channel of a copy of the containers; each call of its iterator starts again
	 */
	public static ContainerChannel getContainerChannel(List<ReadableContainer> containers) {
		final List<ReadableContainer> list = new ArrayList<ReadableContainer>(containers);
		return new ContainerChannel() {
			@Override
			public String getName() {
				return "srfOutputContainers";
			}

			@Override
			public ContainerIterator getContainerIterator() {
				final Iterator<ReadableContainer> it = list.iterator();
				return new ContainerIterator() {
					int count = 0;

					@Override
					public boolean hasNext() {
						return it.hasNext();
					}

					@Override
					public ReadableContainer next() {
						count++;
						return it.next();
					}

					@Override
					public float getProgress() {
						return list.isEmpty() ? 1.0f : (float) count / list.size();
					}
				};
			}
		};
	}
}
