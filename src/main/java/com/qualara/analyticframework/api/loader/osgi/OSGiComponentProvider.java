package com.qualara.analyticframework.api.loader.osgi;

import com.qualara.analyticframework.api.ComponentProvider;
import com.qualara.analyticframework.api.DirectorProvider;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorrunner.PluginProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Finds components and directors among the factory services registered in the OSGi service
 * registry.
 */
public class OSGiComponentProvider implements ComponentProvider, DirectorProvider, PluginProvider {
	private static final Logger log = Logger.getLogger(OSGiComponentProvider.class);
	
	private BundleContext bundleContext;
	
	public OSGiComponentProvider(BundleContext context) {
		this.bundleContext = context;
	}
	
	@Override
	public ExecutionDirector getDirector(String moduleId, String directorId) {
		// Ids go into the filter unescaped, so characters such as parentheses or asterisks change
		// the filter or make it invalid.
		String filter = "(&(moduleId=" + moduleId + ")(directorId=" + directorId + "))";
		
		Collection<ServiceReference<DirectorFactory>> serviceReferences = null;
		
		try {
			serviceReferences = bundleContext.getServiceReferences(DirectorFactory.class, filter);
		} catch (InvalidSyntaxException e) {
			// An invalid filter is only logged; the method then returns null as if nothing
			// matched.
			log.error("An InvalidSyntaxException occured attempting to find a Director. ", e);
		}
		
		if(serviceReferences != null && serviceReferences.iterator().hasNext()) {
			//At this point the bundle is looking for servicereferences so we assume 
			//the bundle the DirectorFactory is registered with is started.
			
			//If two bundles export the DirectorFactory, the first one found (indeterminate) is always used
			ServiceReference<DirectorFactory> firstReference = serviceReferences.iterator().next();
			// The instance is made while the service is held, and the reference is released
			// straight after.
			DirectorFactory factory = bundleContext.getService(firstReference);
		
			ExecutionDirector director = factory.newInstance();
	
			//Release our reference to the service getServiceObjects
			bundleContext.ungetService(firstReference);
			
			return director;
		} else {
			return null;
		}
	}

	@Override
	public Iterable<ExecutionDirector> getDeployedDirectors() {
		List<ExecutionDirector> allDirectors = new ArrayList<ExecutionDirector>();
		
		try {
			// A null filter matches every registered DirectorFactory; each yields one new
			// instance.
			Collection<ServiceReference<DirectorFactory>> registeredDirectors = bundleContext.getServiceReferences(DirectorFactory.class, null);
			for(ServiceReference<DirectorFactory> reference : registeredDirectors) {
				allDirectors.add(bundleContext.getService(reference).newInstance());
				
				//Release our reference to the service getServiceObjects
				bundleContext.ungetService(reference);
			}
		} catch (InvalidSyntaxException e) {
			log.error("An InvalidSyntaxException occured attempting to find the deployed directors. ", e);
		}
		
		return allDirectors;
	}

	@Override
	public AnalyticComponent getComponent(String moduleId, String componentId) {
		// Unescaped ids, same as in getDirector.
		String filter = "(&(moduleId=" + moduleId + ")(componentId=" + componentId + "))";
		
		Collection<ServiceReference<ComponentFactory>> serviceReferences = null;
		
		try {
			serviceReferences = bundleContext.getServiceReferences(ComponentFactory.class, filter);
		} catch (InvalidSyntaxException e) {
			log.error("An InvalidSyntaxException occured attempting to find a Component. ", e);
		}
		
		//At this point the bundle is looking for servicereferences so we assume 
		//the bundle the ComponentFactory is registered with is started.
		if(serviceReferences != null && serviceReferences.iterator().hasNext()) {
			//If two bundles export the ComponentFactory, the first one found (indeterminate) is always used
			ServiceReference<ComponentFactory> firstReference = serviceReferences.iterator().next();
			// Only the first matching reference is used; order between bundles is not defined.
			ComponentFactory factory = bundleContext.getService(firstReference);
			
			AnalyticComponent component = factory.newInstance();
			
			//Release our reference to the service getServiceObjects
			bundleContext.ungetService(firstReference);
			
			return component;
		} else {
			return null;
		}	
	}

	@Override
	public Iterable<AnalyticComponent> getDeployedComponents() {
		List<AnalyticComponent> allComponents = new ArrayList<AnalyticComponent>();
		
		try {
			// A filter syntax error leaves whatever was already collected in the result list.
			Collection<ServiceReference<ComponentFactory>> registeredDirectors = bundleContext.getServiceReferences(ComponentFactory.class, null);
			for(ServiceReference<ComponentFactory> reference : registeredDirectors) {
				allComponents.add(bundleContext.getService(reference).newInstance());
				
				//Release our reference to the service getServiceObjects
				bundleContext.ungetService(reference);
			}
		} catch (InvalidSyntaxException e) {
			log.error("An InvalidSyntaxException occured attempting to return a list of deployed components. ", e);
		}
		
		return allComponents;
	}

	/**
	 * Intentionally empty; the service registry is queried live on each call.
	 */
	@Override
	public void refresh() {
	}

}
