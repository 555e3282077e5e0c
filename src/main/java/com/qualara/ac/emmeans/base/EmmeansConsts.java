package com.qualara.ac.emmeans.base;

/**
 * The ids of the estimated marginal means component.
 */
public class EmmeansConsts {

	public static final String MODULE_ID = "emmeans";
	public static final String COMPONENT_ID = "emmeans";
	public static final String COMPONENT_DESCRIPTION = "Estimated Marginal Means engine";
	public static final String OUTPUT_CONTAINER_CHANNEL_ID = "emmeansOutputContainerChannel";
}
