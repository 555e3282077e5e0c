package com.qualara.analyticframework.api.loader;

import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorrunner.PluginProvider;
import com.qualara.utilities.classloading.ClassLoadingUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Provides mapping of deployed components and directors.  Updated by the @AFRegistrar.
 * 
 */
public abstract class ProviderBase implements PluginProvider, AFRegistrar {
	
	/**
	 * Shared by all subclasses; the logger is named after JarComponentProvider whatever the
	 * subclass.
	 */
	protected static final Logger log = Logger.getLogger(JarComponentProvider.class);
		
	/* moduleId+componentId mapped to a class  */
	protected static Map<String, AnalyticComponent> id2Class = new ConcurrentHashMap<String, AnalyticComponent>();
	/* moduleId+directorId mapped to a class  */
	protected static Map<String, ExecutionDirector> id2DirClass = new ConcurrentHashMap<String, ExecutionDirector>();
	
	protected abstract void tryLoadComponents(final String moduleId);
	
	protected abstract void tryLoadDirectors(final String moduleId);

	
	public AnalyticComponent getComponent(
			final String moduleId,
			final String componentId) {
		AnalyticComponent result;
		// Plain concatenation means "ab"+"c" and "a"+"bc" give the same key.
		String key = moduleId+componentId;
		AnalyticComponent cachedComponent = id2Class.get(key);
		if(null != cachedComponent) 
		{
			Class<? extends AnalyticComponent> cls = cachedComponent.getClass();
			// The cached object serves only as a template; each call makes a new instance from its
			// class and class loader.
			result = ClassLoadingUtils.makeInstance(AnalyticComponent.class, cls.getClassLoader(), cls.getName());
		} 
		else 
		{
			//verify the jars one more time to see if the new component was added and then
			//try again if found
			tryLoadComponents(moduleId);
			if (id2Class.containsKey(key)) {
				result = this.getComponent(moduleId, componentId);				
			}
			else
			{
				//since the component is still not in the map return null
				result = null;
			}
		}
		return result;
	}
	
	public ExecutionDirector getDirector(
			final String moduleId,
			final String directorId) {
		ExecutionDirector result;
		String key = moduleId+directorId;
		
		ExecutionDirector cachedDirector = id2DirClass.get(key);
		if(null != cachedDirector) 
		{
			Class<? extends ExecutionDirector> cls = cachedDirector.getClass();
			// Returns a fresh director made from the cached one's class, not the cached object.
			result = ClassLoadingUtils.makeInstance(ExecutionDirector.class, cls.getClassLoader(), cls.getName());
		} 
		else 
		{
			//verify the jars one more time to see if the new director has been added; 
			//if found try to use it. otherwise return null
			tryLoadDirectors(moduleId);
			if (id2DirClass.containsKey(key)) {
				result = this.getDirector(moduleId, directorId);				
			}
			else
			{
				//since the director is still not in the map return null.
				result = null;
			}
		}
		return result;
	}
	
	public Iterable<AnalyticComponent> getDeployedComponents() {
		// Returns the live map view of registered template instances, not fresh copies.
		return id2Class.values();
	}
	
	public Iterable<ExecutionDirector> getDeployedDirectors() {
		return id2DirClass.values();
	}
	
	/**
	 * Intentionally does nothing here.
	 */
	public void refresh() {
		
	}

	@Override
	public void addComponent(AnalyticComponent component) {
		// A later registration with the same combined key replaces the earlier one.
		id2Class.put(component.getDescriptor().getModuleId()
				+ component.getDescriptor().getComponentId(), component);
	}

	@Override
	public void addDirector(ExecutionDirector director) {
		   id2DirClass.put(
				director.getDescriptor().getModuleId()
					+ director.getDescriptor().getDirectorId(), 
				director);
	}
}
