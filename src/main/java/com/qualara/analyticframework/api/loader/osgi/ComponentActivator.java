/*
 * Registers component and director factories as OSGi services when a bundle starts, and withdraws
 * them when it stops. start reads the manifest headers AF-Component-Class and AF-Director-Class,
 * each a comma-separated list of class names, and builds one factory per name. It registers each
 * factory with moduleId plus componentId or directorId properties, so lookups can use an LDAP
 * filter. The registrations are kept in two lists that stop unregisters and clears, so stop only
 * withdraws what start on the same instance published.
 */
package com.qualara.analyticframework.api.loader.osgi;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public abstract class ComponentActivator implements BundleActivator {
	private static final Logger log = Logger.getLogger(ComponentActivator.class);
	
	/**
	 * start appends to these registration lists and stop drains them; without them stop would have
	 * no handle on the services it must unregister.
	 */
	private List<ServiceRegistration<ComponentFactory>> componentFactoryRegistrations = new ArrayList<ServiceRegistration<ComponentFactory>>();
	private List<ServiceRegistration<DirectorFactory>> directorFactoryRegistrations = new ArrayList<ServiceRegistration<DirectorFactory>>();
	
	public void start(BundleContext context) throws Exception {
		Dictionary<String, String> headers = context.getBundle().getHeaders();
		
		String componentProvider = headers.get("AF-Component-Class");
		String directorProvider = headers.get("AF-Director-Class");
		
		if(componentProvider != null) {		
			// Each item is trimmed below but not filtered. An empty middle item, as in "A,,B",
			// yields an empty class name, while trailing empty items are dropped by split.
			String[] componentProviders = componentProvider.split(",");
			for(String provider : componentProviders) {
				// this.getClass() is the concrete activator subclass, so classes load through that
				// bundle's loader. Constructing the factory also instantiates the class once to
				// read its ids.
				ComponentFactory factory = new ComponentFactory(this.getClass().getClassLoader(), provider.trim());
				
				//Map the components so we can do our search like this
				//"(&(moduleId=" + moduleId + ")(componentId=" + componentId + ")).
				Dictionary<String, String> properties = new Hashtable<String, String>();
				properties.put("moduleId", factory.getModuleId());
				properties.put("componentId", factory.getComponentId());
				
				if(log.isInfoEnabled()) {
					log.info("Registering ComponentFactory for: " + factory.getModuleId() + ":" + factory.getComponentId());
				}
								
				// If registerService throws, the exception leaves start, and registrations already
				// added stay in the list.
				componentFactoryRegistrations.add(context.registerService(ComponentFactory.class, factory, properties));
			}
		}
		
		if(directorProvider != null) {
			String[] directorProviders = directorProvider.split(",");
			for(String provider : directorProviders) {
				DirectorFactory factory = new DirectorFactory(this.getClass().getClassLoader(), provider.trim());

				//Map the directors to we can do our search like this
				//"(&(moduleId=" + moduleId + ")(directorId=" + directorId + ")).
				Dictionary<String, String> properties = new Hashtable<String, String>();
				properties.put("moduleId", factory.getModuleId());
				properties.put("directorId", factory.getDirectorId());
				
				if(log.isInfoEnabled()) {
					log.info("Registering DirectorFactory for: " + factory.getModuleId() + ":" + factory.getDirectorId());
				}
								
				directorFactoryRegistrations.add(context.registerService(DirectorFactory.class, factory, properties));
			}			
		}		
	}
	
	public void stop(BundleContext context) throws Exception {
		for(ServiceRegistration<ComponentFactory> registration : componentFactoryRegistrations) {
			registration.unregister();
		}
		// Clearing makes a repeated stop a no-op and lets a later start begin from empty lists.
		componentFactoryRegistrations.clear();
		
		for(ServiceRegistration<DirectorFactory> registration : directorFactoryRegistrations) {
			registration.unregister();
		}
		directorFactoryRegistrations.clear();
	}
}
