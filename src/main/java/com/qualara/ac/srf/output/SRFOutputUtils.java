package com.qualara.ac.srf.output;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.commons.AFUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the forest's output.
 */
public class SRFOutputUtils {

	/**
	 * @return a channel of a copy of the containers; each call of its iterator starts again
	 */
	public static ContainerChannel getContainerChannel(List<ReadableContainer> containers) {
		return AFUtils.toContainerChannel("srfOutputContainers", new ArrayList<ReadableContainer>(containers));
	}
}
