package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Describes an analytic component: its ids, the parameters it accepts and its origin.
 */
public interface ComponentDescriptor {

	String getModuleId();

	String getComponentId();

	String getDescription();

	Parameters getSupportedParameters();

	String getVersion();

	String getVendor();

	String getCopyright();
}
