package com.qualara.analyticframework.api.loader;

import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorapi.ExecutionDirector;

/**
 * Registers the components and directors that a loader finds.
 */
public interface AFRegistrar {

	void addComponent(AnalyticComponent component);

	void addDirector(ExecutionDirector director);
}
