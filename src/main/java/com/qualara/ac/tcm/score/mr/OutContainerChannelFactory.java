package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.tcm.score.mapper.TCMReestimateMapper;
import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * Container outputs of the scoring map and reduce tasks.
 */
public class OutContainerChannelFactory {

	/** @return the re-estimated model container */
	public static ContainerChannel outputReestimateContainer(TCMReestimateMapper mapper) {
		return mapper.getContainerChannel();
	}
}
