package com.qualara.analyticframework.api;

import com.qualara.analyticframework.componentapi.AnalyticComponent;

/**
 * Gives new instances of the deployed analytic components.
 */
public interface ComponentProvider {

	/**
	 * @return a new instance of the component, or null when none is deployed under these ids
	 */
	AnalyticComponent getComponent(String moduleId, String componentId);

	Iterable<AnalyticComponent> getDeployedComponents();

	void refresh();
}
