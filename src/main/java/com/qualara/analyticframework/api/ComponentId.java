package com.qualara.analyticframework.api;

/**
 * Identifies an analytic component by its module id and component id.
 */
public interface ComponentId {

	String getModuleId();

	String getComponentId();
}
