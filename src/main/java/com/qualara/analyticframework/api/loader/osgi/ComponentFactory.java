/*
 * Creates component instances from a class name and class loader and reports their module and
 * component ids. The constructor builds one instance up front, kept only to answer descriptor
 * queries; newInstance builds a fresh one on each call.
 */
package com.qualara.analyticframework.api.loader.osgi;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.utilities.classloading.ClassLoadingUtils;

public class ComponentFactory implements ComponentId {
	
	private AnalyticComponent component;
	private ClassLoader classLoader;
	private String componentClassName;
	
	public ComponentFactory(ClassLoader classLoader, String componentClassName) {
		this.classLoader = classLoader;
		this.componentClassName = componentClassName;
		this.component = newInstance();
	}
	
	public AnalyticComponent newInstance() {
		return ClassLoadingUtils.makeInstance(AnalyticComponent.class, this.classLoader, this.componentClassName);	
	}

	@Override
	public String getModuleId() {
		// Both ids come from the instance cached at construction, not from instances returned by
		// newInstance.
		return this.getComponentDescriptor().getModuleId();
	}

	@Override
	public String getComponentId() {
		return this.getComponentDescriptor().getComponentId();
	}
	
	public ComponentDescriptor getComponentDescriptor() {
		return component.getDescriptor();
	}

}
